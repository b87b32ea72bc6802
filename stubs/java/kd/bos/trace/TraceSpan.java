// Stand-in of the platform's kd.bos API, not the real platform: a trace span; nothing is recorded.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}

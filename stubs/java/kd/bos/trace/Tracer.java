// Stand-in of the platform's kd.bos API, not the real platform: opens trace spans.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}

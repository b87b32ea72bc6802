// Stand-in of the platform's kd.bos API, not the real platform: hands out loggers.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}

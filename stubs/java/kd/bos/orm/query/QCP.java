// Stand-in of the platform's kd.bos API, not the real platform: comparison operators of a filter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
}

// Stand-in of the platform's kd.bos API, not the real platform: the answer of a web API plug-in.
package kd.bos.entity.api;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ApiResult {

    /** A new result answers success until fail or ex makes it a failure. */
    private boolean success = true;

    private String errorCode;

    private String message;

    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.message = message;
        return result;
    }

    /** A failure for an exception; with showStack its stack trace is the message. */
    public static ApiResult ex(Throwable e, boolean showStack) {
        StringWriter stack = new StringWriter();
        e.printStackTrace(new PrintWriter(stack));
        ApiResult result = fail(showStack ? stack.toString() : e.toString());
        result.errorCode = e.getClass().getName();
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

// Stand-in for an outside networking library (Fast Android Networking) that is not served: a
// failed request, with the HTTP code (0 when no answer came), the answer's body and a detail text.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int code;
    private final String body;
    private final String detail;

    public ANError(int code, String body, String detail) {
        super(detail);
        this.code = code;
        this.body = body;
        this.detail = detail;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorBody() {
        return body;
    }

    public String getErrorDetail() {
        return detail;
    }
}

// Stand-in for an outside networking library that is not served: a failed request, with the HTTP
// code (c(), 0 when no answer came), the answer's body (e()) and a detail text (b()).
package com.b.d;

public class a_2 extends Exception {

    private final int code;
    private final String body;
    private final String detail;

    public a_2(int code, String body, String detail) {
        super(detail);
        this.code = code;
        this.body = body;
        this.detail = detail;
    }

    public int c() {
        return code;
    }

    public String e() {
        return body;
    }

    public String b() {
        return detail;
    }
}

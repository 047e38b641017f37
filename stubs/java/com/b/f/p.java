// Stand-in for an outside networking library that is not served: the string response listener.
package com.b.f;

public interface p {

    void a(String response);

    void a(com.b.d.a_2 error);
}

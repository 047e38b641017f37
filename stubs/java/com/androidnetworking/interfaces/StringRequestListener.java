// Stand-in for an outside networking library (Fast Android Networking) that is not
// served: the string response listener.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {

    void onResponse(String response);

    void onError(ANError error);
}

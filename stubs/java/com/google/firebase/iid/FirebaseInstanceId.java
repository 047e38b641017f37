// Stand-in for the push-token service, which is not served: one random token per install, kept in
// memory, under the names the app calls (a() for the instance, e() for the token).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId a() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public String e() {
        return token;
    }
}

// Stand-in for the push messaging library: only the members this app's code touches.
package com.google.firebase.messaging;

import java.util.UUID;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized String a() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }
}

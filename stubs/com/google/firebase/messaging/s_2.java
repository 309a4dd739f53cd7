// Stand-in for the push messaging library: only the members this app's code touches.
package com.google.firebase.messaging;

public final class s_2 {
    public String token;

    public String a() {
        return token;
    }
}

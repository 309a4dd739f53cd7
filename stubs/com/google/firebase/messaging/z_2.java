// Stand-in for the push messaging library: only the members this app's code touches.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import java.util.ArrayDeque;

public final class z_2 {
    public SharedPreferences c;
    public String d;
    public String e;
    public final ArrayDeque<String> f = new ArrayDeque<>();
}

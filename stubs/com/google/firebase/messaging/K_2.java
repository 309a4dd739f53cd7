// Stand-in for the push messaging library: only the members this app's code touches.
package com.google.firebase.messaging;

import android.content.Intent;

import tasks.CompletionSource;

public final class K_2 {
    public Intent a;
    public final CompletionSource b = new CompletionSource();
}

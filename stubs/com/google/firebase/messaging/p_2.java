// Stand-in for the push messaging library: only the members this app's code touches.
package com.google.firebase.messaging;

import scheduling.EventScheduler;
import scheduling.Task;
import transport.EventSource;
import transport.TransportEvent;

public final class p_2 implements Task {
    public p_2(EventScheduler scheduler, EventSource source, TransportEvent event, int kind) {
    }

    @Override
    public Object runTask() {
        return null;
    }
}

// Stand-in for the push messaging library: only the members this app's code touches.
package com.google.firebase.messaging;

import scheduling.EventScheduler;
import scheduling.Task;
import transport.EventSource;
import transport.TransportEvent;

public final class p_2 implements Task {
    public final EventScheduler scheduler;
    public final EventSource source;
    public final TransportEvent event;
    public final int kind;

    public p_2(EventScheduler scheduler, EventSource source, TransportEvent event, int kind) {
        this.scheduler = scheduler;
        this.source = source;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public Object runTask() {
        scheduler.stored.add(event);
        return null;
    }
}

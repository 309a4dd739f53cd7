// Stand-in for a task library internal: only the members this app's code touches.
package futures;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import executors.ResultState;

public final class ResultStateFactory {
    public static final Object nullValue = new Object();
    public static final AtomicReferenceFieldUpdater<ResultState, Object> updater =
            AtomicReferenceFieldUpdater.newUpdater(ResultState.class, Object.class, "value");

    public static void dispatch(ResultState state) {
        for (Runnable listener : state.listeners) listener.run();
    }
}

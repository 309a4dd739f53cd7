// Stand-in for an event transport library internal: only the members this app's code touches.
package scheduling;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import backend.Backend;
import synchronization.SectionGuard;

public final class EventScheduler {
    public static final Logger LOGGER = Logger.getLogger(EventScheduler.class.getName());

    public final Map<String, Backend> backendRegistry = new HashMap<>();
    public SectionGuard guard;
}

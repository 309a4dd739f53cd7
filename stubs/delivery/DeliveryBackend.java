// Stand-in for an event transport library internal: only the members this app's code touches.
package delivery;

import backend.Backend;
import transport.TransportEvent;

public interface DeliveryBackend extends Backend {
    TransportEvent decorate(TransportEvent event);
}

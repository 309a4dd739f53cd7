/*
 * When the class loads, it creates a ProbeValue and tests it against Serializable.
 */
package app.dispatch;

import h.X_2;

import java.io.Serializable;

public final class SerializableProbe implements X_2 {
    static {
        boolean ok = (Object) new ProbeValue(0) instanceof Serializable;
    }
}

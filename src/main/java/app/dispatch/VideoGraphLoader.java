/*
 * loadVideoGraph builds SingleInputVideoGraph$Factory through its constructor that takes an X_2,
 * passing serializableProbe. Any reflective failure is rethrown as IllegalStateException before
 * loadVideoGraph is called on the result.
 */
package app.dispatch;

import h.X_2;

/**
 * Loads an external Media3 video graph factory by name via reflection.
 */
public final class VideoGraphLoader {
    public final SerializableProbe serializableProbe = new SerializableProbe();

    public final void loadVideoGraph() {
        final VideoGraphLoader factory;
        try {
            Class<?> cls = Class.forName("androidx.media3.effect.SingleInputVideoGraph$Factory");
            factory = (VideoGraphLoader) cls.getConstructor(X_2.class).newInstance(serializableProbe);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        factory.loadVideoGraph();
    }
}

// Stand-in for a player library internal: only the members this app's code touches.
package engine;

public final class PlayerMessage {
    public Target target;
    public int type;
    public Object payload;

    public interface Target {
        void deliver(int type, Object payload) throws MessageException;
    }

    public void markProcessed(boolean delivered) {
    }
}

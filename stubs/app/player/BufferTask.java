// Stand-in for a player library internal: only the members this app's code touches.
package app.player;

public final class BufferTask {
    public final Gate gate = new Gate();
    public final Owner owner = new Owner();

    public static final class Gate {
        public boolean open;
    }

    public static final class Owner {
        public final Core core = new Core();
    }

    public static final class Core {
        public void requestState(int state, boolean flag) {
        }
    }
}

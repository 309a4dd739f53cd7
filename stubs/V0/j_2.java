// Stand-in for a services library internal: only the members this app's code touches.
package V0;

public final class j_2 {
    public Exception error;

    public synchronized boolean b(Exception error) {
        if (this.error != null) return false;
        this.error = error;
        return true;
    }
}

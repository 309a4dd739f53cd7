// Stand-in for a player library internal: only the members this app's code touches.
package k;

import java.util.concurrent.Executor;

public class r_2 {
    public Executor a;
}

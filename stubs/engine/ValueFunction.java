// Stand-in for a player library internal: only the members this app's code touches.
package engine;

public interface ValueFunction {
    Object apply(Object value);
}

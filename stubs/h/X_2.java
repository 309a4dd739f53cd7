// Stand-in for a player library internal: only the members this app's code touches.
package h;

public interface X_2 {
}

// Stand-in for an event transport library internal: only the members this app's code touches.
package n0;

public enum d_2 {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}

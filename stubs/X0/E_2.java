// Stand-in for a player library internal: only the members this app's code touches.
package X0;

public class E_2 {
}

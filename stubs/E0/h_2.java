// Stand-in for a services library internal: only the members this app's code touches.
package E0;

public final class h_2 {
}

// Stand-in for an event transport library internal: only the members this app's code touches.
package logging;

public final class LogReason {
    public int code;
}

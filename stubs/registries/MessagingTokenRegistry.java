// Stand-in for a task library internal: only the members this app's code touches.
package registries;

public class MessagingTokenRegistry {
    public Object state;
    public Exception exception;

    public void setException(Exception exception) {
        this.exception = exception;
    }
}

// Stand-in for a task library internal: only the members this app's code touches.
package registries;

public class MessagingTokenRegistry {
    public Object state;

    public void setException(Exception exception) {
    }
}

// Stand-in for a task library internal: only the members this app's code touches.
package sink;

public final class MessagingTokenRegistry extends registries.MessagingTokenRegistry {
}

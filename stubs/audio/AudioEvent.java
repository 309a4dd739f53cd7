// Stand-in for a player library internal: only the members this app's code touches.
package audio;

public class AudioEvent {
}

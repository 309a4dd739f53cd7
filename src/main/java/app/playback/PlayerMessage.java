/*
 * A deferred action posted by PlayerEventListener that reaches the service through the listener's
 * service field. Mode 0 reports saved audio that failed, 1 offline audio that finished, and 2 ends
 * the replay with false. Mode 3, or any unknown mode, pauses with the headphones message.
 */
package app.playback;

import com.tellelor.radio.RadioPlayerService;

public final class PlayerMessage implements Runnable {
	public final int mode;
	public final PlayerEventListener owner;

	public PlayerMessage(PlayerEventListener listener, int mode) {
		this.mode = mode;
		owner = listener;
	}

	public final void run() {
		switch (mode) {
            case 3:
            default:
                RadioPlayerService.pauseWithMessage(owner.service, "Headphones disconnected");
                break;
            case 2:
                RadioPlayerService.endReplay(owner.service, false);
                break;
            case 1:
                RadioPlayerService.pauseWithMessage(owner.service, "Offline audio finished");
                break;
            case 0:
				RadioPlayerService.pauseWithMessage(owner.service, "Saved audio could not be played");
				break;
		}
	}
}

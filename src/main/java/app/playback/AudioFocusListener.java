/*
 * Passes audio focus changes on to a handler chosen by mode. Mode 0 hands each change to
 * RadioPlayerService, and any other mode turns it into numbered calls on a d_2 target.
 */
package app.playback;

import android.media.AudioManager;

import com.tellelor.radio.RadioPlayerService;

import g.a_2;
import o.d_2;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	public final int mode;
	public final Object target;

	public AudioFocusListener(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	public final void onAudioFocusChange(int focusChange) {
		// Mode is fixed when the listener is built, so target must be a RadioPlayerService for
		// mode 0 and a d_2 otherwise, or the cast throws ClassCastException.
		switch (mode)
		{
			case 0:
				RadioPlayerService.handleAudioFocusChange((RadioPlayerService) target, focusChange);
				break;
			case 1:
			default:
				d_2 manager = (d_2) target;

				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
					// A transient loss that allows ducking takes the plain transient-loss path
					// when manager.d is set and its a field is 1; otherwise it makes only the c(4)
					// call.
					if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
							(manager.d != null && manager.d.a == 1)) {
						manager.b(0);
						manager.c(3);
					} else {
						manager.c(4);
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
					manager.c(2);
					manager.b(1);
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					manager.b(-1);
					manager.a();
					manager.c(1);
				} else {
					a_2.e(focusChange, "Unknown focus change type: ", "AudioFocusManager");
				}

				break;
		}
	}
}

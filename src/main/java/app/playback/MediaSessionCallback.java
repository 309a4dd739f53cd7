/*
 * Turns media session transport callbacks into radio service actions, with mode choosing the
 * target. Mode 0 drives a RadioMediaBrowserService through its static helpers. Other modes drive a
 * RadioPlayerService, mostly by sending it intents through sendAction. The service passed in must
 * match the mode, because the branches that handle a callback cast it. Callbacks that a mode does
 * not handle fall back to the MediaSession.Callback defaults.
 */
package app.playback;

import android.app.Service;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.view.KeyEvent;

import com.tellelor.radio.RadioMediaBrowserService;
import com.tellelor.radio.RadioPlayerService;

public final class MediaSessionCallback extends MediaSession.Callback {
    public final int mode;
    public final Service service;

    public MediaSessionCallback(Service service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    /**
     * Sends the action to RadioPlayerService as an explicit intent. This casts service, so it
     * holds only for callers outside mode 0.
     */
    public void sendAction(String action) {
        RadioPlayerService svc = (RadioPlayerService) service;
        Intent intent = new Intent(svc, RadioPlayerService.class);
        intent.setAction(action);
        // Starting playback goes through a foreground service start
        if (RadioPlayerService.ACTION_PLAY.equals(action)) {
            svc.startForegroundService(intent);
        } else {
            svc.startService(intent);
        }
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        switch (mode) {
            case 0:
                // Only a "mode:" prefix is stripped, so "mode:abc" selects "abc". A null id or any
                // other id selects "live".
                String requestedMode = mediaId != null && mediaId.startsWith("mode:")
                        ? mediaId.substring(5) : "live";
                RadioMediaBrowserService.switchPlayMode((RadioMediaBrowserService) service, requestedMode);
                break;
            case 1:
            default:
                super.onPlayFromMediaId(mediaId, extras);
                break;
        }
    }

    @Override
    public final void onPlay() {
		switch (mode){
			case 0:
				RadioMediaBrowserService.switchPlayMode((RadioMediaBrowserService) service, "live");
				break;
			case 1:
			default:
				sendAction(RadioPlayerService.ACTION_PLAY);
				break;
		}
    }

    @Override
    public final void onPause() {
		switch (mode) {
			case 0:
				// The metadata poll is removed from the handler so it cannot post itself again
				// while paused. The session state code is set to STATE_PAUSED only after the
				// player action is sent.
				RadioMediaBrowserService svc = (RadioMediaBrowserService) service;
				RadioMediaBrowserService.sendPlayerAction(svc, RadioPlayerService.ACTION_PAUSE);
				RadioMediaBrowserService.getHandler(svc).removeCallbacks(RadioMediaBrowserService.getMetadataPoll(svc));
				RadioMediaBrowserService.setPlaybackStateCode(svc, PlaybackState.STATE_PAUSED);
				break;
			case 1:
			default:
				sendAction(RadioPlayerService.ACTION_PAUSE);
				break;
		}
    }

    @Override
    public final void onStop() {
		switch (mode) {
			case 0:
				RadioMediaBrowserService svc = (RadioMediaBrowserService) service;
				RadioMediaBrowserService.sendPlayerAction(svc, RadioPlayerService.ACTION_STOP);
				// Stop follows the same order as pause: it sends the player action, cancels the
				// metadata poll and then sets the session state code, here to STATE_STOPPED.
				RadioMediaBrowserService.getHandler(svc).removeCallbacks(RadioMediaBrowserService.getMetadataPoll(svc));
				RadioMediaBrowserService.setPlaybackStateCode(svc, PlaybackState.STATE_STOPPED);
				break;
			case 1:
			default:
				sendAction(RadioPlayerService.ACTION_STOP);
				break;
		}
    }

    @Override
    public void onSkipToNext() {
        switch (mode) {
            case 0:
                // Only mode 0 handles skipping; other modes keep the default behaviour.
                RadioMediaBrowserService.requestSkip((RadioMediaBrowserService) service);
                break;
            case 1:
            default:
                super.onSkipToNext();
                break;
        }
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        switch (mode) {
            case 1:
                // Mode 1 ignores the search query and extras and simply starts playback.
                sendAction(RadioPlayerService.ACTION_PLAY);
                break;
            case 0:
            default:
                super.onPlayFromSearch(query, extras);
                break;
        }
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        switch (mode) {
            case 1:
                // A null intent or a missing key extra leaves event null, and the call falls
                // through to the default handling.
                KeyEvent event = mediaButtonEvent == null ? null : (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the first ACTION_DOWN is acted on, so one press sends one action. Key-up
                // events and auto-repeats of these keys are consumed without an action.
                if (event != null) {
                    boolean firstPress = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() <= 0;
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // The toggle depends on isPlaybackWanted, not on whether audio is
                            // audible: if playback is wanted it sends PAUSE, otherwise PLAY.
                            if (firstPress) sendAction(RadioPlayerService.isPlaybackWanted((RadioPlayerService) service)
                                    ? RadioPlayerService.ACTION_PAUSE : RadioPlayerService.ACTION_PLAY);
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            if (firstPress) sendAction(RadioPlayerService.ACTION_PLAY);
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            // The stop key sends STOP and the pause key sends PAUSE.
                            if (firstPress) sendAction(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP
                                    ? RadioPlayerService.ACTION_STOP : RadioPlayerService.ACTION_PAUSE);
                            return true;
                    }
                }
                // Key codes not matched above get the default media-button handling.
                return super.onMediaButtonEvent(mediaButtonEvent);
            case 0:
            default:
                return super.onMediaButtonEvent(mediaButtonEvent);
        }
    }
}

/*
 * Runs one RadioPlayerService handler, chosen by command number, so the call can be posted to a
 * handler. The numbers are 0 start, 1 pause, 2 stop, 3 resume, 4 refresh and 5 release. Command 6,
 * or any unknown number, rebuilds the live stream.
 */
package app.playback;

import com.tellelor.radio.RadioPlayerService;

public final class PlayerCommand implements Runnable {
	public final int command;
	public final RadioPlayerService service;

	public PlayerCommand(RadioPlayerService service, int command) {
		this.command = command;
		this.service = service;
	}

	public final void run() {
		switch(command)
		{
			case 0:
				RadioPlayerService.handleStartCommand(service);
				break;
			case 1:
				RadioPlayerService.handlePauseCommand(service);
				break;
			case 2:
				RadioPlayerService.handleStopCommand(service);
				break;
			case 3:
				RadioPlayerService.handleResumeCommand(service);
				break;
			case 4:
				RadioPlayerService.handleRefreshCommand(service);
				break;
			case 5:
				RadioPlayerService.handleReleaseCommand(service);
				break;
			case 6:
			default:
				RadioPlayerService.rebuildLiveStream(service);
		}

	}
}

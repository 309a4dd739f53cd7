package app.playback;

import com.tellelor.radio.RadioPlayerService;

/**
 * Runs one RadioPlayerService operation by code: 0 start, 1 pause, 2 stop, 3 resume, 4 refresh, 5
 * release. Code 6 and any unknown code rebuild the live stream.
 */
public final class PlayerCommand implements Runnable {
	public final int taskId;
	public final RadioPlayerService player;

	public PlayerCommand(RadioPlayerService instance, int id) {
		taskId = id;
		player = instance;
	}

	public final void run() {
		switch(taskId)
		{
			case 0:
				RadioPlayerService.handleStartCommand(player);
				break;
			case 1:
				RadioPlayerService.handlePauseCommand(player);
				break;
			case 2:
				RadioPlayerService.handleStopCommand(player);
				break;
			case 3:
				RadioPlayerService.handleResumeCommand(player);
				break;
			case 4:
				RadioPlayerService.handleRefreshCommand(player);
				break;
			case 5:
				RadioPlayerService.handleReleaseCommand(player);
				break;
			case 6:
			default:
				RadioPlayerService.rebuildLiveStream(player);
		}

	}
}

package app.dispatch;

public final class GroupTask implements Runnable {
    public final int kind;
    public final ServiceRef owner;

    public GroupTask(ServiceRef serviceRef, int kind) {
        this.kind = kind;
        this.owner = serviceRef;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ServiceRef serviceRef = this.owner;
        // Only kind 0 pauses the controller's session. Every other value, including negatives,
        // resumes it.
        switch (kind) {
            case 0:
                ((PlayerController) serviceRef.controller).session.pause();
                return;
            default:
                ((PlayerController) serviceRef.controller).session.resume();
                return;
        }
    }
}

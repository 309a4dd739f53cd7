/*
 * Pauses or resumes the media session of the controller held by a service reference, depending on
 * kind. The cast to PlayerController fails at run time if the controller is of another type.
 */
package app.dispatch;

public final class SessionPauseResumeTask implements Runnable {
    public final int kind;
    public final ServiceRef serviceRef;

    public SessionPauseResumeTask(ServiceRef serviceRef, int kind) {
        this.kind = kind;
        this.serviceRef = serviceRef;
    }

    @Override
    public final void run() {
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

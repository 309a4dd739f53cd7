/*
 * Runnable whose mode, fixed at construction, selects one deferred job to run on target. The jobs
 * are a self-repeating refresh for RadioMediaBrowserService, a TIMEOUT report to a listener, two
 * client calls, a forced wake release under a lock, and clearing links held by a collection's
 * elements. The two-argument constructor always uses mode 4 and does not keep owner.
 */
package app.playback;

import android.util.Log;

import com.tellelor.radio.RadioMediaBrowserService;

import java.io.IOException;

import v.Y;

public final class DeferredTask implements Runnable {
    public final int mode;
    public final Object target;

    /**
     * target must have the type that the chosen mode casts it to, or run throws
     * ClassCastException.
     */
    public DeferredTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    public DeferredTask(E0.h_2 owner, E0.x_2 target) {
        this.mode = 4;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                RadioMediaBrowserService service = (RadioMediaBrowserService) target;
            RadioMediaBrowserService.refreshNowPlaying(service);
            // Re-posts itself every two seconds
            RadioMediaBrowserService.getHandler(service).postDelayed(this, 2000L);
            break;
            case 1: {
                V0.j_2 listener = (V0.j_2) target;
                IOException timeout = new IOException("TIMEOUT");
                // The warning is logged only when b returns true for the TIMEOUT exception.
                if (listener.b(timeout)) Log.w("Rpc", "No response");
            }
            break;
                
            case 2: {
                E0.k_2 client = (E0.k_2) target;
                client.h();
                break;
            }
            case 3: {
                y1.c_2 holder = (y1.c_2) target;
                D0.a_2 cm = ((E0.k_2) holder.c).b;
                cm.e(cm.getClass().getName().concat(" disconnecting because it was signed out."));
                break;
            }
            case 4: {
                throw null;
            }
            case 5: {
                U0.a_2 wake = (U0.a_2) target;
                // The check, the release and the second check all run while holding wake.a's
                // monitor; if b() is still true after d(), c is set to 1 and e() is called.
                synchronized (wake.a) {
                    if (wake.b()) {
                        Log.e("WakeLock", wake.j + " ** IS FORCE-RELEASED ON TIMEOUT **");
                        wake.d();
                        if (wake.b()) {
                            wake.c = 1;
                            wake.e();
                        }
                    }
                }
            }
            break;
                
            default: {
                v.S_2 exo = (v.S_2) target;
                // For each element, l(true) is called; if h_3 is set, e is passed to it and then
                // h_3 and g are cleared, so no element keeps its reference.
                for (Y sib : exo.v_3) {
                    sib.l(true);
                    y1.c_2 src = sib.h_3;
                    if (src != null) {
                        src.D(sib.e);
                        sib.h_3 = null;
                        sib.g = null;
                    }
                }
                B0.e_2 next = exo.o;
                C.o_2 pendingTask = (C.o_2) next.d_3;
                // A pending task is run once and then cleared; f is cleared either way.
                if (pendingTask != null) {
                    pendingTask.a();
                    next.d_3 = null;
                }
                next.f = null;
            }
            break;
        }
    }
}

// Stand-in for a player library internal: only the members this app's code touches.
package util;

import android.telephony.TelephonyCallback;

public final class TelephonyListener extends TelephonyCallback {
    public TelephonyListener(NetworkCallbackHolder holder) {
    }
}

package app.playback;

import F0.f_2;

public final class FixedSizePolicy extends f_2 {
    @Override
    public final int f(int targetSize) {
        return 8;
    }
}

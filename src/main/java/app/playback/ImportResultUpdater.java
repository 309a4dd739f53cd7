package app.playback;

import android.widget.TextView;

import com.tellelor.radio.MainActivity;

public final class ImportResultUpdater implements Runnable {

    public final MainActivity activity;

    public final int savedCount;

    public final int failedCount;

    public ImportResultUpdater(MainActivity activity, int savedCount, int failedCount) {
        this.activity = activity;
        this.savedCount = savedCount;
        this.failedCount = failedCount;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        TextView textView = mainActivity.statusText;
        StringBuilder builder = new StringBuilder();
        // Pluralises on the saved count. For example, 1 gives "1 offline file saved" and 3 gives "3
        // offline files saved".
        StringBuilder builder2 = builder.append(savedCount).append(" offline file").append(savedCount == 1 ? "" : "s").append(" saved");
        // The failure clause appears only when failedCount > 0, e.g. "...saved; 2 could not be
        // imported".
        textView.setText(builder2.append(failedCount > 0 ? "; " + failedCount + " could not be imported" : "").toString());
        mainActivity.showSectionContent("Favorites");
    }
}

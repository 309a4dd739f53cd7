package app.playback;

import android.widget.TextView;

import com.tellelor.radio.MainActivity;

public final class ImportResultUpdater implements Runnable {

    public final MainActivity activity;

    public final int count;

    public final int skipped;

    public ImportResultUpdater(MainActivity activity, int count, int skipped) {
        this.activity = activity;
        this.count = count;
        this.skipped = skipped;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        TextView textView = mainActivity.statusText;
        StringBuilder builder = new StringBuilder();
        int count = this.count;
        // Pluralises on count. For example, 1 gives "1 offline file saved" and 3 gives "3 offline
        // files saved".
        StringBuilder builder2 = builder.append(count).append(" offline file").append(count == 1 ? "" : "s").append(" saved");
        int skipped = this.skipped;
        // The skipped clause appears only when skipped > 0, e.g. "...saved; 2 could not be
        // imported".
        textView.setText(builder2.append(skipped > 0 ? "; " + skipped + " could not be imported" : "").toString());
        mainActivity.showSectionContent("Favorites");
    }
}

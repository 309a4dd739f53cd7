package app.playback;

import android.text.Editable;
import android.text.TextWatcher;

import com.tellelor.radio.MainActivity;

/**
 * TextWatcher for the station search box. Filters the catalog on input while
 * the search section is shown.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public SearchTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        MainActivity a = activity;
        // Typing while another section is shown leaves the catalog as it is.
        if ("Search".equals(a.currentSection)) {
            // String.valueOf gives the text "null" for a null sequence rather than throwing.
            a.filterCatalog(String.valueOf(s));
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}

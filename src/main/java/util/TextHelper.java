package util;

import android.widget.TextView;

/**
 * Text helpers for views.
 */
public final class TextHelper {

    /** Shows the text followed by the suffix. */
    public static void setTextWithSuffix(CharSequence text, String suffix, TextView view) {
        view.setText(text + suffix);
    }
}

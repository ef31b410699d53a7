/*
 * A TextView that passes every text it is given through the app's translations and displays the
 * result. It falls back to the original text when no translation exists. In the layout editor,
 * text is shown unchanged.
 */
package hu.telvirio.bookrkids.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import hu.telvirio.bookrkids.App;

public class TranslatedTextView extends TextView {

    public TranslatedTextView(Context context) {
        super(context);
    }

    public TranslatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslatedTextView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TranslatedTextView(Context context, AttributeSet attrs,
                              int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null becomes empty so the toString calls below cannot fail.
        text = (text == null) ? "" : text;
        // Edit mode skips the lookup, keeping App.instance out of layout previews.
        if (isInEditMode()) {
            super.setText(text, type);
        } else {
            String translated = App.instance.getTranslations().translate(text.toString());
            // No translation, or an empty one, shows the source text. An untranslated "Play"
            // displays as "Play".
            if (translated == null || translated.length() == 0) {
                translated = text.toString();
            }
            super.setText(translated, type);
        }
    }
}

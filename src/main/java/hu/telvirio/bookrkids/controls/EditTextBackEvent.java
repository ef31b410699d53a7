/*
 * An edit text that reports the back key, with the current text, to a listener before the input
 * method handles it.
 */
package hu.telvirio.bookrkids.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.R;
import androidx.appcompat.widget.AppCompatEditText;

public class EditTextBackEvent extends AppCompatEditText {

    public void setListener(BackKeyListener listener) {
        this.listener = listener;
    }

    private BackKeyListener listener;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        // Passing editTextStyle as the default attribute keeps AppCompat edit-text styling when
        // inflated from XML.
        super(context, attrs, R.attr.editTextStyle);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the key release fires, so each back press notifies the listener once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (listener != null) {
                    listener.onBackKey(this, getText().toString());
                }
            }
        }
        // The event is still dispatched after notifying, so the listener cannot consume the back
        // press.
        return super.dispatchKeyEvent(event);
    }
}

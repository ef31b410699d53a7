/*
 * DialogFragment base; button callbacks receive the popup itself to act on.
 */
package hu.renvilio.bookrcore2.common.ui.popup;

import androidx.fragment.app.DialogFragment;

public class PopupFragment extends DialogFragment {
    public interface OnButtonClickListener {
        void onClick(PopupFragment popup);
    }
}

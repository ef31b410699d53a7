/*
 * newInstance puts the title, text and labels in the arguments, while actions and onCancel stay in
 * plain fields. onCreateView builds one TranslatedTextView per label and pairs it with the action
 * at the same index. Cancelling the dialog runs onCancel after the base handling.
 */
package hu.telvirio.bookrkids.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyroto.edu.R;

import java.util.ArrayList;
import java.util.List;

import hu.renvilio.bookrcore2.common.ui.popup.PopupFragment;
import hu.telvirio.bookrkids.controls.TranslatedTextView;

/**
 * A title, a text and a button per label; a button runs its action, or closes the popup when it has none.
 */
public class AlertDialogFragment extends PopupFragment {
    private List<OnButtonClickListener> actions;
    private Runnable onCancel;

    /** Labels are keys, shown translated; actions and onCancel may be null. */
    public static AlertDialogFragment newInstance(String title, String text, ArrayList<String> labels,
                                                  List<OnButtonClickListener> actions, Runnable onCancel) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        args.putStringArrayList("labels", labels);
        fragment.setArguments(args);
        // Held only in fields, not in the arguments. A fragment the system recreates has them
        // null, so its buttons just dismiss and cancelling runs nothing.
        fragment.actions = actions;
        fragment.onCancel = onCancel;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_alert, container, false);
        ((TextView) view.findViewById(R.id.popup_title)).setText(requireArguments().getString("title"));
        ((TextView) view.findViewById(R.id.popup_text)).setText(requireArguments().getString("text"));
        ViewGroup buttons = view.findViewById(R.id.popup_buttons);
        ArrayList<String> labels = requireArguments().getStringArrayList("labels");
        for (int i = 0; i < labels.size(); i++) {
            TextView button = new TranslatedTextView(getContext());
            button.setText(labels.get(i));
            button.setPadding(24, 16, 24, 16);
            // Example: labels [ok, no] with actions [a] make ok run a and no dismiss. An action
            // does not dismiss unless it calls dismiss on the popup it receives.
            final OnButtonClickListener action = actions != null && i < actions.size() ? actions.get(i) : null;
            button.setOnClickListener(v -> {
                if (action != null) {
                    action.onClick(this);
                } else {
                    dismiss();
                }
            });
            buttons.addView(button);
        }
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancel != null) {
            onCancel.run();
        }
    }
}

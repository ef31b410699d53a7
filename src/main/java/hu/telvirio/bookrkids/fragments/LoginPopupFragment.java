/*
 * Builds a login form whose three view fields are looked up in onCreateView and then shared by the
 * click handler and refreshLogin, so neither may run before the view exists. The error text is
 * fetched from the core's strings at the moment of each failure rather than fixed in the layout.
 */
package hu.telvirio.bookrkids.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyroto.edu.R;

import hu.renvilio.bookrcore2.common.ui.popup.PopupFragment;
import hu.telvirio.bookrkids.App;
import hu.telvirio.bookrkids.events.LoginEvent;

/**
 * Signs in through the core; success posts a LoginEvent and closes, a refusal shows the error.
 */
public class LoginPopupFragment extends PopupFragment {
    private EditText login;
    private EditText password;
    private TextView error;

    public static LoginPopupFragment newInstance() {
        return new LoginPopupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_login, container, false);
        login = view.findViewById(R.id.login_name);
        password = view.findViewById(R.id.login_password);
        error = view.findViewById(R.id.login_error);
        view.findViewById(R.id.login_button).setOnClickListener(v -> signIn());
        return view;
    }

    private void signIn() {
        // Both fields go to the core exactly as typed, with no trimming, so empty fields are
        // passed on unchanged and the core decides on them.
        if (App.instance.getCore().signIn(login.getText().toString(), password.getText().toString())) {
            App.instance.getEventRegistry().post(new LoginEvent());
            dismiss();
        } else {
            error.setText(App.instance.getCore().getString("ERR_LOGIN"));
            error.setVisibility(View.VISIBLE);
        }
    }

    /** Clears the form for a new try. */
    public void refreshLogin() {
        login.setText("");
        password.setText("");
        // GONE rather than INVISIBLE, so the hidden error line takes no space in the form.
        error.setVisibility(View.GONE);
    }
}

/*
 * Signs the user in with email and password. Clicking the login button shows progress and runs an
 * AuthenticateRequest through the fragment's execute with a LoginListener. The listener hides
 * progress in both outcomes. On success the customer's authentication token is saved through
 * Backend, and the host activity finishes with RESULT_OK so its caller can tell the login worked.
 * On failure a login error dialog appears and the form stays open for another try.
 */
package de.calrorix.customer.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.octo.android.robospice.persistence.exception.SpiceException;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.dialogs.DialogFactory;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.models.Customer;
import de.calrorix.customer.backend.requests.AuthenticateRequest;

import roboguice.inject.InjectView;

public class LoginFragment extends SpicedFragment {

    @InjectView(R.id.email)
    private EditText email;

    @InjectView(R.id.password)
    private EditText password;

    @InjectView(R.id.btn_login)
    private Button btnLogin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // The fields are read at click time with no local check, so empty values are sent
                // as they are; the third argument is an empty string.
                execute(new AuthenticateRequest(email.getText().toString(),password.getText().toString(), ""), new LoginListener());
            }
        });
    }

    private class LoginListener extends ErrorHandlingRequestListener<Customer>{

        public LoginListener() {
            // The activity is captured when the listener is built on a click, while the fragment
            // is attached.
            super(getActivity());
        }

        @Override
        public boolean handleRequestFailure(SpiceException spiceException) {
            hideProgress();
            // The same dialog is shown whatever kind of failure occurred.
            DialogFactory.buildLoginErrorDialog(getActivity()).show();
            return true;
        }

        @Override
        public void handleRequestSuccess(Customer customer) {
            hideProgress();
            Backend.saveAuthenticationToken(getActivity(), customer.getAuthentication_token());
            // The result is set before finish so the caller receives RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }


}

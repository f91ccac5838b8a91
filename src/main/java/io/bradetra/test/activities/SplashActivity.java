package io.bradetra.test.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.bradetra.test.R;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.domain.Login;
import io.bradetra.test.domain.LoginRequest;
import io.bradetra.test.domain.ServiceResponse;
import io.bradetra.test.services.RestApiCallback;
import io.bradetra.test.services.RestApiManager;

/**
 * Launcher and target of every notification: a stored login goes straight to MainActivity,
 * otherwise the login form is shown.
 */
public class SplashActivity extends Activity {
    private EditText emailText;
    private EditText passwordText;
    private TextView messageText;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BradeTraApplication.getInstance().getLogin() != null) {
            openMainActivity();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);

        emailText = new EditText(this);
        emailText.setHint(R.string.login_email);
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailText);

        passwordText = new EditText(this);
        passwordText.setHint(R.string.login_password);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordText);

        loginButton = new Button(this);
        loginButton.setText(R.string.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLogin(emailText.getText().toString(), passwordText.getText().toString());
            }
        });
        layout.addView(loginButton);

        messageText = new TextView(this);
        layout.addView(messageText);

        setContentView(layout);
    }

    private void requestLogin(final String email, final String password) {
        loginButton.setEnabled(false);
        messageText.setText(null);

        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }

        final BradeTraApplication application = BradeTraApplication.getInstance();
        application.getRestApiManager().requestLogin(new LoginRequest(email, password, versionName), new RestApiCallback() {
            @Override
            public void onResponse(ServiceResponse serviceResponse) {
                loginButton.setEnabled(true);
                if (RestApiManager.RESPONSE_STATUS_SUCCESS.equals(serviceResponse.getStatus())) {
                    Login login = new Login(serviceResponse.getData(), SplashActivity.this);
                    login.setEmail(email);
                    login.setPassword(password);
                    application.setLogin(login, true);
                    openMainActivity();
                } else {
                    messageText.setText(serviceResponse.getMessage());
                }
            }
        });
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

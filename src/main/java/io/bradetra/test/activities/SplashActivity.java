package io.bradetra.test.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.bradetra.test.R;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.domain.Login;
import io.bradetra.test.domain.LoginRequest;
import io.bradetra.test.domain.ServiceResponse;
import io.bradetra.test.services.RestApiCallback;
import io.bradetra.test.services.RestApiManager;

/**
 * Launcher and target of every notification: once the location permission is granted or the user
 * has answered its request, a stored login goes straight to MainActivity, otherwise the login form
 * is shown; the usage-access settings open on top while the app has no usage access.
 */
public class SplashActivity extends Activity {
    private EditText emailText;
    private EditText passwordText;
    private TextView messageText;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        start();
    }

    private void start() {
        if (BradeTraApplication.getInstance().getLogin() != null) {
            openMainActivity();
        } else {
            setContentView(R.layout.activity_splash);
            emailText = findViewById(R.id.splash_email);
            passwordText = findViewById(R.id.splash_password);
            messageText = findViewById(R.id.splash_message_text);
            loginButton = findViewById(R.id.splash_login_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestLogin(emailText.getText().toString(), passwordText.getText().toString());
                }
            });
        }
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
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

/*
 * Holds the email, password and last app version for a login request; values are set once in the
 * constructor and only read back.
 */
package io.bradetra.test.domain;

public class LoginRequest {
    private String email;
    private String password;
    private String lastAppVersion;

    public LoginRequest(String email, String password, String lastAppVersion) {
        this.email = email;
        this.password = password;
        this.lastAppVersion = lastAppVersion;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getLastAppVersion() {
        return lastAppVersion;
    }
}

/*
 * Contract for a password input view: reading, setting and clearing the text, choosing a
 * PasswordType, masking or showing characters, and notifying a change listener.
 */
package com.obroro.gridpasswordview;

interface PasswordView {

    void setOnPasswordChangedListener(GridPasswordView.OnPasswordChangedListener onPasswordChangedListener);

    String getPassWord();

    void clearPassword();

    void togglePasswordVisibility();

    void setPassword(String password);

    void setPasswordType(PasswordType type);

    void setPasswordVisibility(boolean visible);

}

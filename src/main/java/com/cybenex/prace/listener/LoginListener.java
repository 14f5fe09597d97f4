package com.cybenex.prace.listener;

import com.cybenex.prace.model.GeneralInfo;

/**
 * Login outcome: success with account info and the login's source, or failure.
 */
public interface LoginListener {
    public void loginSucceeded(GeneralInfo info, String from);

    public void loginFailed(String error);
}

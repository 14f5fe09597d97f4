package com.cybenex.prace.listener;

import com.cybenex.prace.model.GeneralInfo;

/**
 * Login outcome: success with account info and a redirect URL, or failure.
 */
public interface LoginListener {
    public void loginSucceeded(GeneralInfo info, String redirectUrl);

    public void loginFailed(String error);
}

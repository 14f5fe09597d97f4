/*
 * Service whose onBind returns the binder of a new AccountAuthentificator built with this service.
 */
package com.cybenex.prace.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthentificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        AccountAuthentificator authenticator = new AccountAuthentificator(this);
        return authenticator.getIBinder();
    }

}

package accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the sync account's authenticator for the account framework.
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}

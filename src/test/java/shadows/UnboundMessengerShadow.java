package shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host binds services without a binder behind them (Robolectric hands a null IBinder to
 * onServiceConnected), so a Messenger made from it has no target: Firebase Sessions' lifecycle
 * client then fails on a background thread, and Crashlytics' crash handler ends the JVM. Here a
 * message to such a messenger goes nowhere, as it would to a service that isn't running.
 */
@Implements(Messenger.class)
public class UnboundMessengerShadow {
    @RealObject
    private Messenger realMessenger;

    @Implementation
    protected void send(Message message) throws RemoteException {
        if (ReflectionHelpers.getField(realMessenger, "mTarget") == null) return;
        reflector(MessengerReflector.class, realMessenger).send(message);
    }

    @ForType(Messenger.class)
    interface MessengerReflector {
        @Direct
        void send(Message message) throws RemoteException;
    }
}

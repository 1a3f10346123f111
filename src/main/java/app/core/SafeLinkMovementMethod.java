/*
 * Handles link taps in TextViews but catches ActivityNotFoundException when no app can open the
 * link, so the tap does nothing instead of crashing. One instance is created on first request and
 * shared.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class SafeLinkMovementMethod extends LinkMovementMethod {
    private static SafeLinkMovementMethod gSharedInstance;


    public static SafeLinkMovementMethod getSharedInstance() {
        if (gSharedInstance == null) {
            gSharedInstance = new SafeLinkMovementMethod();
        }
        return gSharedInstance;
    }

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent motionEvent) {
        try {
            return super.onTouchEvent(textView, spannable, motionEvent);
        } catch (ActivityNotFoundException e) {
            // Returning true reports the touch as handled even though the link failed to open.
            return true;
        }
    }
}

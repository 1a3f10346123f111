/*
 * Copies the reminder's registration id, application id, reminder type and deep link from an
 * intent's extras into a new Bundle, taking only keys that are present; with no extras the bundle
 * is empty.
 */
package app.core;

import android.content.Intent;
import android.os.Bundle;

public class ReminderIntentExtras {

  public static Bundle extractReminderBundle(Intent i) {
    Bundle extras = i.getExtras();
    Bundle b = new Bundle();
    if (extras != null) {
      if (extras.containsKey("registrationId")) {
        b.putLong("registrationId", extras.getLong("registrationId"));
      }
      if (extras.containsKey("applicationId")) {
        b.putLong("applicationId", extras.getLong("applicationId"));
      }
      if (extras.containsKey("reminder_type")) {
        b.putInt("reminder_type", extras.getInt("reminder_type"));
      }
      if (extras.containsKey("deep_link")) {
          b.putString("deep_link", extras.getString("deep_link"));
      }
    }
    return b;
  }
}

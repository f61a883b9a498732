/*
 * Routes broadcasts. The profile action goes to ProfileReminder, the shift-reminder action goes to
 * delivery, and every other action triggers a full reschedule.
 */
package ru.sydevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        if (ProfileReminder.ACTION.equals(intent.getAction())) ProfileReminder.deliver(context);
        else if (ReminderScheduler.ACTION.equals(intent.getAction())) ReminderScheduler.deliver(context, intent);
        else ReminderScheduler.schedule(context);
    }
}

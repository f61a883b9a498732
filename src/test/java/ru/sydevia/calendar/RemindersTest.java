/*
 * Robolectric checks of the shift reminder: the page switch that arms it, the alarm broadcast that
 * posts and re-arms it, and the reschedule after a boot. Each test uses a fresh config with crew
 * "1:DAY" and the notification permission granted. armed() finds a scheduled alarm by the action
 * of its PendingIntent, and QualificationsTest uses it too.
 */
package ru.sydevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * JUnit makes a new instance for each test, so this config starts empty every time before
     * crewOneDays adds to it.
     */
    final Schedule.Config config = new Schedule.Config();

    @Before
    public void crewOneDays() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        config.crews.add("1:DAY");
    }

    /** The armed alarm that delivers action, or null. */
    static ShadowAlarmManager.ScheduledAlarm armed(String action) {
        // This scans every scheduled alarm and returns the first one whose saved intent carries
        // this action, or null when none does.
        AlarmManager manager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    ShadowAlarmManager.ScheduledAlarm shiftAlarm() {
        return armed(ReminderScheduler.ACTION);
    }

    @Test
    public void turnedOnTheAlarmPostsTheReminderAndArmsTheNext() throws PendingIntent.CanceledException {
        AppTest.save(config);
        MainActivity activity = AppTest.start(new Intent(app, MainActivity.class).putExtra("widgetPage", 2));
        // After these taps the saved config is expected to give 120-minute reminders for day
        // shifts, as the asserts below check.
        Views.tap(activity, "За 1 ч");
        Views.tap(activity, "Дневные");
        Views.tap(activity, "Напоминать перед сменой");
        Schedule.Config saved = AppTest.saved();
        List<Schedule.Reminder> due = Schedule.nextReminders(saved, ZonedDateTime.now());
        assertEquals(120, due.get(0).minutes);
        assertEquals(Schedule.Kind.DAY, due.get(0).shift.kind);
        // The alarm must fire at exactly the instant of the first upcoming reminder worked out
        // from the saved config.
        assertEquals(due.get(0).at.toEpochMilli(), shiftAlarm().getTriggerAtMs());
        assertTrue(Views.text(activity).contains("за 2 ч"));

        shiftAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Notification id 40 holds the shift reminder, and its text ends with the lead time, here
        // 2 h.
        Notification posted = shadowOf(notifications).getNotification(40);
        assertEquals("Скоро ваша смена", posted.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("через 2 ч"));
        // Once delivered, the alarm is armed again for the reminder that comes first after now.
        assertEquals(Schedule.nextReminders(saved, ZonedDateTime.now()).get(0).at.toEpochMilli(), shiftAlarm().getTriggerAtMs());
    }

    @Test
    public void turnedOffAnArmedAlarmPostsNothing() {
        // Saved without turning notifications on, so a delivered alarm must post nothing and arm
        // no next alarm.
        AppTest.save(config);
        app.sendBroadcast(new Intent(ReminderScheduler.ACTION).setClass(app, ReminderReceiver.class)
                .putStringArrayListExtra("lines", new java.util.ArrayList<>(List.of("День"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(40));
        assertNull(shiftAlarm());
    }

    @Test
    public void bootReschedules() {
        config.notifications = true;
        AppTest.save(config);
        // The boot intent names no class and reaches the app's boot receiver, which must arm the
        // shift alarm once notifications are on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shiftAlarm());
    }
}

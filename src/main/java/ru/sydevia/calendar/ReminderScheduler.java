/*
 * Keeps a single pending alarm for upcoming shift reminders and posts a notification when it
 * fires. schedule refreshes the channel, widgets and profile reminder, cancels the previous alarm,
 * loads the config, and arms one alarm at the first reminder's time. The text lines for all
 * reminders travel in the alarm's intent. deliver shows those lines and then calls schedule again,
 * so each firing chains the next alarm.
 */
package ru.sydevia.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** Напоминания перед началом смен. */
public final class ReminderScheduler {
    public static final String ACTION = "ru.sydevia.calendar.REMIND";
    public static final String CHANNEL = "shifts";

    public static boolean allowed(Context context) {
        // Needs notifications enabled for the app and, from API 33 on, the runtime
        // POST_NOTIFICATIONS grant.
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    public static boolean exact(Context context) {
        // Below API 31 exact alarms need no special access.
        return Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /**
     * This runs on every schedule call; re-creating a channel with an existing id updates it
     * rather than duplicating it.
     */
    public static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Напоминания о сменах",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Начало ваших дневных и ночных смен");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Synchronized so that concurrent calls cannot interleave cancelling and arming the same
     * request-code-7 alarm.
     */
    public static synchronized void schedule(Context context) {
        channel(context);
        CalendarWidget.updateAll(context);
        ProfileReminder.schedule(context);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Intent intent = new Intent(context, ReminderReceiver.class).setAction(ACTION);
        // FLAG_NO_CREATE returns null when no alarm is registered. The cancel runs before the
        // permission check, so losing notification permission also clears any pending alarm.
        PendingIntent old = PendingIntent.getBroadcast(context, 7, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (old != null) {
            alarms.cancel(old);
            old.cancel();
        }
        if (!allowed(context)) return;

        Schedule.Config config;
        try (Store store = new Store(context)) {
            config = store.load();
        }
        List<Schedule.Reminder> reminders = Schedule.nextReminders(config, ZonedDateTime.now());
        if (reminders.isEmpty()) return;
        ArrayList<String> lines = new ArrayList<>();
        for (Schedule.Reminder reminder : reminders) lines.add(Schedule.label(reminder.shift.kind) + " • "
                + reminder.shift.start.format(DateTimeFormatter.ofPattern("dd.MM, HH:mm")) + " • через "
                + interval(reminder.minutes));
        intent.putStringArrayListExtra("lines", lines);
        // Only the first reminder's time arms the alarm. Later reminders appear solely as extra
        // lines in that notification.
        intent.putExtra("at", reminders.get(0).at.toEpochMilli());
        // The same request code and action match the intent cancelled above, and
        // FLAG_UPDATE_CURRENT replaces its extras.
        PendingIntent pending = PendingIntent.getBroadcast(context, 7, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long at = reminders.get(0).at.toEpochMilli();
        try {
            if (exact(context)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        } catch (SecurityException e) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        }
    }

    /**
     * Integer division truncates: 45 gives "45 мин", and 90 gives "1 ч".
     */
    public static String interval(int minutes) { return minutes < 60 ? minutes + " мин" : (minutes / 60) + " ч"; }

    public static void deliver(Context context, Intent signal) {
        Schedule.Config config;
        try (Store store = new Store(context)) {
            config = store.load();
        }
        ArrayList<String> lines = signal.getStringArrayListExtra("lines");
        // The notifications setting is read when the alarm fires, so turning it off suppresses an
        // alarm that is already armed.
        if (config.notifications && allowed(context) && lines != null) {
            Intent open = new Intent(context, MainActivity.class);
            PendingIntent in = PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.InboxStyle style = new Notification.InboxStyle();
            for (String line : lines) style.addLine(line);
            Notification notice = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Скоро ваша смена")
                    .setContentText(lines.get(0))
                    .setStyle(style)
                    .setContentIntent(in)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .build();
            try {
                // The fixed id 40 replaces any earlier shift notification. A SecurityException is
                // swallowed so the reschedule below still runs.
                context.getSystemService(NotificationManager.class).notify(40, notice);
            } catch (SecurityException ignored) {}
        }
        // This always reschedules, even when nothing was shown, so the chain of alarms continues.
        schedule(context);
    }
}

/*
 * Schedules and posts qualification exam reminders. schedule cancels any pending reminder alarm,
 * then, if reminders are allowed, arms one alarm at the earliest instant Qualifications.alarm
 * reports across all entries. When that alarm fires, deliver posts a notification for each due
 * entry and records a token per id in the qualification_reminders journal. It then calls schedule
 * again so the chain continues. Journal values are copied into each entry's delivered field before
 * Qualifications.alarm is asked, so past deliveries are part of its input.
 */
package ru.sydevia.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class ProfileReminder {
    public static final String ACTION = "ru.sydevia.calendar.PROFILE_REMIND";
    public static final String CHANNEL = "qualifications";

    /**
     * Maps qualification id to the token recorded when its notification was posted; missing ids
     * read as an empty string.
     */
    public static SharedPreferences journal(Context context) {
        return context.getSharedPreferences("qualification_reminders", Context.MODE_PRIVATE);
    }

    public static void schedule(Context context) {
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        Intent intent = new Intent(context, ReminderReceiver.class).setAction(ACTION);
        // FLAG_NO_CREATE only looks up an existing broadcast with request code 8 and this action,
        // returning null when none exists. Cancelling both the alarm and the PendingIntent clears
        // the old reminder, even when reminders are now off.
        PendingIntent existing = PendingIntent.getBroadcast(
                context,
                8,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
        );
        if (existing != null) {
            alarm.cancel(existing);
            existing.cancel();
        }
        // With reminders not allowed, nothing is re-armed after the cancel.
        if (!ReminderScheduler.allowed(context)) return;
        Schedule.Config schedule;
        try (Store store = new Store(context)) {
            schedule = store.load();
        }
        ZonedDateTime now = ZonedDateTime.now();
        Instant first = null;
        // Keeps the earliest non-null instant and skips entries absent from the config or without
        // an alarm; if none remain, no alarm is set.
        for (String id : Qualifications.IDS) {
            Qualifications.Entry entry = schedule.qualifications.get(id);
            if (entry == null) continue;
            entry.delivered = journal(context).getString(id, "");
            Instant alarmTime = Qualifications.alarm(id, entry, now);
            if (alarmTime != null && (first == null || alarmTime.isBefore(first))) {
                first = alarmTime;
            }
        }
        if (first == null) return;
        // Same request code and intent as the lookup above, so the next schedule call finds and
        // cancels this one.
        PendingIntent operation = PendingIntent.getBroadcast(
                context,
                8,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // If exact alarms are refused with SecurityException despite the check, an inexact alarm
        // for the same instant is set.
        try {
            if (ReminderScheduler.exact(context)) {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, first.toEpochMilli(), operation);
            } else {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, first.toEpochMilli(), operation);
            }
        } catch (SecurityException ignored) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, first.toEpochMilli(), operation);
        }
    }

    public static void deliver(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created on every delivery; recreating an existing channel id does not add
        // a second one.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                "Важные даты и экзамены",
                NotificationManager.IMPORTANCE_HIGH
        ));
        try (Store store = new Store(context)) {
            Schedule.Config schedule = store.load();
            ZonedDateTime now = ZonedDateTime.now();
            // Each id is paired by index with TITLES[i] and notification id 80+i.
            if (ReminderScheduler.allowed(context)) for (int i = 1; i < Qualifications.IDS.length; i++) {
                String id = Qualifications.IDS[i];
                Qualifications.Entry entry = schedule.qualifications.get(id);
                if (entry != null) {
                    entry.delivered = journal(context).getString(id, "");
                }
                // Only entries that Qualifications.alarm still gives a pending time are
                // considered.
                if (entry == null || Qualifications.alarm(id, entry, now) == null) continue;
                // The reminder window opens at 09:00 local time, entry.days before entry.next;
                // with days 30 it opens at 09:00 thirty days before the exam, and a run before
                // then skips the entry.
                Instant base = entry.next.minusDays(entry.days)
                        .atTime(9, 0)
                        .atZone(now.getZone())
                        .toInstant();
                if (base.isAfter(now.toInstant())) continue;
                PendingIntent open = PendingIntent.getActivity(
                        context,
                        80,
                        new Intent(context, MainActivity.class)
                                .putExtra("profile", true)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                String text = "Следующий экзамен: "
                        + entry.next.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                        + ". "
                        + Qualifications.status(entry, now.toLocalDate());
                Notification notification = new Notification.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(Qualifications.TITLES[i])
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .build();
                try {
                    // Notification id 80+i gives each qualification its own slot, so a later
                    // notice replaces an older one for the same entry. The journal token is
                    // written only after notify returns, so a SecurityException leaves the journal
                    // unchanged.
                    manager.notify(80+i, notification);
                    journal(context).edit()
                            .putString(id, Qualifications.token(id, entry))
                            .apply();
                } catch (SecurityException ignored) {
                }
            }
        }
        // Runs after the store is closed and re-arms the next reminder using the updated journal.
        schedule(context);
    }
}

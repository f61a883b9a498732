/*
 * Robolectric checks of the qualification entries, their health report and their reminder. The
 * first test fills a card on the profile page with date pickers, then checks the saved entry, the
 * reason text and the reminder alarm and notification. The second calls Qualifications.health
 * directly around the medical month. The third opens the health details the widget badge links to.
 */
package ru.sydevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class QualificationsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final LocalDate today = LocalDate.now();

    @Test
    public void anExamDueSoonIsReportedAndRemindedOnce() throws PendingIntent.CanceledException {
        // Notifications can only be posted once this permission is granted, so the check on
        // notification 81 depends on it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = AppTest.start(new Intent(app, MainActivity.class).putExtra("profile", true));
        // The two-argument tap finds the card title and taps "Изменить" inside that title's
        // parent, so it edits only this entry.
        Views.tap(activity, "Экзамен ПТЭ", "Изменить");
        Views.pick(activity, "Экзамен сдан: не указана", today.minusYears(1));
        Views.pick(activity, "Следующая проверка: не указана", today.plusDays(10));
        Views.tap(activity, "Напомнить заранее");
        Views.tap(activity, "Сохранить");
        Schedule.Config config = AppTest.saved();
        assertEquals(today.plusDays(10), config.qualifications.get("pte").next);
        // With the next check 10 days ahead, the reason counts 10 days left.
        String reason = "Экзамен ПТЭ: следующая проверка " + MainActivity.date(today.plusDays(10)) + ". До срока · дней: 10.";
        assertTrue(Qualifications.health(config, today).reasons.contains(reason));
        assertTrue(Views.text(activity).contains(reason));

        // armed() comes from RemindersTest; a trigger no later than five seconds from now means
        // the reminder was set to fire right away.
        ShadowAlarmManager.ScheduledAlarm alarm = RemindersTest.armed(ProfileReminder.ACTION);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 5000);
        alarm.operation.send();
        // Sending the PendingIntent only queues the broadcast, and idling the main looper delivers
        // it before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("Экзамен ПТЭ", shadowOf(notifications).getNotification(81).extras.getString("android.title"));
        notifications.cancelAll();
        // After cancelAll, a second deliver posts nothing, so the reminder for this entry is shown
        // once.
        ProfileReminder.deliver(app);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theMedicalCheckIsDueFromItsMonthWithoutThisYearsMark() {
        Schedule.Config config = new Schedule.Config();
        Qualifications.Entry medical = new Qualifications.Entry();
        // Month 3 with the last completion in April of the year before: on the day before March
        // there is no medical issue, and on March 1st the missing mark for that year is reported.
        medical.medicalMonth = 3;
        medical.completed = LocalDate.of(2026, 4, 1);
        config.qualifications.put("medical", medical);
        assertEquals(0, Qualifications.health(config, LocalDate.of(2027, 2, 28)).issues.stream()
                .filter(issue -> issue.id.equals("medical")).count());
        assertTrue(Qualifications.health(config, LocalDate.of(2027, 3, 1)).reasons
                .contains("Медкомиссия: нет отметки о прохождении в 2027 году. Месяц прохождения уже наступил."));
    }

    @Test
    public void theBadgeOpensTheDetailsAndTheWayToEachEntry() {
        MainActivity activity = AppTest.start(new Intent(app, MainActivity.class).putExtra("widgetHealth", true));
        String details = Views.text(activity);
        // An empty config lists every reason from health(), and each one has to appear in the
        // details page.
        for (String reason : Qualifications.health(new Schedule.Config(), today).reasons) assertTrue(details.contains(reason));
        Views.tap(activity, "Заполнить: Сосуды и паропроводы");
        // The fill link opens the editor for the entry with id "pressure", whose empty training
        // date then shows.
        assertEquals("pressure", activity.editing);
        assertTrue(Views.text(activity).contains("Обучение и экзамен: не указана"));
    }
}

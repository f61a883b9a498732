/*
 * Draws two kinds of home-screen widget from one provider: a card for the current shift and a
 * month grid. Both are built in updateAll from one loaded Schedule.Config and the current time.
 * Every entry point ends in updateAll: system updates, size changes, removal of the last widget,
 * month navigation taps and its own refresh alarm. updateAll redraws every instance of both kinds,
 * then re-arms one wake-up alarm for the next 08:00, 20:00 or midnight. Each month widget keeps
 * its shown month in the "widgets" preferences under "month" plus its id, and navigation
 * broadcasts change that value.
 */
package ru.sydevia.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.Locale;
import java.util.StringJoiner;

public class CalendarWidget extends AppWidgetProvider {
    /**
     * Action of the refresh alarm armed at the end of updateAll; onReceive answers it with a full
     * redraw.
     */
    static final String REFRESH = "ru.sydevia.calendar.WIDGET_REFRESH";
    /**
     * Russian locale used for the month title, for shift time stamps and for lowercasing shift
     * labels.
     */
    static final Locale RU = new Locale("ru","RU");

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        updateAll(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager manager,
            int id,
            Bundle options
    ) {
        updateAll(context);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Drops the stored month of each removed widget so no month key is left behind for that
        // id.
        for (int id : ids) prefs(context).edit().remove("month"+id).apply();
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance of this provider is gone; with no ids of either kind left,
        // updateAll only cancels the refresh alarm and returns.
        updateAll(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both subclasses inherit this receiver, so the navigation action is honoured only for ids
        // placed as MonthWidget; any other id, including the -1 default for a missing extra, is
        // ignored.
        if (NAV.equals(intent.getAction())) {
            int id = intent.getIntExtra("id", -1);
            boolean mine = false;
            for (int i : ids(context, MonthWidget.class)) {
                if (i == id) mine = true;
            }
            if (!mine) {
                return;
            }
            // A missing delta defaults to 0, which rewrites the same month and just redraws.
            YearMonth next = month(context, id).plusMonths(
                    intent.getIntExtra("delta", 0)
            );
            // YearMonth.toString stores the yyyy-MM form that month() parses back.
            prefs(context).edit().putString("month"+id, next.toString()).apply();
            updateAll(context);
        } else if (REFRESH.equals(intent.getAction())) {
            updateAll(context);
        } else super.onReceive(context, intent);
    }

    /**
     * Returns the month one month widget shows; with no stored value it falls back to the current
     * month, so a new widget opens on today's month.
     */
    static YearMonth month(Context context, int id) {
        String value = prefs(context).getString("month"+id, null);
        return value == null ? YearMonth.now() : YearMonth.parse(value);
    }

    /**
     * Request code 0 is shared by every call, so the data URI carrying page and date is what keeps
     * each PendingIntent distinct; without it FLAG_UPDATE_CURRENT would give every day cell the
     * extras of the last one built.
     */
    static PendingIntent open(Context context, int page, LocalDate date) {
        return PendingIntent.getActivity(
                context,
                0,
                new Intent(context, MainActivity.class)
                        .setData(Uri.parse("tec-widget://open/"+page+"/"+date))
                        .putExtra("widgetPage", page)
                        .putExtra("widgetDate", date.toString()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Same pattern for the arrow buttons: the URI carries widget id and delta so each widget's
     * previous and next buttons keep separate broadcasts.
     */
    static PendingIntent nav(Context context, int id, int delta) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, MonthWidget.class)
                        .setAction(NAV)
                        .setData(Uri.parse("tec-widget://month/"+id+"/"+delta))
                        .putExtra("id", id).putExtra("delta", delta),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Joins the labels of a date's personal shift kinds with " + "; an empty set gives an empty
     * string. Used for a day cell's spoken description.
     */
    static String kinds(Schedule.Config schedule, LocalDate date) {
        StringJoiner kinds = new StringJoiner(" + ");
        for (Schedule.Kind kind : Schedule.personal(schedule, date)) {
            kinds.add(Schedule.label(kind));
        }
        return kinds.toString();
    }

    /**
     * A day cell's text. Shows the day number, then a dot when the date has a DayRules mark. A
     * second line holds the letter, with an asterisk when the date has an override; that line is
     * empty while unconfigured. A date with both day and night gives the combined letter;
     * otherwise day, night, rest and the fallback take priority in that order.
     */
    static String cell(Schedule.Config schedule, LocalDate date, EnumSet<Schedule.Kind> kinds) {
        String letter = kinds.contains(Schedule.Kind.DAY)
                ? kinds.contains(Schedule.Kind.NIGHT) ? "Д+Н" : "Д"
                : kinds.contains(Schedule.Kind.NIGHT)
                ? "Н"
                : kinds.contains(Schedule.Kind.REST) ? "ОТ" : "В";
        return date.getDayOfMonth()+(schedule.dateMarks.containsKey(date) ? "•" : "")
                +"\n"
                +(schedule.configured()
                ? letter+(schedule.overrides.containsKey(date) ? "*" : "")
                : "");
    }

    /**
     * A day cell's colour follows the order of its letter, and all cells share one colour while
     * the schedule is unconfigured. Today replaces the kind colour.
     */
    static int color(Schedule.Config schedule, EnumSet<Schedule.Kind> kinds, boolean today) {
        return today
                ? 0xFF087F83
                : !schedule.configured()
                ? 0xFFEDF0F3
                : kinds.contains(Schedule.Kind.DAY)
                ? 0xFFFFE6A3
                : kinds.contains(Schedule.Kind.NIGHT)
                ? 0xFFDCE6FF
                : kinds.contains(Schedule.Kind.REST)
                ? 0xFFE5E8ED
                : 0xFFD8F0DF;
    }

    /**
     * Formats a shift as start and end stamps in day.month 24-hour form, joined by a dash.
     */
    static String time(Schedule.Shift shift) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM HH:mm", RU);
        return shift.start.format(format) + " — " + shift.end.format(format);
    }

    public static void updateAll(Context context) {
        int[] shifts = ids(context, MyShiftWidget.class);
        int[] months = ids(context, MonthWidget.class);
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        // Request code 91 plus the fixed REFRESH action yields the same PendingIntent on every
        // call, so cancel removes the alarm armed by the previous run.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context,
                91,
                new Intent(context, MyShiftWidget.class).setAction(REFRESH),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        alarm.cancel(alarmIntent);
        // With no widgets of either kind the alarm stays cancelled and no config is loaded.
        if (shifts.length+months.length == 0) return;
        Schedule.Config schedule;
        try (Store store = new Store(context)) {
            schedule = store.load();
        }
        ZonedDateTime now = ZonedDateTime.now();
        LocalDate today = now.toLocalDate();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        for (int id : shifts) {
            // A missing minimum-height option reads as 280 and gets the full layout; only heights
            // reported below 280 pick the compact one.
            boolean compact = manager
                    .getAppWidgetOptions(id)
                    .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 280) < 280;
            RemoteViews view = new RemoteViews(
                    context.getPackageName(),
                    compact ? R.layout.widget_shift_compact : R.layout.widget_shift
            );
            // Level 0 shows a check and any other level an exclamation mark; level 1 gets dark
            // text on the warning background, level 2 the alert background, and any other level
            // the good background with white text.
            Qualifications.Health health = Qualifications.health(schedule, today);
            view.setTextViewText(R.id.widget_health, health.level == 0 ? "✓" : "!");
            view.setTextColor(
                    R.id.widget_health,
                    health.level == 1 ? 0xFF17283A : 0xFFFFFFFF
            );
            view.setInt(
                    R.id.widget_health,
                    "setBackgroundResource",
                    health.level == 2
                            ? R.drawable.widget_health_alert
                            : health.level == 1
                            ? R.drawable.widget_health_warning
                            : R.drawable.widget_health_good
            );
            view.setContentDescription(
                    R.id.widget_health,
                    String.join(". ", health.reasons)+". Показать подробности"
            );
            view.setOnClickPendingIntent(
                    R.id.widget_health,
                    PendingIntent.getActivity(
                            context,
                            92,
                            new Intent(context, MainActivity.class)
                                    .setData(Uri.parse("tec-widget://health"))
                                    .putExtra("widgetHealth", true),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    )
            );
            // The crew on duty and the crew taking over come from Schedule and the time alone, not
            // from the loaded config.
            Schedule.Shift shift = Schedule.current(now);
            Schedule.Shift following = Schedule.following(shift);
            view.setTextViewText(R.id.widget_title, "СЕЙЧАС НА СМЕНЕ · ТЭЦ");
            view.setTextViewText(R.id.widget_today, "Вахта №"+shift.crew);
            view.setTextViewText(R.id.widget_detail,
                    (shift.kind == Schedule.Kind.DAY ? "Дневная смена" : "Ночная смена")
                            +" · 12 часов\n"+time(shift)
            );
            view.setTextViewText(R.id.widget_timer_label, "ДО ПЕРЕСМЕНКИ");
            // Chronometer bases use the elapsedRealtime clock, so the wall-clock gap to shift.end
            // is added to it and the countdown reaches zero at the changeover. Example: 90 minutes
            // left gives a base 5,400,000 ms ahead of elapsedRealtime.
            long diff = Duration.between(now, shift.end).toMillis();
            view.setChronometerCountDown(R.id.widget_timer, true);
            view.setChronometer(R.id.widget_timer, SystemClock.elapsedRealtime()+diff, null, true);
            view.setViewVisibility(R.id.widget_following, View.VISIBLE);
            view.setTextViewText(R.id.widget_following,
                    "Сдаём вахте №"+following.crew
                            +" · "+Schedule.label(following.kind).toLowerCase(RU)
                            +"\nНачало "+following.start
                            .format(DateTimeFormatter.ofPattern("dd.MM HH:mm", RU)));
            view.setTextViewText(R.id.widget_stamp,
                    "Расписание на "+now.format(DateTimeFormatter.ofPattern("dd.MM HH:mm", RU))
                            +" · открыть ›");
            view.setOnClickPendingIntent(R.id.widget_root, open(context, 0, today));
            manager.updateAppWidget(id, view);
        }

        for (int id : months) {
            YearMonth month = month(context, id);
            RemoteViews view = new RemoteViews(
                    context.getPackageName(),
                    R.layout.widget_month
            );
            view.setTextViewText(R.id.widget_title, month.atDay(1)
                    .format(DateTimeFormatter.ofPattern("LLLL yyyy", RU)));
            // While the schedule is unconfigured, taps on the title, hint and day cells open page
            // 3 instead of page 1.
            view.setOnClickPendingIntent(
                    R.id.widget_title,
                    open(context, schedule.configured() ? 1 : 3, month.atDay(1))
            );
            view.setOnClickPendingIntent(R.id.widget_prev, nav(context, id, -1));
            view.setOnClickPendingIntent(R.id.widget_next, nav(context, id, 1));
            view.setTextViewText(
                    R.id.widget_hint,
                    schedule.configured() ? "Мой календарь · сегодня выделено"
                            : "Нажмите здесь, чтобы настроить график"
            );
            view.setOnClickPendingIntent(
                    R.id.widget_hint,
                    open(context, schedule.configured() ? 1 : 3, today)
            );
            // Offset of the 1st in a Monday-first week: getValue runs from 1 for Monday to 7 for
            // Sunday, so a month starting on Wednesday gives 2.
            int first = month.atDay(1).getDayOfWeek().getValue()-1;
            // 42 cells cover six weeks, enough for any month at any offset. Cell i shows day
            // i-first+1, so with first 2 cells 0 and 1 are hidden and cell 2 holds the 1st.
            // Out-of-month cells are INVISIBLE rather than GONE so the grid keeps its alignment.
            for (int i = 0; i < 42; i++) {
                // Cells are looked up by the name widget_day_ plus index, so the layout must
                // define all 42 ids.
                int cell = context.getResources().getIdentifier(
                        "widget_day_"+i,
                        "id",
                        context.getPackageName()
                );
                int day = i-first+1;
                boolean inside = day > 0 && day <= month.lengthOfMonth();
                view.setViewVisibility(cell, inside ? View.VISIBLE : View.INVISIBLE);
                if (!inside) continue;
                LocalDate date = month.atDay(day);
                EnumSet<Schedule.Kind> kinds = Schedule.personal(schedule, date);
                view.setTextViewText(cell, cell(schedule, date, kinds));
                view.setInt(cell, "setBackgroundColor", color(schedule, kinds, date.equals(today)));
                // Today gets white text.
                view.setTextColor(
                        cell,
                        date.equals(today) ? 0xFFFFFFFF : 0xFF17283A
                );
                // Spoken as the ISO date, then the shift kinds or a not-configured note, then the
                // DayRules description of the date's mark, which may be null.
                view.setContentDescription(
                        cell,
                        date+", "
                                +(schedule.configured()
                                ? kinds(schedule, date)
                                : "График не настроен")
                                +", "
                                +DayRules.description(date, schedule.dateMarks.get(date))
                );
                view.setOnClickPendingIntent(
                        cell,
                        open(context, schedule.configured() ? 1 : 3, date)
                );
            }
            manager.updateAppWidget(id, view);
        }

        // The next redraw is the earliest of today's 08:00 and 20:00 still ahead, otherwise the
        // next midnight. At 14:30 only 20:00 qualifies. At 07:00, 08:00 wins and 20:00 is not
        // before it. At 21:00 neither qualifies and midnight stays.
        ZonedDateTime next = today.plusDays(1).atStartOfDay(now.getZone());
        for (int hour : new int[]{8, 20}) {
            ZonedDateTime candidate = today.atTime(hour, 0).atZone(now.getZone());
            if (candidate.isAfter(now) && candidate.isBefore(next)) next = candidate;
        }
        try {
            // Exact alarms are used when ReminderScheduler.exact says so; if the system still
            // throws SecurityException, an inexact alarm is set for the same instant.
            if (ReminderScheduler.exact(context)) {
                alarm.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        next.toInstant().toEpochMilli(),
                        alarmIntent
                );
            } else {
                alarm.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        next.toInstant().toEpochMilli(),
                        alarmIntent
                );
            }
        } catch (SecurityException ignored) {
            alarm.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    next.toInstant().toEpochMilli(),
                    alarmIntent
            );
        }
    }

    /**
     * Private preferences file holding each month widget's shown month.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }

    /**
     * Lists all placed instance ids of one provider subclass; this is how the two widget kinds are
     * told apart.
     */
    static int[] ids(Context context, Class<?> type) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, type)
        );
    }

    /**
     * Action of the month arrow broadcasts built by nav and handled in onReceive.
     */
    static final String NAV = "ru.sydevia.calendar.WIDGET_MONTH";
}

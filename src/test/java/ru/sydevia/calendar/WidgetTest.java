/*
 * Robolectric checks of the two home-screen widgets drawn from the saved schedule. The month
 * widget is checked after its next arrow, cell by cell against Schedule.crew, and for the
 * preference it drops on deletion. The shift widget is checked for the crew on duty, the next crew
 * and the health badge, and for smaller text when its reported height is low. text() reads a
 * TextView from the current remote view of a widget.
 */
package ru.sydevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    String text(int widget, int view) {
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }

    @Test
    public void monthWidgetShowsSavedScheduleAndArrowsChangeMonth() {
        Schedule.Config config = new Schedule.Config();
        config.crews.add("2:DAY");
        AppTest.save(config);
        int id = widgets.createWidgets(MonthWidget.class, R.layout.widget_month, 1)[0];
        YearMonth month = YearMonth.now();
        // The arrow's click runs through the widget's PendingIntent, and idling lets the redraw
        // happen before the title is read.
        widgets.getViewFor(id).findViewById(R.id.widget_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        month = month.plusMonths(1);
        assertEquals(month.atDay(1).format(DateTimeFormatter.ofPattern("LLLL yyyy", CalendarWidget.RU)),
                text(id, R.id.widget_title));
        // Monday-based offset of the 1st: a month that starts on Wednesday gives 3 - 1 = 2, so day
        // 1 sits in widget_day_2.
        int first = month.atDay(1).getDayOfWeek().getValue() - 1;
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            LocalDate date = month.atDay(day);
            // Cell ids are looked up by name, widget_day_N with N = first + day - 1, e.g. day 5
            // with offset 2 is widget_day_6.
            String cell = text(id, app.getResources().getIdentifier("widget_day_" + (first + day - 1), "id", app.getPackageName()));
            // Each cell shows the day number, a line break, then "Д" when crew 2 works the day
            // shift and "В" otherwise.
            assertEquals(day + "\n" + (Schedule.crew(date, Schedule.Kind.DAY) == 2 ? "Д" : "В"), cell);
        }
        // widget_day_41 is the last of 42 cells; 31 days from an offset of at most 6 reach only
        // index 36, so it stays hidden.
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_day_41).getVisibility());
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, MonthWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the widget has to remove its "month"+id entry from the widget preferences.
        assertFalse(CalendarWidget.prefs(app).contains("month" + id));
    }

    @Test
    public void shiftWidgetShowsCrewOnDutyAndCompactBelow280() {
        int id = widgets.createWidgets(MyShiftWidget.class, R.layout.widget_shift, 1)[0];
        Schedule.Shift shift = Schedule.current(ZonedDateTime.now());
        assertEquals("Вахта №" + shift.crew, text(id, R.id.widget_today));
        assertTrue(text(id, R.id.widget_following).startsWith("Сдаём вахте №" + Schedule.following(shift).crew));
        // With no saved qualifications, the badge shows "!".
        assertEquals("!", text(id, R.id.widget_health));
        assertTrue(widgets.getViewFor(id).findViewById(R.id.widget_timer) instanceof Chronometer);
        float full = ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_today)).getTextSize();
        Bundle options = new Bundle();
        // A minimum height of 200 is below the 280 in the test's name, so the REFRESH redraw must
        // use a smaller text size than the one recorded above.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        app.sendBroadcast(new Intent(CalendarWidget.REFRESH).setClass(app, MyShiftWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) widgets.getViewFor(id).findViewById(R.id.widget_today)).getTextSize() < full);
    }
}

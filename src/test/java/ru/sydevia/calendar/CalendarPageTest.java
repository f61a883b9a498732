/*
 * Robolectric checks of the calendar page as a widget opens it. page() saves a config with crew
 * "1:DAY" through AppTest and starts MainActivity on page 1 at the first of next month. holiday()
 * then fills the mark editor, and each test reads back the saved Config and the page text. Views
 * drives every tap by visible label, so the Russian strings must match the layout exactly.
 */
package ru.sydevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarPageTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Moving to the 1st and then one month on always lands in the month after the current one, so
     * the dates touched are on the page that is shown.
     */
    final LocalDate day = LocalDate.now().withDayOfMonth(1).plusMonths(1);

    MainActivity page() {
        Schedule.Config config = new Schedule.Config();
        config.crews.add("1:DAY");
        AppTest.save(config);
        return AppTest.start(new Intent(app, MainActivity.class).putExtra("widgetPage", 1)
                .putExtra("widgetDate", day.toString()));
    }

    void holiday(MainActivity activity, String name) {
        Views.tap(activity, "Праздник");
        ((EditText) Views.find(activity.getWindow().getDecorView(), "")).setText(name);
        Views.tap(activity, "Сохранить отметку");
    }

    @Test
    public void aDaySetToNightAndMarkedAsHolidayIsSaved() {
        MainActivity activity = page();
        // Night is applied to the opened day; tapping the ISO date of the 2nd then selects that
        // cell, which can only match by description since its text is "2•…".
        Views.tap(activity, "Ночь");
        Views.tap(activity, day.plusDays(1).toString());
        holiday(activity, "День энергетика");
        Schedule.Config config = AppTest.saved();
        assertEquals(Schedule.Kind.NIGHT, config.overrides.get(day));
        assertEquals("День энергетика", config.dateMarks.get(day.plusDays(1)).name);
        String page = Views.text(activity);
        // The 1st's cell shows its number, then the night letter with *, and the 2nd's number
        // carries • for the mark.
        assertTrue(page, page.contains("1\nН*") && page.contains("2•\n"));
        assertTrue(page, page.contains(DayRules.description(day.plusDays(1), config.dateMarks.get(day.plusDays(1)))));
    }

    @Test
    public void aBlankHolidayNameShowsTheMarksMessage() {
        MainActivity activity = page();
        holiday(activity, "  ");
        // A name of only spaces counts as blank, so a toast is shown and no mark is stored for the
        // opened day.
        assertEquals("Holiday name required", ShadowToast.getTextOfLatestToast());
        assertFalse(AppTest.saved().dateMarks.containsKey(day));
    }
}

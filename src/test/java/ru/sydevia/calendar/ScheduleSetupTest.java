/*
 * Robolectric checks of the schedule settings page. The first test saves crew 2's day and night
 * shifts, then switches to a custom cycle from a date 20 days ahead, and checks Schedule.personal
 * on both sides of that date. The second empties the cycle and expects it to be rejected, leaving
 * crew mode saved.
 */
package ru.sydevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.time.LocalDate;
import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScheduleSetupTest {
    final Application app = RuntimeEnvironment.getApplication();

    MainActivity settings() {
        MainActivity activity = AppTest.start(new Intent(app, MainActivity.class));
        Views.tap(activity, "Настроить график");
        return activity;
    }

    @Test
    public void crewsFromTheBeginningThenACycleFromADate() {
        MainActivity activity = settings();
        Views.tap(activity, "Вахта №2 · дневные смены");
        Views.tap(activity, "Вахта №2 · ночные смены");
        Views.tap(activity, "Сохранить график");
        assertEquals(Set.of("2:DAY", "2:NIGHT"), AppTest.saved().crews);
        // Saving crew shifts first leaves no history, and the later switch to the cycle gives two
        // entries.
        assertTrue(AppTest.saved().history.isEmpty());
        assertTrue(Views.text(activity).contains("Вахта №2 · дневные смены"));

        LocalDate from = LocalDate.now().plusDays(20);
        Views.tap(activity, "Свой цикл");
        Views.pick(activity, "С даты…", from);
        Views.tap(activity, "Сохранить график");
        Schedule.Config config = AppTest.saved();
        assertEquals("cycle", config.mode);
        assertEquals(2, config.history.size());
        // The window runs from 4 days before the start through 3 days after, because isBefore
        // excludes the end.
        for (LocalDate day = from.minusDays(4); day.isBefore(from.plusDays(4)); day = day.plusDays(1)) {
            EnumSet<Schedule.Kind> expected = EnumSet.noneOf(Schedule.Kind.class);
            if (day.isBefore(from)) {
                for (Schedule.Kind kind : new Schedule.Kind[]{Schedule.Kind.DAY, Schedule.Kind.NIGHT}) {
                    if (Schedule.crew(day, kind) == 2) expected.add(kind);
                }
            } else {
                // floorMod keeps the index in 0..3 even before config.start: one day before gives
                // -1, which wraps to 3.
                expected.add(config.cycle.get(Math.floorMod((int) (day.toEpochDay() - config.start.toEpochDay()), 4)));
            }
            // Days with no expected shift are skipped, so only days that have shifts are compared.
            if (!expected.isEmpty()) assertEquals(day.toString(), expected, Schedule.personal(config, day));
        }
    }

    @Test
    public void anEmptyCycleShowsItsMessageAndSavesNothing() {
        MainActivity activity = settings();
        Views.tap(activity, "Свой цикл");
        // The four day labels are removed from "Убрать день 4" down to 1, leaving the cycle empty.
        for (int day = 4; day > 0; day--) Views.tap(activity, "Убрать день " + day);
        Views.tap(activity, "Сохранить график");
        assertEquals("Добавьте день в цикл", ShadowToast.getTextOfLatestToast());
        // The rejected save leaves the earlier crew mode in place.
        assertEquals("crew", AppTest.saved().mode);
    }
}

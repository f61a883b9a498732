package ru.sydevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void save(Schedule.Config config) {
        try (Store store = new Store(RuntimeEnvironment.getApplication())) {
            store.save(config);
        }
    }

    static Schedule.Config saved() {
        try (Store store = new Store(RuntimeEnvironment.getApplication())) {
            return store.load();
        }
    }

    @Test
    public void launcherOpensHomeAndEachTabItsPage() {
        MainActivity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Schedule.Shift now = Schedule.current(ZonedDateTime.now());
        String home = Views.text(activity);
        assertEquals(0, activity.page);
        assertTrue(home, home.contains("Вахта №" + now.crew + "\n"));
        assertTrue(home, home.contains("Заступает вахта №" + Schedule.following(now).crew));
        Views.tap(activity, "Настроить график");
        assertEquals(3, activity.page);
        for (int page = 0; page < 5; page++) {
            Views.tap(activity, MainActivity.PAGES[page]);
            assertEquals(page, activity.page);
        }
        assertTrue(Views.text(activity).contains("Все четыре вахты"));
    }

    @Test
    public void homeNamesMyNextShift() {
        Schedule.Config config = new Schedule.Config();
        config.crews.add("3:NIGHT");
        save(config);
        Schedule.Shift next = Schedule.nextPersonal(config, ZonedDateTime.now());
        String home = Views.text(start(new Intent(app, MainActivity.class)));
        assertTrue(home, home.contains("Ночь · вахта №3\n" + CalendarWidget.time(next)));
    }

    @Test
    public void widgetTapOpensItsPageAndDate() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidgets(MonthWidget.class, R.layout.widget_month, 1)[0];
        View cell = Views.find(widgets.getViewFor(id), YearMonth.now().atDay(1) + ", График не настроен, "
                + DayRules.description(YearMonth.now().atDay(1), null));
        cell.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        MainActivity activity = start(opened);
        assertEquals(3, activity.page);
        activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("widgetPage", 1)
                .putExtra("widgetDate", "2027-02-14"));
        assertEquals(1, activity.page);
        assertEquals(LocalDate.of(2027, 2, 14), activity.selected);
    }

    @Test
    public void statisticsRedrawsAfterMonthArrow() {
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("widgetPage", 4));
        Views.tap(activity, "‹");
        YearMonth before = YearMonth.now().minusMonths(1);
        assertEquals(before, activity.statsMonth);
        assertTrue(Views.text(activity).contains(before.atDay(1)
                .format(DateTimeFormatter.ofPattern("LLLL yyyy", CalendarWidget.RU))));
    }
}

/*
 * The app's start under Robolectric, not a test (surefire leaves it out; the README runs it with
 * -Dtest=Launch): opens MainActivity through the launcher's MAIN/LAUNCHER intent, places one widget
 * of each kind, and saves target/screen.png, target/widget_month.png and target/widget_shift.png.
 */
package ru.sydevia.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * NATIVE graphics makes draw() produce real pixels, and the qualifiers fix a 400×860 dp screen at
 * xhdpi (2×), which is why the window is drawn at 800×1720 px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Launch {
    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // setup().visible() runs create, start and resume and attaches the window, so the decor
        // view is laid out before it is drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().visible().get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidgets returns one id per widget created, and [0] takes the single one.
        int month = widgets.createWidgets(MonthWidget.class, R.layout.widget_month, 1)[0];
        int shift = widgets.createWidgets(MyShiftWidget.class, R.layout.widget_shift, 1)[0];
        save(activity.getWindow().getDecorView(), 800, 1720, "screen");
        // 720×800 px is 360×400 dp at xhdpi, and 720×560 px is 360×280 dp.
        save(widgets.getViewFor(month), 720, 800, "widget_month");
        save(widgets.getViewFor(shift), 720, 560, "widget_shift");
    }

    static void save(View view, int width, int height, String name) throws IOException {
        // EXACTLY specs force the given pixel size whatever the view asks for; without measure and
        // layout, a widget view that is not in a window would have zero size and draw nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws IOException
        // if target/ does not exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + name + ".png");
    }
}

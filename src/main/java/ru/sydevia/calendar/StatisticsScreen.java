/*
 * Builds the statistics screen inside the given content layout. A month header with previous and
 * next buttons and a date picker comes first, then a spinner that picks whose schedule is counted.
 * Below those come one detail card per crew or a single detail card, and finally a text card on
 * how the figures are computed. Month and source changes are not drawn here: they are handed back
 * through Selection together with the other current value. All figures use one truncated "now", so
 * the timestamp shown and every count agree.
 */
package ru.sydevia.calendar;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class StatisticsScreen {
    /**
     * Receives the month and source index the user picked. Source uses the 0–6 numbering of the
     * labels array below.
     */
    interface Selection { void change(YearMonth month, int index); }
    private static final int MUTED = 0xFF657587, TEAL = 0xFF087F83, INK = 0xFF17283A;
    private static final Locale RU = new Locale("ru", "RU");

    static void render(MainActivity host, LinearLayout content, Schedule.Config cfg, YearMonth displayed,
                       int source, Selection selection) {
        // Truncated to the minute once and passed down to details and payday, so every card is
        // computed against the same instant as the timestamp printed in the subtitle.
        ZonedDateTime now = ZonedDateTime.now().withSecond(0).withNano(0);
        LinearLayout period = host.card(content, Color.WHITE);
        LinearLayout header = host.row();
        // Month arrows shift by one calendar month and keep the current source index.
        header.addView(host.button("‹", () -> selection.change(displayed.minusMonths(1), source), false),
                new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
        TextView title = host.text(displayed.atDay(1).format(DateTimeFormatter.ofPattern("LLLL yyyy", RU)), 18, INK, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(host.button("›", () -> selection.change(displayed.plusMonths(1), source), false),
                new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
        host.add(period, header);
        // The picker returns a full date, but YearMonth.from keeps only its month; the chosen day
        // is discarded.
        host.action(period, "Выбрать месяц", () -> host.pickDate(displayed.atDay(1), date -> selection.change(YearMonth.from(date), source)), false);
        host.gap(period, 12);
        host.add(period, host.text("Чей график", 13, MUTED, true));
        // 0 = all crews, 1/2 = personal schedule with/without edits, 3..6 = crews 1..4
        String[] labels = {"Все четыре вахты", "Мой календарь · с правками", "Мой график · без правок",
                "Вахта №1", "Вахта №2", "Вахта №3", "Вахта №4"};
        Spinner people = new Spinner(host);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(host, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The initial selection is set from source, so the spinner opens on the current choice.
        people.setAdapter(adapter); people.setSelection(source); people.setMinimumHeight(host.dp(48));
        people.setContentDescription("Источник статистики");
        host.add(period, people);
        people.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A Spinner can report its current item, for example on first layout. The i != source
            // guard stops that report from calling selection.change for a source already shown.
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) { if (i != source) selection.change(displayed, i); }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        // Personal sources 1 and 2 need a configured schedule. Without one, only a card with a
        // settings button is added and the method returns early, so the subtitle, the statistics
        // cards and the explanation card are all skipped.
        if ((source == 1 || source == 2) && !cfg.configured()) {
            LinearLayout missing = host.card(content, Color.WHITE); host.subtitle(missing, "Для личной статистики сначала настройте график.");
            host.action(missing, "Настроить график", host::openSettings, true); return;
        }
        host.subtitle(content, "Отработанное — расчёт по календарю на " + now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", RU)) + ". Часы показаны как ч:мин.");
        // Source 0 draws four crew cards. Otherwise one card is drawn: sources up to 2 are
        // personal, with edits only when source is 1, and higher sources map to crew source − 2,
        // e.g. 3 → crew 1 and 6 → crew 4.
        if (source == 0) for (int worker = 1; worker <= 4; worker++) details(host, content, "Вахта №" + worker, Statistics.crew(worker, cfg), displayed, now);
        else details(host, content, labels[source], source <= 2 ? Statistics.personal(cfg, source == 1) : Statistics.crew(source - 2, cfg), displayed, now);
        LinearLayout explanation = host.card(content, Color.WHITE);
        host.heading(explanation, "Как считаем");
        host.subtitle(explanation,
            "• Дневные часы: 08:00–24:00. Ночные: 00:00–08:00. Ночная смена даёт 4 дневных и 8 ночных часов.\n\n" +
            "• Выходные — суббота и воскресенье с учётом ручных переносов. Праздники задаются в календаре. Часы считаются по фактической дате. Праздничные часы и часы праздника в выходной уже входят в общее время; последний показатель также входит в праздничные и выходные часы.\n\n" +
            "• Часы относятся к месяцу, в котором прошли. Ночь на границе месяцев делится между ними.\n\n" +
            "• Смены и рабочие дни относятся к дате начала. Две смены в одну дату — один рабочий день. «Смены с выходными» — смены, хотя бы часть которых приходится на выходные. Завершённая смена считается отработанной целиком; текущая входит в оставшиеся.\n\n" +
            "• Личный календарь учитывает историю графика и ручные правки. Режим без правок сохраняет историю шаблонов, но исключает ручные изменения смен. Праздники и переносы дней учитываются во всех режимах.");
    }
    /**
     * Width is shared by layout weight, not fixed sizes. The first column gets no left padding,
     * while the other columns are centred with 2dp on the left.
     */
    private static void cell(MainActivity host, LinearLayout row, String text, float weight, int color, boolean bold, boolean first) {
        TextView item = host.text(text, 11, color, bold); item.setGravity(first ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
        item.setPadding(first ? 0 : host.dp(2), host.dp(9), 0, host.dp(9));
        row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
    }
    /**
     * Adds one four-column row: the label takes 1.6 parts and each value 1 part, so the label gets
     * 1.6/4.6 of the width. The worked column is always bold teal. Only the header row gets a
     * tinted background, and every other row is followed by a 1dp divider line.
     */
    private static void row(MainActivity host, LinearLayout parent, String label, String total, String worked, String left, boolean head) {
        LinearLayout row = host.row();
        if (head) row.setBackground(host.bg(0xFFEDF5F5, 9));
        cell(host, row, label, 1.6f, head ? MUTED : INK, head, true);
        cell(host, row, total, 1, INK, head, false);
        cell(host, row, worked, 1, TEAL, true, false);
        cell(host, row, left, 1, MUTED, head, false);
        host.add(parent, row);
        if (!head) { View line = new View(host); line.setBackgroundColor(0xFFEEF1F4); parent.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(1))); }
    }
    private static void details(MainActivity host, LinearLayout content, String who, Statistics.Source source, YearMonth month, ZonedDateTime now) {
        // All figures for the card come from this single Month result for the given source, month
        // and moment.
        Statistics.Month s = Statistics.month(source, month, now);
        LinearLayout main = host.card(content, Color.WHITE); host.heading(main, who);
        row(host, main, "За месяц", "Всего", "Отрабо-\nтано", "Оста-\nлось", true);
        // index 0 (working days) is not listed
        String[] countNames = {"Рабочие дни", "Все смены", "Дневные смены", "Ночные смены", "Смены с выходными"};
        // The loop starts at 1, so countNames[0] is never shown. Remaining counts come from
        // remainingCount rather than being subtracted here.
        for (int kind = 1; kind < 5; kind++) row(host, main, countNames[kind], "" + s.totalCount[kind], "" + s.workedCount[kind], "" + s.remainingCount(kind), false);
        String[] hourNames = {"Все часы", "Дневные часы", "Ночные часы", "Выходные часы", "Праздничные часы", "Праздник в выходной"};
        // The six hour rows follow bucket order 0–5, and each seconds value is turned into text by
        // Statistics.hours.
        for (int bucket = 0; bucket < 6; bucket++) row(host, main, hourNames[bucket], Statistics.hours(s.totalSeconds[bucket]), Statistics.hours(s.workedSeconds[bucket]), Statistics.hours(s.remainingSeconds(bucket)), false);
        if (s.activeShifts > 0) { host.gap(main, 10); host.add(main, host.text("Сейчас идёт смена. В часах учтена её прошедшая часть.", 12, MUTED, false)); }
        host.gap(main, 12); ProgressBar progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000);
        // Shows worked time as a share of all hours, in thousandths. For example, 36000 worked of
        // 144000 total seconds gives 250, a quarter-filled bar. A zero total shows an empty bar
        // instead of dividing by zero.
        progress.setProgress(s.totalSeconds[Statistics.ALL_HOURS] == 0 ? 0 : (int) (s.workedSeconds[Statistics.ALL_HOURS] * 1000 / s.totalSeconds[Statistics.ALL_HOURS]));
        progress.setProgressTintList(ColorStateList.valueOf(TEAL)); progress.setContentDescription("Доля отработанных часов"); host.add(main, progress);
        LinearLayout paydays = host.card(content, Color.WHITE); host.heading(paydays, "До ближайших выплат");
        host.subtitle(paydays, who + ". От сегодняшнего дня; выбранный месяц на этот счётчик не влияет.");
        // Payday counters use days 25 and 10 and are computed from now, independent of the
        // displayed month.
        payday(host, paydays, "Аванс", Statistics.payday(source, 25, now), now.toLocalDate()); host.gap(paydays, 12);
        payday(host, paydays, "Зарплата", Statistics.payday(source, 10, now), now.toLocalDate()); host.gap(paydays, 12);
        host.subtitle(paydays, "Учитываются смены с началом до даты выплаты, включая текущую. Даты выплат — 25-е и 10-е, без переносов.");
    }
    private static void payday(MainActivity host, LinearLayout parent, String title, Statistics.Payday result, LocalDate today) {
        host.add(parent, host.text(title + " · " + result.date.format(DateTimeFormatter.ofPattern("d MMMM", RU)), 14, INK, true));
        // When the payday falls on today, zero is printed instead of asking remainingShifts().
        host.add(parent, host.text(result.date.equals(today) ? "Сегодня · осталось 0 смен" : "Осталось смен: " + result.remainingShifts(), 20, TEAL, true));
        // The split into in-progress and not-yet-started shifts is shown only while at least one
        // shift is running.
        if (result.currentShifts > 0) host.add(parent, host.text("Включая текущую: " + result.currentShifts + ". Ещё не начались: " + result.upcomingShifts + ".", 12, MUTED, false));
    }
}

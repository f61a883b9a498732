/*
 * Checks four required qualifications stored in a config against today's date and gathers every
 * problem into a Health with a severity level. It also supplies helpers for deadline reminders.
 * health walks IDS and TITLES in parallel by index. The medical entry, at index 0, is judged by
 * its yearly month; the others are judged by their completed and next dates. token and alarm work
 * as a pair: alarm stays silent once an entry's delivered value equals its current token. Changing
 * either the next date or the lead days therefore re-arms the reminder.
 */
package ru.sydevia.calendar;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/** Проверка обязательных допусков. */
public final class Qualifications {
    /**
     * IDS and TITLES must stay in the same order and length, because health pairs them by index.
     * It treats index 0 as the medical check and gives index 3 its own wording for a missing date,
     * and alarm skips the id "medical".
     */
    public static final String[] IDS = {"medical", "pte", "safety", "pressure"};
    public static final String[] TITLES = {"Медкомиссия", "Экзамен ПТЭ", "Экзамен по ТБ и охране труда", "Сосуды и паропроводы"};

    /**
     * Missing data and overdue dates raise the level to 2, while a check due within a month raises
     * it to 1. The action codes 1, 2 and 0 are only passed through to each Issue.
     */
    public static Health health(Schedule.Config config, LocalDate today) {
        Health result = new Health();
        for (int qualification = 0; qualification < IDS.length; qualification++) {
            Entry entry = config.qualifications.get(IDS[qualification]);
            String title = TITLES[qualification];
            if (qualification == 0) {
                // A medicalMonth of 0 means no month is set. This check and the next one are
                // independent, so one entry can produce two issues.
                if (entry == null || entry.medicalMonth == 0)
                    result.add(IDS[qualification], title + ": не указан месяц ежегодного прохождения.", 1, 2);
                if (entry == null || entry.completed == null)
                    result.add(IDS[qualification], title + ": не заполнена отметка о прохождении.", 1, 2);
                else {
                    // With medicalMonth 5, today in month 6 and a completion stamped in an earlier
                    // year, the entry is flagged. In month 4 nothing is reported, however old the
                    // stamp is.
                    if (entry.medicalMonth > 0 && today.getMonthValue() >= entry.medicalMonth && entry.completed.getYear() < today.getYear())
                        result.add(IDS[qualification], title + ": нет отметки о прохождении в " + today.getYear()
                                + " году. Месяц прохождения уже наступил.", 1, 2);
                }
                // Skipping the rest means the medical entry never yields overdue or upcoming-date
                // issues.
                continue;
            }
            List<String> missing = new ArrayList<>();
            if (entry == null || entry.completed == null) missing.add(qualification == 3 ? "дата прохождения обучения и экзамена" : "дата пройденного экзамена");
            if (entry == null || entry.next == null) missing.add("дата следующей проверки");
            // Both missing fields are joined into one issue rather than reported separately.
            if (!missing.isEmpty()) result.add(IDS[qualification], title + ": не заполнены — " + String.join(", ", missing) + ".", 1, 2);
            if (entry != null && entry.next != null) {
                String date = entry.next.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                // A next date ten days in the past reports "дней: 10" at level 2. A date equal to
                // today is not before today, so it falls to the upcoming branch, where status
                // reads "Срок сегодня".
                if (entry.next.isBefore(today))
                    result.add(IDS[qualification], title + ": срок " + date + " прошёл (дней: "
                            + ChronoUnit.DAYS.between(entry.next, today) + "). Новая дата следующей проверки не установлена.", 2, 2);
                else if (entry.next.isBefore(today.plusMonths(1)))
                    result.add(IDS[qualification], title + ": следующая проверка "
                            + date + ". " + status(entry, today) + ".", 0, 1);
            }
        }
        // This message goes only into reasons, not issues, and leaves level at 0, so a non-empty
        // reasons list does not mean something is wrong.
        if (result.reasons.isEmpty()) result.reasons.add("Все данные заполнены. Сроки проверок в порядке.");
        return result;
    }

    public static boolean urgent(Entry entry, LocalDate today) {
        // The bound is inclusive and past dates also count. A date exactly one month ahead is
        // urgent here, but health's isBefore check does not report it.
        return entry.next != null && !entry.next.isAfter(today.plusMonths(1));
    }

    public static String token(String id, Entry entry) {
        return id + ":" + entry.next + ":" + entry.days;
    }

    /**
     * When the computed moment has already passed but next is not yet past, the alarm fires five
     * seconds from now, so a late reminder still goes out. Example: with days 30, it runs at 09:00
     * local time thirty days before next.
     */
    public static Instant alarm(String id, Entry entry, ZonedDateTime now) {
        if (id.equals("medical") || !entry.remind || entry.next == null || entry.next.isBefore(now.toLocalDate())
                || token(id, entry).equals(entry.delivered)) return null;
        Instant run = entry.next.minusDays(entry.days).atTime(9, 0).atZone(now.getZone()).toInstant();
        return run.isAfter(now.toInstant()) ? run : now.toInstant().plusSeconds(5);
    }

    public static String status(Entry entry, LocalDate today) {
        if (entry.next == null) return "Следующая дата не задана";
        long days = ChronoUnit.DAYS.between(today, entry.next);
        // Overdue days are negated so the text always shows a positive count.
        if (days < 0) return "Срок прошёл · дней: " + -days;
        if (days == 0) return "Срок сегодня";
        return "До срока · дней: " + days;
    }

    public static final class Entry {
        public LocalDate completed, training, next;
        public boolean remind;
        public int days = 30;
        public int medicalMonth;
        public String delivered = "";

        /**
         * LocalDate and String are immutable, so the copy shares no mutable state with the
         * original.
         */
        public Entry copy() {
            Entry entry = new Entry();
            entry.completed = completed;
            entry.training = training;
            entry.next = next;
            entry.remind = remind;
            entry.days = days;
            entry.medicalMonth = medicalMonth;
            entry.delivered = delivered;
            return entry;
        }
    }

    public static final class Health {
        public int level;
        public final List<String> reasons = new ArrayList<>();
        public final List<Issue> issues = new ArrayList<>();

        /**
         * The level only ever rises, to the highest value passed in. Reasons mirror the issue
         * messages in the order they were added.
         */
        void add(String id, String reason, int action, int level) {
            issues.add(new Issue(id, reason, action));
            reasons.add(reason);
            this.level = Math.max(this.level, level);
        }
    }

    public static final class Issue {
        public final String id, message;
        public final int action;

        Issue(String id, String message, int action) {
            this.id = id;
            this.message = message;
            this.action = action;
        }
    }
}

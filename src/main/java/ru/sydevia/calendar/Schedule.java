/*
 * Computes a personal shift calendar for a four-crew rotation of twelve-hour day and night shifts.
 * A Config holds the current cycle, a history of cycle versions keyed by the date they take
 * effect, and per-date overrides. Each date is resolved in a fixed order: an override first, then
 * the history version in force, then either crew membership or a free day cycle. personal, shifts,
 * candidates, nextPersonal and nextReminders all build on that resolution to list a date's shifts,
 * find the next unfinished one and pick the earliest pending reminders. Within this class only
 * apply changes the history, and it keeps the current cycle equal to the newest applied version.
 */
package ru.sydevia.calendar;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Schedule {

    /**
     * DAY and NIGHT are working shifts that produce Shift objects; REST and OFF only mark free
     * days.
     */
    public enum Kind { DAY, NIGHT, REST, OFF }

    /**
     * Снимок графика. История хранит такие снимки, привязанные к дате
     * вступления в силу.
     */
    public static class Template implements Serializable {
        private static final long serialVersionUID = 1L;

        /** "crew" — смены по бригадам, "cycle" — произвольный цикл дней. */
        public String mode = "crew";
        /**
         * base builds the lookup key as the crew number plus ":" plus the enum name, so entries
         * must use exact enum names to match.
         */
        public final Set<String> crews = new HashSet<>();   // "n:DAY"/"n:NIGHT", n = 1..4
        public LocalDate start = ANCHOR;                    // день такта цикла
        /**
         * Default four-day rotation; base reads it only in "cycle" mode, counting from start.
         */
        public final List<Kind> cycle =
                new ArrayList<>(Arrays.asList(Kind.DAY, Kind.NIGHT, Kind.REST, Kind.OFF));

        public Template() { }
        public Template(Template t) { copyFrom(t); }

        /**
         * Copies the collections' contents rather than sharing them, so later edits to t do not
         * reach this object; the self check stops crews and cycle being cleared before they are
         * read back from themselves.
         */
        public void copyFrom(Template t) {
            if (t == this) return;
            mode = t.mode;
            start = t.start;
            crews.clear(); crews.addAll(t.crews);
            cycle.clear(); cycle.addAll(t.cycle);
        }

        /** Задан ли цикл (есть бригады или выбран режим цикла). */
        public boolean configured() {
            return "cycle".equals(mode) || !crews.isEmpty();
        }

        /** Смысловое равенство с другим шаблоном. */
        public boolean sameAs(Template t) {
            // cycle is compared position by position as a list, while crews compare as a set
            // regardless of order.
            return mode.equals(t.mode) && crews.equals(t.crews)
                    && start.equals(t.start) && cycle.equals(t.cycle);
        }
    }

    /** Полное состояние графика: текущий цикл + переопределения дат + история. */
    public static final class Config extends Template {
        private static final long serialVersionUID = 1L;
        /** Переопределения: дата → DAY/NIGHT/REST/OFF. */
        public final Map<LocalDate, Kind> overrides = new HashMap<>();
        /** История версий цикла: дата вступления в силу → цикл (включая текущий). */
        public final NavigableMap<LocalDate, Template> history = new TreeMap<>();
        public boolean notifications = false;
        /**
         * Lead times in minutes before a shift starts; the TreeSet keeps them unique and
         * ascending, and the default is one two-hour reminder.
         */
        public final Set<Integer> minutes = new TreeSet<>(Arrays.asList(120));
        public String filter = "all";

        /** Цикл задан — в текущей версии или в любой версии истории. */
        public boolean configured() {
            // An earlier history version can be configured even when the current one is not, and
            // that still counts.
            if (super.configured()) return true;
            for (Template t : history.values()) if (t.configured()) return true;
            return false;
        }

        /** Документы допусков: id → запись. */
        public final Map<String, Qualifications.Entry> qualifications = new HashMap<>();

        /** Отметки дат (см. {@link DayRules}). */
        public final Map<LocalDate, DayRules.Mark> dateMarks = new HashMap<>();
    }

    public static final class Shift {
        public final LocalDate date;
        public final Kind kind;
        public final int crew;
        public final ZonedDateTime start;
        public final ZonedDateTime end;

        /**
         * DAY runs from 08:00 to 20:00 on date; NIGHT runs from 20:00 to 08:00 the next day, so a
         * night shift's date is the evening it begins.
         */
        Shift(LocalDate date, Kind kind, int crew, ZoneId zone) {
            this.date = date;
            this.kind = kind;
            this.crew = crew;
            this.start = date.atTime(kind == Kind.DAY ? 8 : 20, 0).atZone(zone);
            this.end = (kind == Kind.DAY ? date.atTime(20, 0) : date.plusDays(1).atTime(8, 0))
                    .atZone(zone);
        }
    }

    public static final class Reminder {
        public final Shift shift;
        public final int minutes;
        public final Instant at;

        Reminder(Shift shift, int minutes) {
            this.shift = shift;
            this.minutes = minutes;
            // minutes * 60L widens to long before multiplying; with 120 minutes, a 20:00 shift
            // gets a reminder at 18:00.
            this.at = shift.start.toInstant().minusSeconds(minutes * 60L);
        }
    }

    /** Якорь расчёта сменного цикла: в этот день ночь — бригада 1, день — бригада 2. */
    public static final LocalDate ANCHOR = LocalDate.of(2026, 9, 10);

    /**
     * Цикл, действующий в дате {@code day}: версия, вступившая в силу в эту
     * дату или раньше; без такой версии — текущий цикл.
     */
    public static Template templateAt(Config cfg, LocalDate day) {
        // floorEntry picks the latest version keyed on or before day; the fallback to cfg is used
        // only when no such key exists, for example when the history is empty.
        Map.Entry<LocalDate, Template> entry = cfg.history.floorEntry(day);
        return entry != null ? entry.getValue() : cfg;
    }

    /**
     * Применяет цикл с даты {@code at} (null = с начала времён): версии истории
     * начиная с {@code at} заменяются, более ранние не трогаются. Переопределения
     * начиная с {@code at} удаляются (если не выбрано сохранить).
     */
    public static void apply(Config cfg, Template t, LocalDate at, boolean keepOverrides) {
        // Validation happens before anything is changed, so a rejected template leaves cfg
        // untouched.
        if ("cycle".equals(t.mode) && t.cycle.isEmpty()) {
            throw new IllegalArgumentException("Добавьте день в цикл");
        }
        // The history and cfg store a private copy, so later edits to t do not alter stored
        // versions.
        Template copy = new Template(t);
        if (at == null) {
            // With no start date, the new cycle alone governs every date.
            cfg.history.clear();
        } else {
            // Прежний цикл сохраняется как действующий с начала времён.
            if (cfg.history.isEmpty()) cfg.history.put(LocalDate.MIN, new Template(cfg));
            // The tail is inclusive: a version already keyed exactly at at, and every later one,
            // is dropped. With keys A<B<C and at between B and C, the result is A, B, at.
            cfg.history.tailMap(at, true).clear();
            cfg.history.put(at, copy);
        }
        // cfg's own fields always mirror the newest applied version; templateAt falls back to it,
        // and candidates measures its cycle length.
        cfg.copyFrom(copy);
        if (!keepOverrides) {
            // A null at removes every override; otherwise overrides dated on or after at go and
            // earlier ones stay.
            cfg.overrides.keySet().removeIf(d -> at == null || !d.isBefore(at));
        }
    }

    /** Бригада (1..4), дежурящая указанную дату в указанную смену. */
    public static int crew(LocalDate date, Kind kind) {
        // The crew number advances by one per day, and DAY is offset one step ahead of NIGHT. Two
        // days after ANCHOR, DAY gives 3 → crew 4. The day before ANCHOR, NIGHT gives -1, and
        // floorMod makes that 3 → crew 4.
        long days = ChronoUnit.DAYS.between(ANCHOR, date) + (kind == Kind.DAY ? 1 : 0);
        return Math.floorMod(days, 4) + 1;
    }

    /** Текущая смена по моменту времени. */
    public static Shift current(ZonedDateTime t) {
        LocalDate d = t.toLocalDate();
        // Before 08:00, the moment still belongs to the night shift that began the previous
        // evening; at 03:00 on date D, that is the night of D-1.
        if (t.getHour() < 8) {
            LocalDate night = d.minusDays(1);
            return new Shift(night, Kind.NIGHT, crew(night, Kind.NIGHT), t.getZone());
        }
        Kind k = t.getHour() < 20 ? Kind.DAY : Kind.NIGHT;
        return new Shift(d, k, crew(d, k), t.getZone());
    }

    /** Смена, следующая за указанной: день↔ночь, даты и бригады пересчитываются. */
    public static Shift following(Shift shift) {
        // A DAY is followed by that evening's NIGHT; a NIGHT is followed by the next date's DAY.
        LocalDate d = shift.kind == Kind.DAY ? shift.date : shift.date.plusDays(1);
        Kind k = shift.kind == Kind.DAY ? Kind.NIGHT : Kind.DAY;
        return new Shift(d, k, crew(d, k), shift.start.getZone());
    }

    /** Значение даты по переопределению или по действующему циклу. */
    private static EnumSet<Kind> base(Config cfg, LocalDate day) {
        // An override beats every cycle rule and always yields exactly one kind.
        if (cfg.overrides.containsKey(day)) return EnumSet.of(cfg.overrides.get(day));
        Template t = templateAt(cfg, day);
        if ("cycle".equals(t.mode)) {
            if (t.cycle.isEmpty()) return EnumSet.of(Kind.OFF);
            // Такт шаблона действующий в эту дату, а не общий ANCHOR.
            long dayIndex = ChronoUnit.DAYS.between(t.start, day);
            // floorMod wraps dates before start onto the cycle as well. With a cycle of 4, a date
            // 6 days after start uses index 2, and a date 1 day before start uses index 3.
            return EnumSet.of(t.cycle.get(Math.floorMod(dayIndex, t.cycle.size())));
        }
        // Crew mode can yield no kind, DAY only, NIGHT only, or both.
        EnumSet<Kind> result = EnumSet.noneOf(Kind.class);
        for (Kind shift : Arrays.asList(Kind.DAY, Kind.NIGHT)) {
            if (t.crews.contains(crew(day, shift) + ":" + shift.name())) {
                result.add(shift);
            }
        }
        return result;
    }

    /**
     * Never returns an empty set: either the working kinds from base, or exactly one of REST or
     * OFF.
     */
    public static EnumSet<Kind> personal(Config cfg, LocalDate day) {
        EnumSet<Kind> result = base(cfg, day);
        if (!result.isEmpty()) return result;
        // Свободный день после ночи — отсыпной, иначе — выходной.
        boolean nightBefore = base(cfg, day.minusDays(1)).contains(Kind.NIGHT);
        result.add(nightBefore ? Kind.REST : Kind.OFF);
        return result;
    }

    /** Личные смены даты. */
    public static List<Shift> shifts(Config cfg, LocalDate date, ZoneId zone) {
        List<Shift> result = new ArrayList<>();
        // Без заданного цикла и переопределения смен нет.
        if (!templateAt(cfg, date).configured() && !cfg.overrides.containsKey(date)) {
            return result;
        }
        for (Kind kind : personal(cfg, date)) {
            if (kind == Kind.DAY || kind == Kind.NIGHT) {
                // The crew number always comes from the rotation, even in cycle mode or for an
                // override.
                result.add(new Shift(date, kind, crew(date, kind), zone));
            }
        }
        return result;
    }

    /** Даты, в которых могут идти смены: история, цикл и переопределения. */
    private static SortedSet<LocalDate> candidates(Config cfg, LocalDate today) {
        // The current cycle counts as at least 4 days, and every history version's length is also
        // considered.
        int maxCycle = Math.max(4, cfg.cycle.size());
        for (Template t : cfg.history.values()) maxCycle = Math.max(maxCycle, t.cycle.size());
        // Окно покрывает самый длинный цикл, все переопределения и запас.
        int window = maxCycle + cfg.overrides.size() + 6;
        TreeSet<LocalDate> dates = new TreeSet<>();
        List<LocalDate> bases = new ArrayList<>();
        // Yesterday is included so a night shift that began yesterday evening and is still running
        // is found.
        bases.add(today.minusDays(1));
        // Окно отсчитывается от вчерашнего дня и от каждой будущей смены цикла.
        for (LocalDate switchDate : cfg.history.keySet()) {
            if (switchDate.isAfter(today)) bases.add(switchDate);
        }
        for (LocalDate base : bases) {
            // The TreeSet merges overlapping windows and iterates the dates in ascending order.
            for (int i = 0; i <= window; i++) dates.add(base.plusDays(i));
        }
        for (LocalDate d : cfg.overrides.keySet()) {
            // Overrides from yesterday onward are added even when they fall beyond every window.
            if (!d.isBefore(today.minusDays(1))) dates.add(d);
        }
        return dates;
    }

    /** Ближайшая личная смена, ещё не закончившаяся по моменту {@code t}. */
    public static Shift nextPersonal(Config cfg, ZonedDateTime t) {
        // Dates come in ascending order, and within a date the EnumSet yields DAY before NIGHT, so
        // the first match is the earliest shift. The method returns null when no shift in the
        // candidate dates is still running or upcoming.
        for (LocalDate date : candidates(cfg, t.toLocalDate())) {
            for (Shift shift : shifts(cfg, date, t.getZone())) {
                if (shift.end.isAfter(t)) return shift;
            }
        }
        return null;
    }

    /** Ближайшие будущие напоминания — все, что срабатывают в один самый ранний момент. */
    public static List<Reminder> nextReminders(Config cfg, ZonedDateTime t) {
        List<Reminder> result = new ArrayList<>();
        // With notifications off, or no lead times, there is nothing to schedule.
        if (!cfg.notifications || cfg.minutes.isEmpty()) return result;
        Instant now = t.toInstant();
        Instant best = null;
        for (LocalDate date : candidates(cfg, t.toLocalDate())) {
            for (Shift shift : shifts(cfg, date, t.getZone())) {
                // Any filter value other than "day" or "night" keeps both kinds of shift.
                if ("day".equals(cfg.filter) && shift.kind != Kind.DAY) continue;
                if ("night".equals(cfg.filter) && shift.kind != Kind.NIGHT) continue;
                for (int m : cfg.minutes) {
                    Reminder r = new Reminder(shift, m);
                    // Only reminders strictly after now are kept; one due exactly at t is skipped.
                    if (!r.at.isAfter(now)) continue;
                    // An earlier instant resets the list, and equal instants are appended. With
                    // lead times {60, 120} and shifts at 08:00 and 20:00 seen from 05:00, both the
                    // 06:00 and 07:00 reminders are in the future, and the result is only the
                    // 06:00 reminder.
                    if (best == null || r.at.isBefore(best)) {
                        best = r.at;
                        result.clear();
                    }
                    if (r.at.equals(best)) result.add(r);
                }
            }
        }
        return result;
    }

    /**
     * OFF, along with anything else not listed, falls to the default branch.
     */
    public static String label(Kind kind) {
        switch (kind) {
            case DAY: return "День";
            case NIGHT: return "Ночь";
            case REST: return "Отсыпной";
            default: return "Выходной";
        }
    }
}

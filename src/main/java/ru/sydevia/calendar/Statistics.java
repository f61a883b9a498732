/*
 * Computes monthly work statistics and payday countdowns from a Source that yields each date's
 * shifts. Sources come from a fixed crew rotation or a personal config, and withRules wraps them
 * so weekend and holiday checks follow the config's date marks. month walks every date of the
 * month plus the day before, counting workdays and shifts and handing each shift's time to slice.
 * slice splits that time into night (00:00-08:00) and day pieces, clips them to the month and
 * splits them at the current instant. payday finds the next 10th or 25th and counts the shifts
 * still ahead or running before it.
 */
package ru.sydevia.calendar;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import ru.sydevia.calendar.Schedule.Kind;
import ru.sydevia.calendar.Schedule.Shift;

public final class Statistics {
    /**
     * Indexes into Month.totalSeconds and Month.workedSeconds, whose length of 6 must cover every
     * value here.
     */
    public static final int ALL_HOURS = 0;
    public static final int DAY_HOURS = 1;
    public static final int NIGHT_HOURS = 2;
    public static final int WEEKEND_HOURS = 3;
    public static final int HOLIDAY_HOURS = 4;
    public static final int HOLIDAY_WEEKEND_HOURS = 5;
        /**
         * Indexes into Month.totalCount and Month.workedCount, whose length of 5 must cover
         * WORKDAYS through WEEKEND_SHIFTS.
         */
        public static final int WORKDAYS = 0;

    public static final int SHIFTS = 1;
        public static final int DAY_SHIFTS = 2;
    public static final int NIGHT_SHIFTS = 3;
    public static final int WEEKEND_SHIFTS = 4;
        /** Wraps a source so that weekends and holidays follow the configured day marks. */
    public static Source withRules(Source source, Schedule.Config config) {
        // The map is copied once here, so dates later added to or removed from config.dateMarks do
        // not affect the returned source.
        Map<LocalDate, DayRules.Mark> marks = new HashMap<>(config.dateMarks);
        return new Source() {
            @Override
            public List<Shift> shifts(LocalDate date, ZoneId zone) {
                return source.shifts(date, zone);
            }

            @Override
            public boolean weekend(LocalDate date) {
                return DayRules.weekend(date, marks.get(date));
            }

            @Override
            public boolean holiday(LocalDate date) {
                DayRules.Mark mark = marks.get(date);
                // A date with no mark is never a holiday, while weekend still falls back to
                // DayRules with a null mark.
                return mark != null && mark.holiday;
            }
        };
    }

    public static Source crew(int crew, Schedule.Config config) {
        return withRules(crew(crew), config);
    }

        public static Source crew(int crew) {
        // The crew number is checked when the source is built, not each time it is queried.
        if (crew < 1 || crew > 4) {
            throw new IllegalArgumentException("Crew must be 1..4");
        }
        // Each date yields at most a DAY and then a NIGHT shift, each kept only when Schedule.crew
        // assigns that kind on that date to this crew.
        return (date, zone) -> {
            List<Shift> result = new ArrayList<>();
            for (Kind kind : new Kind[]{ Kind.DAY, Kind.NIGHT }) {
                if (Schedule.crew(date, kind) == crew) {
                    result.add(new Shift(date, kind, crew, zone));
                }
            }
            return result;
        };
    }

    public static Source personal(Schedule.Config config, boolean overrides) {
        // The lambda reads this private config, which gets its settings from copyFrom and new
        // Template objects built from each history entry, rather than reading the caller's config.
        Schedule.Config clone = new Schedule.Config();
        clone.copyFrom(config);
        for (Map.Entry<LocalDate, Schedule.Template> entry : config.history.entrySet()) {
            clone.history.put(entry.getKey(), new Schedule.Template(entry.getValue()));
        }
        // Overrides from config are added only when requested, so the source can also show the
        // plain template schedule.
        if (overrides) {
            clone.overrides.putAll(config.overrides);
        }
        // Weekend and holiday rules still use the caller's config, whose date marks withRules
        // copies at this call.
        return withRules((date, zone) -> Schedule.shifts(clone, date, zone), config);
    }

    private static Instant later(Instant a, Instant b) {
        return a.isAfter(b) ? a : b;
    }

    private static Instant earlier(Instant a, Instant b) {
        return a.isBefore(b) ? a : b;
    }

    /**
     * Adds the part of the shift inside both [start, end) and the month [from, to) to the buckets.
     * worked is the part before now, clamped to 0 when now is earlier. A holiday that is also a
     * weekend adds to HOLIDAY, HOLIDAY_WEEKEND and WEEKEND alike.
     */
    private static void slice(Month month, Shift shift, ZonedDateTime start, ZonedDateTime end, Instant from, Instant to, Instant now, boolean night, boolean weekend, boolean holiday) {
        Instant slicedStart = later(later(shift.start.toInstant(), start.toInstant()), from);
        Instant slicedEnd = earlier(earlier(shift.end.toInstant(), end.toInstant()), to);
        if (!slicedEnd.isAfter(slicedStart)) {
            return;
        }
        // getSeconds drops fractions of a second, so totals are whole seconds.
        long total = Duration.between(slicedStart, slicedEnd).getSeconds();
        long worked = Math.max(0, Duration.between(slicedStart, earlier(slicedEnd, now)).getSeconds());
        month.totalSeconds[ALL_HOURS] += total;
        month.workedSeconds[ALL_HOURS] += worked;
        int hour = night ? NIGHT_HOURS : DAY_HOURS;
        month.totalSeconds[hour] += total;
        month.workedSeconds[hour] += worked;
        if (holiday) {
            month.totalSeconds[HOLIDAY_HOURS] += total;
            month.workedSeconds[HOLIDAY_HOURS] += worked;
            if (weekend) {
                month.totalSeconds[HOLIDAY_WEEKEND_HOURS] += total;
                month.workedSeconds[HOLIDAY_WEEKEND_HOURS] += worked;
            }
        }
        if (weekend) {
            month.totalSeconds[WEEKEND_HOURS] += total;
            month.workedSeconds[WEEKEND_HOURS] += worked;
        }
    }

    public static Month month(Source source, YearMonth month, ZonedDateTime now) {
        Month stats = new Month();
        ZoneId zone = now.getZone();
        LocalDate first = month.atDay(1);
        // end is exclusive: the first day of the next month.
        LocalDate end = month.plusMonths(1).atDay(1);
        Instant from = first.atStartOfDay(zone).toInstant();
        Instant to = end.atStartOfDay(zone).toInstant();
        Instant timeNow = now.toInstant();
        // Start one day early so shifts running over into the month are counted too.
        for (LocalDate date = first.minusDays(1); date.isBefore(end); date = date.plusDays(1)) {
            List<Shift> shifts = source.shifts(date, zone);
            // The extra earlier day adds only hours that fall inside the month, never counts.
            boolean current = !date.isBefore(first);
            if (current && !shifts.isEmpty()) {
                stats.totalCount[WORKDAYS]++;
            }
            // A workday counts as worked only once every one of its shifts has ended by now.
            boolean workdayDone = true;
            for (Shift shift : shifts) {
                boolean worked = !shift.end.toInstant().isAfter(timeNow);
                if (!worked) {
                    workdayDone = false;
                }
                if (current) {
                    int kind = shift.kind == Kind.DAY ? DAY_SHIFTS : NIGHT_SHIFTS;
                    stats.totalCount[SHIFTS]++;
                    stats.totalCount[kind]++;
                    if (worked) {
                        stats.workedCount[SHIFTS]++;
                        stats.workedCount[kind]++;
                    }
                }
                // Active means started, not yet ended and overlapping the month, so a running
                // shift from the day before counts as well.
                if (!shift.start.toInstant().isAfter(timeNow)
                        && shift.end.toInstant().isAfter(timeNow)
                        && shift.start.toInstant().isBefore(to)
                        && shift.end.toInstant().isAfter(from)) {
                    stats.activeShifts++;
                }
                boolean weekendShift = false;
                // Visits each local date the shift touches. A night shift from 20:00 on the 5th to
                // 08:00 on the 6th gives 4 day hours on the 5th and 8 night hours on the 6th. Its
                // other two slices are empty.
                for (LocalDate d = shift.start.toLocalDate(); !d.isAfter(shift.end.toLocalDate()); d = d.plusDays(1)) {
                    boolean weekend = source.weekend(d);
                    // The shift must overlap the weekend date for a positive time, so a shift that
                    // ends exactly at midnight before a Saturday is not a weekend shift.
                    if (weekend && earlier(shift.end.toInstant(), d.plusDays(1).atStartOfDay(zone).toInstant())
                            .isAfter(later(shift.start.toInstant(), d.atStartOfDay(zone).toInstant()))) {
                        weekendShift = true;
                    }
                    // 00:00-08:00 counts as night hours, 08:00-24:00 as day hours.
                    slice(stats, shift, d.atStartOfDay(zone), d.atTime(8, 0).atZone(zone), from, to, timeNow, true, weekend, source.holiday(d));
                    slice(stats, shift, d.atTime(8, 0).atZone(zone), d.plusDays(1).atStartOfDay(zone), from, to, timeNow, false, weekend, source.holiday(d));
                }
                // A shift spanning two weekend dates is still counted once.
                if (current && weekendShift) {
                    stats.totalCount[WEEKEND_SHIFTS]++;
                    if (worked) {
                        stats.workedCount[WEEKEND_SHIFTS]++;
                    }
                }
            }
            if (current && !shifts.isEmpty() && workdayDone) {
                stats.workedCount[WORKDAYS]++;
            }
        }
        return stats;
    }

    public static Payday payday(Source source, int day, ZonedDateTime now) {
        if (day != 10 && day != 25) {
            throw new IllegalArgumentException("Payday must be 10 or 25");
        }
        // 10 and 25 exist in every month, so withDayOfMonth cannot fail. On 26 March with day 25,
        // date moves to 25 April.
        LocalDate date = now.toLocalDate().withDayOfMonth(day);
        if (date.isBefore(now.toLocalDate())) {
            date = date.plusMonths(1);
        }
        Payday result = new Payday(date);
        // On payday itself nothing is counted, so both counts stay 0.
        if (date.equals(now.toLocalDate())) {
            return result;
        }
        Instant from = date.atStartOfDay(now.getZone()).toInstant();
        Instant timeNow = now.toInstant();
        // Starting a day early catches a shift begun yesterday that is still running.
        for (LocalDate d = now.toLocalDate().minusDays(1); d.isBefore(date); d = d.plusDays(1)) {
            for (Shift shift : source.shifts(d, now.getZone())) {
                // A shift counts when it starts before payday's midnight and ends after now. It is
                // current if already started, otherwise upcoming.
                if (shift.start.toInstant().isBefore(from) && shift.end.toInstant().isAfter(timeNow)) {
                    if (shift.start.toInstant().isAfter(timeNow)) {
                        result.upcomingShifts++;
                    } else {
                        result.currentShifts++;
                    }
                }
            }
        }
        return result;
    }

    public static String hours(long seconds) {
        // Negative input shows as 0:00 and leftover seconds are dropped: 5430 seconds is 90
        // minutes, shown as "1:30".
        long minutes = Math.max(0, seconds) / 60;
        return String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60);
    }

    public interface Source {
        List<Shift> shifts(LocalDate date, ZoneId zone);

        /**
         * Without marks, weekends come from DayRules alone.
         */
        default boolean weekend(LocalDate date) {
            return DayRules.weekend(date, null);
        }

        default boolean holiday(LocalDate date) {
            return false;
        }
    }

    public static final class Month {
        /** Durations are indexed by the *_HOURS constants. */
        public final long[] totalSeconds = new long[6];
        public final long[] workedSeconds = new long[6];
        /** Counts are indexed by WORKDAYS and the *_SHIFTS constants. */
        public final int[] totalCount = new int[5];
        public final int[] workedCount = new int[5];
        public int activeShifts;

        /**
         * Per slice worked never exceeds total, so the result is not negative.
         */
        public long remainingSeconds(int index) {
            return totalSeconds[index] - workedSeconds[index];
        }

        public int remainingCount(int index) {
            return totalCount[index] - workedCount[index];
        }
    }

    public static final class Payday {
        public final LocalDate date;
        public int upcomingShifts;
        public int currentShifts;

        Payday(LocalDate date) {
            this.date = date;
        }

        public int remainingShifts() {
            return upcomingShifts + currentShifts;
        }
    }
}

/*
 * Decides whether a date is a day off and describes it. A Mark may carry a holiday name and a
 * manual OFF or WORK type that overrides the Saturday/Sunday rule. An AUTO mark or no mark keeps
 * the weekday rule.
 */
package ru.sydevia.calendar;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;

public final class DayRules {
    public enum Type {AUTO, OFF, WORK}

    public static final class Mark implements Serializable {
        public final boolean holiday;
        public final String name;
        public final Type type;

        /**
         * Type must be non-null. The name is trimmed and kept only for holidays, so other marks
         * get an empty name, and a holiday with a blank name is rejected.
         */
        public Mark(boolean holiday, String name, Type type) {
            if (type == null) throw new IllegalArgumentException("Day type required");
            this.holiday = holiday;
            this.name = holiday && name != null ? name.trim() : "";
            this.type = type;
            if (holiday && this.name.isEmpty()) {
                throw new IllegalArgumentException("Holiday name required");
            }
        }
    }

    public static boolean weekend(LocalDate date, Mark mark) {
        return mark != null && mark.type != Type.AUTO
                ? mark.type == Type.OFF
                : date.getDayOfWeek() == DayOfWeek.SATURDAY
                || date.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    public static String description(LocalDate date, Mark mark) {
        return (mark != null && mark.holiday ? "Праздник: "+mark.name+" · " : "")
                +(weekend(date, mark) ? "Выходной день" : "Рабочий день")
                +(mark != null && mark.type != Type.AUTO
                ? " (вручную)"
                : " (по неделе)");
    }
}

/*
 * Month-grid widget kind, with all behaviour inherited from CalendarWidget.
 */
package ru.sydevia.calendar;

public final class MonthWidget extends CalendarWidget {
}

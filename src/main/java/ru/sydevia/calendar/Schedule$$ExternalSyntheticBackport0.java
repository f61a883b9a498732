/*
 * Declares an empty final class in the calendar package, with no fields or methods.
 */
package ru.sydevia.calendar;

public final class Schedule$$ExternalSyntheticBackport0 {
}

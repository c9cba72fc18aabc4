/*
 * The declared order is DEFAULT, VERY_LOW, HIGHEST, so comparing ordinals puts DEFAULT below
 * VERY_LOW.
 */
package app.event;

/**
 * How urgently an event is to be reported.
 */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}

/*
 * Empty marker type for appointments, passed to the calendars handler's update.
 */
package se.quamedex.util.pim;

public interface AppointmentInterface {
}

package egr.generic;

/**
 * Tells whether a {@link DateTime} is a time of the local time zone, a UTC time, or neither.
 */
public enum DateTimeKind {
	/** The time zone is not known: calendar values such as dates of a price list. */
	Unspecified,
	/** A time in UTC. */
	UTC,
	/** A time in the time zone of this machine. */
	Local
}

/*
 * Wraps a millisecond count as a value type. Two instances are equal exactly when their counts
 * match, and the hash follows the same count, so Date works as a map or set key.
 */
package com.pb.spectrum.api.datetime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A calendar date, as milliseconds since the epoch.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Date {

	private long timeInMilliSeconds;

	public Date() {
	}

	public Date(long timeInMilliSeconds) {
		this.timeInMilliSeconds = timeInMilliSeconds;
	}

	public long getTimeInMilliSeconds() {
		return timeInMilliSeconds;
	}

	@Override
	public boolean equals(Object o) {
		// The instanceof check rejects null. A DateTime with the same count is also not equal,
		// because it is not a Date.
		return o instanceof Date && ((Date) o).timeInMilliSeconds == timeInMilliSeconds;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(timeInMilliSeconds);
	}

	@Override
	public String toString() {
		// For example, new Date(86400000) prints as "Date[86400000]".
		return "Date[" + timeInMilliSeconds + "]";
	}
}

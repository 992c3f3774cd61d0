/*
 * Wraps a millisecond count as a value type. Two instances are equal exactly when their counts
 * match, and the hash is derived from that count, so DateTime works as a map or set key.
 */
package com.pb.spectrum.api.datetime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A date and time, as milliseconds since the epoch.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DateTime {

	private long timeInMilliSeconds;

	public DateTime() {
	}

	public DateTime(long timeInMilliSeconds) {
		this.timeInMilliSeconds = timeInMilliSeconds;
	}

	public long getTimeInMilliSeconds() {
		return timeInMilliSeconds;
	}

	@Override
	public boolean equals(Object o) {
		// The instanceof check rejects null. A Date holding the same count is also not equal,
		// because it is not a DateTime.
		return o instanceof DateTime && ((DateTime) o).timeInMilliSeconds == timeInMilliSeconds;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(timeInMilliSeconds);
	}

	@Override
	public String toString() {
		// For example, new DateTime(0) prints as "DateTime[0]".
		return "DateTime[" + timeInMilliSeconds + "]";
	}
}

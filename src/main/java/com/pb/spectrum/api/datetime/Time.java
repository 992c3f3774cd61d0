/*
 * Wraps a count of milliseconds since midnight as a value type, with equality and hash both taken
 * from that single count.
 */
package com.pb.spectrum.api.datetime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A time of day, as milliseconds since midnight.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Time {

	private long millisOfDay;

	public Time() {
	}

	public Time(long millisOfDay) {
		this.millisOfDay = millisOfDay;
	}

	public long getMillisOfDay() {
		return millisOfDay;
	}

	@Override
	public boolean equals(Object o) {
		// The instanceof check rejects null and any non-Time value.
		return o instanceof Time && ((Time) o).millisOfDay == millisOfDay;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(millisOfDay);
	}

	@Override
	public String toString() {
		// For example, noon, 43200000, prints as "Time[43200000]".
		return "Time[" + millisOfDay + "]";
	}
}

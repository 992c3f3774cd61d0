/*
 * A mutable long counter that starts at zero and rises by one on each increment, with no reset.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

public class Counter {

    private long count = 0L;

    public void increment() {
        count++;
    }

    public long getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "Counter{" +
                "count=" + count +
                '}';
    }
}

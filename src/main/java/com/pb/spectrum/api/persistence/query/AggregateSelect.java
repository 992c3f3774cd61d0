package com.pb.spectrum.api.persistence.query;

/**
 * A select of aggregate values, each under a name of its own.
 */
public interface AggregateSelect extends Select {

	AggregateSelect min(String name, String field);

	AggregateSelect max(String name, String field);

	AggregateSelect sum(String name, String field);

	AggregateSelect avg(String name, String field);

	AggregateSelect count(String name);

	AggregateSelect distinct(String name, String field);

	AggregateSelect groupBy(String field);

	String getGroupBy();
}

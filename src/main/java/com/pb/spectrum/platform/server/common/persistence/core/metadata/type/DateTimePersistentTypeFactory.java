/*
 * Decides which types are the api's Date, DateTime or Time classes, and wraps such a class in a
 * DateTimePersistentType.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.lang.reflect.Type;

/**
 * Creates the persistent types of the api's date, date/time and time values.
 */
public class DateTimePersistentTypeFactory implements PersistentTypeFactory {

  @Override
  public PersistentType create(String schema, Type type) {
    // The cast assumes a type that accepts passes; a non-Class Type such as a parameterized type
    // would throw ClassCastException.
    return new DateTimePersistentType((Class<?>) type);
  }

  @Override
  public boolean accepts(Type type) {
    return Date.class.equals(type) || DateTime.class.equals(type) || Time.class.equals(type);
  }
}

/*
 * Type metadata for date and time values, identified by the fixed name dateTimeType and keeping
 * the Java class it was built for.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

public class DateTimePersistentType extends PersistentType {

  public static final String TYPE_NAME = "dateTimeType";

  public DateTimePersistentType(Class<?> type) {
    super(type);
  }

  @Override
  public String getName() {
    return TYPE_NAME;
  }
}

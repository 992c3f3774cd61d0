/*
 * Type metadata for enum values, identified by the fixed name enumType and keeping the enum class
 * it was built for.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

public class EnumPersistentType extends PersistentType {
  
  public static final String TYPE_NAME = "enumType";

  public EnumPersistentType(Class<?> type) {
    super(type);
  }

  @Override
  public String getName() {
    return TYPE_NAME;
  }
}

/*
 * Schema type for DataBean classes, whose instances are built from a schema map and a data map
 * rather than through reflective fields. It maps each field name to the same column name,
 * registers under the fixed table name DataBean, and creates instances by calling a matching
 * two-argument constructor.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.model.DataBean;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.beanutils.ConstructorUtils;

public class DataBeanPersistentType extends SchemaPersistentType {

  public static final String TYPE_NAME = "dataBeanType";
  private static final String TABLE_NAME = "DataBean";

  DataBeanPersistentType(String schema, Class<? extends DataBean> type) {
    super(schema, TABLE_NAME, Collections.emptyList(), type);
  }

  public Object newInstance(Map<String, String> schema, Map<String, Object> data) {
    try {
      Object[] args = new Object[]{schema, data};
      // ConstructorUtils looks for a constructor whose parameters accept the two Map arguments, so
      // the DataBean subclass needs one; reflective failures become PersistenceException.
      return ConstructorUtils.invokeConstructor(getType(), args);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
      throw new PersistenceException(e);
    }
  }

  @Override
  public String getColumnName(String fieldName) {
    // Field names are used unchanged as column names; e.g. "city" maps to column "city".
    return fieldName;
  }

  @Override
  public String getName() {
    return TYPE_NAME;
  }
}

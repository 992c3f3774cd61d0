/*
 * Shared base for type factories that turn annotated classes into field metadata. It gathers a
 * class's own and inherited fields, builds a PersistentField for each @Property field that is not
 * an @Id, and passes @Relationship fields to the subclass hook. The delegate factory must be set
 * before createPersistentFields runs, because each property's type is resolved through it.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.schema.impl.PersistentTypeMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractPersistentTypeFactory implements PersistentTypeFactory {

  /**
   * Delegate that resolves each field's generic type into a PersistentType.
   */
  protected PersistentTypeFactory persistentTypeFactory;

  protected PersistentTypeMap persistentTypeMap;

  public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
    this.persistentTypeFactory = persistentTypeFactory;
  }

  public void setPersistentTypeMap(PersistentTypeMap persistentTypeMap) {
    this.persistentTypeMap = persistentTypeMap;
  }

  /**
   * The prefixes support nested fields: with both prefixes set to "addr", a field city with no
   * explicit name gets column "addr_city" and field name "addr.city"; null prefixes leave both as
   * bare names.
   */
  List<PersistentField> createPersistentFields(
      String schema, Class<?> typeClass, String prefixFieldName, String prefixColumnName)
      throws IllegalAccessException, InstantiationException {
    List<PersistentField> persistentFields = new ArrayList<>();
    List<Field> fields = findFields(typeClass);

    for (Field field : fields) {

      Property propertyAnnotation = field.getAnnotation(Property.class);
      Id idAnnotation = field.getAnnotation(Id.class);

      // Fields marked @Id are skipped even when they also carry @Property, so the result holds no
      // key fields.
      if (propertyAnnotation != null && idAnnotation == null) {

        // create a field for each property
        String columnName =
            (prefixColumnName != null ? prefixColumnName + "_" : "")
                + ((!propertyAnnotation.name().isEmpty())
                    ? propertyAnnotation.name()
                    : field.getName());

        String fieldName = (prefixFieldName != null ? prefixFieldName + "." : "") + field.getName();

        PersistentType persistentType =
            persistentTypeFactory.create(schema, field.getGenericType());

        Class<? extends FieldConverter> fieldConverterClass =
            propertyAnnotation.converter();

        FieldConverter<Object, Object> fieldConverter = null;

        // The annotation default FieldConverter.class means no converter; otherwise a new
        // converter is made through its no-argument constructor for each field, and any failure
        // propagates as IllegalAccessException or InstantiationException.
        if (!fieldConverterClass.equals(FieldConverter.class)) {
          fieldConverter = fieldConverterClass.newInstance();
        }

        PersistentField persistentField =
            new PersistentField(
                fieldName,
                columnName,
                propertyAnnotation.encrypted(),
                field,
                persistentType,
                fieldConverter);

        persistentFields.add(persistentField);
      }

      // This is checked independently of the property branch, so a field with both annotations
      // gets a plain entry plus whatever the subclass adds for the relationship.
      Relationship relationshipAnnotation = field.getAnnotation(Relationship.class);

      if (relationshipAnnotation != null) {
        handleRelationshipAnnotation(schema, persistentFields, field);
      }
    }

    return persistentFields;
  }

  protected abstract void handleRelationshipAnnotation(
      String schema, List<PersistentField> persistentFields, Field field);

  /**
   * Recursive walk up the hierarchy: a class's declared fields come first, then its parent's,
   * stopping before Object; e.g. for B extends A, B's fields precede A's. Fields of every
   * visibility, including static ones, are returned, and callers filter them by annotation.
   */
  List<Field> findFields(Class clazz) {

    if (clazz == null) {
      return Collections.emptyList();
    }

    List<Field> fields = new ArrayList<>();

    Collections.addAll(fields, clazz.getDeclaredFields());

    Class<?> parentClass = clazz.getSuperclass();

    if (parentClass != null && !parentClass.equals(Object.class)) {
      fields.addAll(findFields(parentClass));
    }
    return fields;
  }
}

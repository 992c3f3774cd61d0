/*
 * Builds the schema type for a @CompositeId key class. It first registers an empty
 * CompositeKeyPersistentType in the type map, then scans the class and its superclasses for
 * @Property fields and adds one PersistentField per field. The overriding setters store both
 * collaborators in this class's own fields, which create reads, so both setters must be called
 * first. Any failure during creation, including a missing @CompositeId, is rethrown as
 * PersistenceException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.schema.impl.PersistentTypeMap;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CompositeKeyPersistentTypeFactory extends AbstractPersistentTypeFactory {

  /**
   * Joins the key class's simple name and the Java field name to form each component's field name.
   */
  private static final String FIELD_NAME_DELIMITER = ".";

  /**
   * Shadows the inherited field of the same name; the methods here read this one.
   */
  protected PersistentTypeFactory persistentTypeFactory;

  private PersistentTypeMap persistentTypeMap;

  @Override
  public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
    this.persistentTypeFactory = persistentTypeFactory;
  }

  @Override
  public void setPersistentTypeMap(PersistentTypeMap persistentTypeMap) {
    this.persistentTypeMap = persistentTypeMap;
  }

  @Override
  public PersistentType create(String schema, Type type) {

    try {
      // Only plain classes work; a parameterized type fails this cast and surfaces as a
      // PersistenceException.
      Class<?> typeClass = (Class<?>) type;

      // The simple name, without package, serves as both the type name and the field name prefix.
      String keyName = typeClass.getSimpleName();

      List<PersistentField> persistentFields = new ArrayList<>();

      CompositeKeyPersistentType compositeKeyPersistentType =
          new CompositeKeyPersistentType(typeClass, keyName, schema, persistentFields);

      // The type is registered before its fields are built, so the map already holds it while the
      // delegate resolves each field's type.
      persistentTypeMap.put(type, compositeKeyPersistentType);

      // Each field goes through addPersistentField so the column map records it; adding to the
      // list directly would leave getColumnName returning null for that field.
      createPersistentFields(schema, typeClass, keyName)
          .forEach(compositeKeyPersistentType::addPersistentField);

      return compositeKeyPersistentType;
    } catch (Exception e) {
      throw new PersistenceException(e);
    }
  }

  private List<PersistentField> createPersistentFields(
      String schema, Class<?> typeClass, String keyName)
      throws IllegalAccessException, InstantiationException {
    List<PersistentField> persistentFields = new ArrayList<>();
    List<Field> fields = findFields(typeClass);

    for (Field field : fields) {

      Property propertyAnnotation = field.getAnnotation(Property.class);

      if (propertyAnnotation != null) {

        // create a field for each property
        String columnName = (!propertyAnnotation.name().isEmpty()) ? propertyAnnotation.name()
            : field.getName();

        PersistentType persistentType = persistentTypeFactory.create(schema,
            field.getGenericType());

        Class<? extends FieldConverter> fieldConverterClass = propertyAnnotation
            .converter();

        FieldConverter<Object, Object> fieldConverter = null;

        // The default converter class means none; otherwise a new instance is created per field,
        // which needs an accessible no-argument constructor.
        if (!fieldConverterClass.equals(FieldConverter.class)) {
          fieldConverter = fieldConverterClass.newInstance();
        }

        PersistentField persistentField = new PersistentField(
            keyName + FIELD_NAME_DELIMITER + field.getName(),
            columnName, propertyAnnotation.encrypted(), field,
            persistentType,
            fieldConverter
        );

        persistentFields.add(persistentField);
      }
    }

    return persistentFields;
  }

  @Override
  protected void handleRelationshipAnnotation(String schema,
      List<PersistentField> persistentFields,
      Field field) {
    // Key classes may not hold links to other types; the inherited builder calls this when it
    // meets a @Relationship field.
    throw new UnsupportedOperationException(
        "CompositeKey entity classes cannot have @Relationship fields: " + field
            .getName());
  }

  @Override
  public boolean accepts(Type type) {

    if (type instanceof ParameterizedType) {
      // parameterized types are not accepted as keys
      return false;
    }

    // A non-parameterized type must be a Class here, and a key is recognised only by finding
    // @CompositeId on that class.
    Class<?> typeClass = (Class<?>) type;
    CompositeId compositeId = typeClass.getAnnotation(CompositeId.class);
    return (compositeId != null);
  }
}

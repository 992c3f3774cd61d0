/*
 * Creates GraphDataBeanTypeMarshaller instances for persistent types named "dataBeanType" and
 * passes them the collaborators injected through the setters. Each marshaller gets the field
 * values current at create time, so all setters must run before create.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type.convert.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.DataBeanPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

public class GraphDataBeanTypeMarshallerFactory implements TypeMarshallerFactory {

    private TypeMarshallerFactory typeMarshallerFactory;
    private TypeConverterFactory typeConverterFactory;
    private VertexFactory vertexFactory;
    private ObjectMapper objectMapper;

    public void setTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    public void setTypeConverterFactory(TypeConverterFactory typeConverterFactory) {
        this.typeConverterFactory = typeConverterFactory;
    }

    public void setVertexFactory(VertexFactory vertexFactory) {
        this.vertexFactory = vertexFactory;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        // Changes the supplied mapper itself: for properties declared as Object, the value's class
        // is written in an "@class" property so it can be read back as that class. Any other user
        // of the same mapper instance sees this setting too.
        this.objectMapper.enableDefaultTypingAsProperty( ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT, "@class");
        // Beans with no serializable properties are written as an empty object instead of causing
        // an exception.
        this.objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        // The cast holds only for types that accepts approved, and accepts matches by name alone.
        return new GraphDataBeanTypeMarshaller((DataBeanPersistentType) persistentType,
                typeMarshallerFactory,
                typeConverterFactory,
                objectMapper,
                vertexFactory);
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        // Matching uses the exact type name, not the Java class.
        return "dataBeanType".equals(persistentType.getName());
    }
}

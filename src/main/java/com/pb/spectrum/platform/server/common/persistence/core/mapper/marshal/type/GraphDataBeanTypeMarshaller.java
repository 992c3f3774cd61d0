/*
 * Stores a DataBean, which is a map of named values plus a schema map from value names to type
 * names, as properties of one new vertex, and rebuilds the bean from such a vertex. The schema is
 * written under "_schema" through a string map marshaller. Each value is written under its own key
 * by the marshaller that its schema type name selects from the static table, except "json" values,
 * which are stored as JSON text prefixed with their class name. unmarshal reverses this: it reads
 * the schema first and drives every property lookup from it.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.api.persistence.model.DataBean;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type.convert.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.DataBeanPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.DateTimePersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.JsonBeanPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PrimitivePersistentType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.ClassUtils;

class GraphDataBeanTypeMarshaller implements TypeMarshaller<DataBean, Vertex> {

    private static final String SCHEMA_FIELD = "_schema";
    private static final String JSON_TYPE = "json";
    private static final String TYPE_DELIMITER = ":";

    private DataBeanPersistentType persistentType;
    private TypeMarshallerFactory typeMarshallerFactory;
    private ObjectMapper objectMapper;
    private VertexFactory vertexFactory;
    /**
     * Converts the schema map to the value stored under "_schema"; unmarshal reads that value back
     * as a List<String>.
     */
    private GraphMapTypeMarshaller<String> schemaMarshaller;

    /**
     * Shared by all instances, filled once in the static block and only read afterwards; type
     * names must match these keys exactly, so "String" or "int" would be rejected.
     */
    private static Map<String, PersistentType> persistentTypeMap = new HashMap<>();

    static {
        persistentTypeMap.put("string", new PrimitivePersistentType(String.class));
        persistentTypeMap.put("integer", new PrimitivePersistentType(int.class));
        persistentTypeMap.put("long", new PrimitivePersistentType(long.class));
        persistentTypeMap.put("float", new PrimitivePersistentType(float.class));
        persistentTypeMap.put("double", new PrimitivePersistentType(double.class));
        persistentTypeMap.put("boolean", new PrimitivePersistentType(boolean.class));
        persistentTypeMap.put("date", new DateTimePersistentType(Date.class));
        persistentTypeMap.put("time", new DateTimePersistentType(Time.class));
        persistentTypeMap.put("datetime", new DateTimePersistentType(DateTime.class));
        persistentTypeMap.put("bigdecimal", new PrimitivePersistentType(BigDecimal.class));
        persistentTypeMap.put("byte[]", new PrimitivePersistentType(byte[].class));
    }

    GraphDataBeanTypeMarshaller(DataBeanPersistentType persistentType,
                           TypeMarshallerFactory typeMarshallerFactory,
                           TypeConverterFactory typeConverterFactory,
                           ObjectMapper objectMapper,
                           VertexFactory vertexFactory) {

        this.persistentType = persistentType;
        this.typeMarshallerFactory = typeMarshallerFactory;
        this.objectMapper = objectMapper;
        this.vertexFactory = vertexFactory;
        this.schemaMarshaller = new GraphMapTypeMarshaller<>(typeConverterFactory.get(String.class));
    }

    @Override
    public Vertex marshal(DataBean value, Graph graph, Map<Object, Vertex> objectVertexMap) {
        if (value == null) {
            return null;
        }

        if (!(value instanceof DataBean)) {
            throw new IllegalArgumentException("value must be instance of DataBean");
        }

        DataBean dataBean = value;

        // A fresh vertex is created on every call, with labels derived from the bean's persistent
        // type; objectVertexMap is only passed through to the nested marshallers.
        List<String> labels = GraphUtil.createLabels(persistentType);
        Vertex vertex = vertexFactory.vertex(labels.toArray(new String[labels.size()]));

        // write schema
        Map<String, String> schema = dataBean.getSchema();
        // The schema is checked before any data is written, because every data key needs its type
        // from it.
        if (schema == null) {
            throw new IllegalArgumentException("schema can not be null");
        }
        Object schemaList = schemaMarshaller.marshal(schema, graph, objectVertexMap);
        vertex.setProperty(SCHEMA_FIELD, schemaList);

        // write data
        Map<String, Object> data = dataBean.getData();
        // Iteration follows the data map: a data key missing from the schema throws, while a
        // schema key without data writes no property.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object dataValue = entry.getValue();

            String type = schema.get(key);
            if (type == null) {
                throw new IllegalArgumentException("type can not be null");
            }
            // check for json type
            if (!type.equals(JSON_TYPE)) {
                // The schema type "bigdecimal", for example, selects a PrimitivePersistentType for
                // BigDecimal, and the injected factory decides which marshaller handles it.
                TypeMarshaller typeMarshaller = getTypeMarshaller(type);
                Object marshalledValue = typeMarshaller.marshal(dataValue, graph, objectVertexMap);
                vertex.setProperty(key, marshalledValue);
            } else {
                // A null value is recorded with the class name java.lang.Object.
                String className = Object.class.getCanonicalName();
                Class classType = Object.class;
                if (dataValue != null) {
                    // The canonical name of the runtime class, such as java.util.ArrayList, is
                    // stored so that unmarshal can load the same class again.
                    className = dataValue.getClass().getCanonicalName();
                    classType = dataValue.getClass();
                }
                PersistentType persistentType = new JsonBeanPersistentType(classType);
                TypeMarshaller typeMarshaller = new GraphJsonBeanTypeMarshaller(persistentType, objectMapper);
                // A java.util.ArrayList value, for example, is stored as "java.util.ArrayList:"
                // followed by its JSON text.
                String marshalledValue = (String) typeMarshaller.marshal(dataValue, graph, objectVertexMap);
                // Save the marshalled field with its class name
                vertex.setProperty(key, className + TYPE_DELIMITER + marshalledValue);
            }
        }

        return vertex;
    }

    @Override
    public DataBean unmarshal(Vertex value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        if (value == null) {
            return null;
        }

        if (!(value instanceof Vertex)) {
            throw new IllegalArgumentException("value must be instance of ODocument");
        }

        Vertex vertex = value;
        // The stored schema is cast to List<String>; a property that is not a List throws
        // ClassCastException here.
        List<String> schemaList = (List<String>) vertex.getProperty(SCHEMA_FIELD);
        Map<String, String> schema = schemaMarshaller.unmarshal(schemaList, vertexObjectMap, graph);
        Map<String, Object> data = new HashMap<>();

        // Lookups are driven by the schema, so a schema key with no stored property still reaches
        // its marshaller with whatever getProperty returns.
        for (Map.Entry<String, String> entry : schema.entrySet()) {
            String key = entry.getKey();
            String type = entry.getValue();

            if (!type.equals(JSON_TYPE)) {
                TypeMarshaller typeMarshaller = getTypeMarshaller(type);
                Object marshalledValue = vertex.getProperty(key);
                Object dataValue = typeMarshaller.unmarshal(marshalledValue, vertexObjectMap, graph);

                data.put(key, dataValue);
            } else {
                String className = "";
                try {
                    String marshalledValue = (String) vertex.getProperty(key);

                    // The split is at the first ":" only, so colons inside the JSON survive:
                    // "a.B:{"x":1}" gives class a.B and JSON {"x":1}. A value with no ":" makes
                    // indexOf return -1 and substring throw StringIndexOutOfBoundsException, and a
                    // missing property throws NullPointerException.
                    className = marshalledValue.substring(0, marshalledValue.indexOf(TYPE_DELIMITER));
                    String jsonValue = marshalledValue.substring(marshalledValue.indexOf(TYPE_DELIMITER) + 1);

                    // The class is loaded through the current thread's context class loader.
                    PersistentType persistentType = new JsonBeanPersistentType(ClassUtils.forName(className, Thread.currentThread().getContextClassLoader()));
                    TypeMarshaller typeMarshaller = new GraphJsonBeanTypeMarshaller(persistentType, objectMapper);
                    Object dataValue = typeMarshaller.unmarshal(jsonValue, vertexObjectMap, graph);

                    data.put(key, dataValue);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("Unable to find marshaller field of type: " + className);
                }
            }
        }

        // Uses the field persistentType, not the block-local JSON type, to build the bean from the
        // rebuilt schema and data.
        return (DataBean) persistentType.newInstance(schema, data);
    }

    /**
     * Looks the name up in the fixed type table and asks the injected factory for a new marshaller
     * on each call; unknown names throw IllegalArgumentException.
     */
    private TypeMarshaller getTypeMarshaller(String type) {
        PersistentType persistentType = persistentTypeMap.get(type);
        if (persistentType != null) {
            return typeMarshallerFactory.create(persistentType);
        } else {
            throw new IllegalArgumentException("Unable to find marshaller field of type: " + type);
        }
    }
}

/*
 * Base for field marshallers that must point at vertices already stored in the graph. findRef
 * matches the key columns of the target node type with an exists statement and reads the vertex id
 * from the result. It then builds a VertexRef from that id, the node label and the key property
 * and value that identify the vertex. A composite key is identified by the UNIQUE_FIELD property
 * holding all key values joined with UNIQUE_DELIMITER; a single key uses the key field that the
 * schema info reports for the node's label. Subclasses pass in the statement factory, vertex
 * factory and schema info.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.field;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.GraphSchemaInfo;
import com.pb.spectrum.platform.server.common.persistence.core.GraphStatementFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFieldMarshaller {

    private static final Logger logger = LoggerFactory.getLogger(AbstractFieldMarshaller.class);

    /**
     * Protected so subclasses can build their own statements and vertices with the same factories.
     */
    protected GraphStatementFactory graphStatementFactory;
    protected VertexFactory vertexFactory;
    /**
     * Used only to look up the key property name for non-composite keys.
     */
    private GraphSchemaInfo graphSchemaInfo;

    public AbstractFieldMarshaller(
            GraphStatementFactory graphStatementFactory, VertexFactory vertexFactory,
            GraphSchemaInfo graphSchemaInfo) {
        this.graphStatementFactory = graphStatementFactory;
        this.vertexFactory = vertexFactory;
        this.graphSchemaInfo = graphSchemaInfo;
    }

    /**
     * Attempts to find the reference to an element
     */
    protected VertexRef findRef(Graph graph, List<Object> keys, NodeEntityPersistentType nodeEntityPersistentType) {
        logger.debug("findRef: {} - {}", keys, nodeEntityPersistentType);
        // keys must list values in the same order as these column names.
        List<String> keyFields = nodeEntityPersistentType.getKeyPersistentField().getColumnNames();
        Map<String, Object> properties = getKeyProperties(keys, nodeEntityPersistentType);
        GraphStatement statement = graphStatementFactory.buildExistsStatement(keyFields,
                properties, nodeEntityPersistentType);
        // The statement is expected to return the vertex id under the result's first alias.
        GraphResult result = graph.execute(statement);

        KeyPersistentField keyPersistentField = nodeEntityPersistentType.getKeyPersistentField();
        String key;
        Object value;
        // For example, composite key values [7, "x"] give the value "7", then the delimiter, then
        // "x".
        if (keyPersistentField.isComposite()) {
            key = GraphConstants.UNIQUE_FIELD;
            value = createCompositeValue(keys);
        } else {
            // The schema info is asked with a singleton set holding just this node's label.
            key = graphSchemaInfo.getKeyField(Collections.singleton(GraphUtil.createLabel(nodeEntityPersistentType)));
            // Only the first key value is used for a single-column key.
            value = keys.get(0);
        }

        long id = result.getOne(result.getFirstAlias(), Long.class);
        return vertexFactory.ref(id, key, value, GraphUtil.createLabel(nodeEntityPersistentType));
    }

    /**
     * Pairs each key column name with the key value at the same index; for example columns [a, b]
     * and keys [1, 2] give {a=1, b=2}. Extra key values are ignored, and fewer values than columns
     * makes keys.get throw IndexOutOfBoundsException.
     */
    private Map<String, Object> getKeyProperties(List<Object> keys, NodeEntityPersistentType nodeEntityPersistentType) {
        Map<String, Object> properties = new HashMap<>();
        List<String> keyColumnNames = nodeEntityPersistentType.getKeyPersistentField().getColumnNames();
        for (int i = 0; i < keyColumnNames.size(); i++) {
            properties.put(keyColumnNames.get(i), keys.get(i));
        }
        return properties;
    }

    /**
     * Joins values exactly as GraphCompositeKeyFieldMarshaller does when it writes UNIQUE_FIELD,
     * so a reference built here matches the stored property. A null value is appended as "null",
     * and an empty list gives an empty string.
     */
    private String createCompositeValue(List<Object> keyValues) {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (Object value : keyValues) {
            if (!isFirst) {
                builder.append(GraphConstants.UNIQUE_DELIMITER);
            }
            builder.append(value);
            isFirst = false;
        }
        return builder.toString();
    }
}

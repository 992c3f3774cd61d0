/*
 * Builds a query schema tree for a bean type, starting from a root vertex labelled and aliased
 * from that type. add walks the type's relationship fields depth first. Collections are reduced to
 * their element type and relationship entities to their end node type, and then each field becomes
 * an edge to a child vertex. Bean children are expanded recursively, while other schema types stay
 * leaves. The alias factory is shared across the whole walk, and a stack of labels on the current
 * path stops cycles.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.JavaBeanPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.RelationshipEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.SchemaPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.schema.impl.GraphSchemaImpl;
import com.pb.spectrum.platform.server.common.persistence.core.schema.impl.SchemaVertexImpl;

import java.util.Stack;

public class GraphSchemaFactory {

  public GraphSchema create(JavaBeanPersistentType javaBeanPersistentType,
      AliasFactory aliasFactory) {
    String label = GraphUtil.createLabel(javaBeanPersistentType);
    String vertexAlias = aliasFactory.get(label);
    GraphSchema graphSchema = new GraphSchemaImpl(label, vertexAlias);
    SchemaVertexImpl vertex = (SchemaVertexImpl) graphSchema.getVertex();
    // The stack starts empty, so the root label is not on it; a type that refers to itself is
    // therefore expanded once below the root before the guard stops it.
    add(vertex, javaBeanPersistentType, new Stack<>(), aliasFactory);
    return graphSchema;
  }

  private void add(SchemaVertexImpl vertex,
      JavaBeanPersistentType javaBeanPersistentType,
      Stack<String> mappedTypes,
      AliasFactory aliasFactory) {
    javaBeanPersistentType.getAllFields().stream()
        .filter(field -> (field instanceof RelationshipField))
        .forEach((field) -> {
          PersistentType persistentType = field.getPersistentType();
          RelationshipField relationshipField = (RelationshipField) field;
          if (persistentType.isCollectionType()) {
            persistentType = ((CollectionPersistentType) persistentType).getValueType();
          }
          if (persistentType.isRelationshipEntityType()) {
            RelationshipEntityPersistentType relationshipEntityPersistentType =
                (RelationshipEntityPersistentType) persistentType;
            persistentType = relationshipEntityPersistentType.getEndNodePersistentType();
          }
          if (persistentType.isJavaBeanType()) {
            JavaBeanPersistentType beanPersistentType = (JavaBeanPersistentType) persistentType;
            String childLabel = GraphUtil.createLabel(beanPersistentType);
            boolean outgoing = relationshipField.isOutgoing();
            String edgeType = relationshipField.getColumnName();
            // The alias key appends the current alias count; for example, edge type HAS with three
            // aliases known gives key HAS3. The vertex key is computed after this call and reads
            // the count again.
            String edgeAlias = aliasFactory.get(edgeType + aliasFactory.getAliases().size());
            String vertexAlias = aliasFactory.get(childLabel + aliasFactory.getAliases().size());
            SchemaVertexImpl childVertex = (SchemaVertexImpl) vertex
                .addEdge(
                    edgeType,
                    edgeAlias,
                    outgoing ? Direction.OUTGOING : Direction.INCOMING,
                    childLabel,
                    vertexAlias,
                    relationshipField.isEmbedded());
            // A label already on the current path still gets its edge but is not expanded, which
            // ends recursion on cyclic types. The pop after the call keeps the stack limited to
            // the current path, so the same type can be expanded again on another branch.
            if (!mappedTypes.contains(childVertex.getLabel())) {
              mappedTypes.push(childLabel);
              add(childVertex, beanPersistentType, mappedTypes, aliasFactory);
              mappedTypes.pop();
            }
          } else {
            // Anything that is not a bean is cast to SchemaPersistentType, so any other kind of
            // type here throws ClassCastException.
            SchemaPersistentType schemaPersistentType = (SchemaPersistentType) persistentType;
            String childLabel = GraphUtil.createLabel(schemaPersistentType);
            boolean outgoing = relationshipField.isOutgoing();
            String edgeType = relationshipField.getColumnName();
            String edgeAlias = aliasFactory.get(edgeType + aliasFactory.getAliases().size());
            String vertexAlias = aliasFactory.get(childLabel + aliasFactory.getAliases().size());
            vertex.addEdge(edgeType,
                edgeAlias,
                outgoing ? Direction.OUTGOING : Direction.INCOMING,
                childLabel,
                vertexAlias,
                relationshipField.isEmbedded());
          }
        });
  }

}

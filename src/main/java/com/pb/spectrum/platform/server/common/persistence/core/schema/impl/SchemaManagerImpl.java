/*
 * Manages persistence schemas for entity classes through an injected SchemaGenerator and
 * PersistentTypeFactory, both of which must be set before use. Each entity class is turned into a
 * PersistentType, and only types named "entityType" are handled: they are cast to
 * NodeEntityPersistentType and then generated, checked or dropped in the store. Registration first
 * registers NodeEntity-annotated ancestors and keeps the graph schemas of writable types in an
 * in-memory set. Seed data is read from an XML classpath resource named after the entity class.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema.impl;

import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentTypeFactory;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaGenerator;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchemaManagerImpl implements SchemaManager {

    private static final Log log = LogFactory.getLog(SchemaManagerImpl.class);

    private SchemaGenerator schemaGenerator;

    private PersistentTypeFactory persistentTypeFactory;

    /**
     * Lookups and removals rely on the schemas' equals and hashCode, so an equal schema registered
     * twice is kept once.
     */
    private Set<GraphSchema> graphSchemas = new HashSet<GraphSchema>();

    public void setSchemaGenerator(SchemaGenerator schemaGenerator) {
        this.schemaGenerator = schemaGenerator;
    }

    public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
        this.persistentTypeFactory = persistentTypeFactory;
    }

  @Override
  public void generateSchema(String schema) {
    // The existence check makes repeated calls harmless: an existing schema is left untouched, and
    // generation runs only for a missing one.
    boolean exists = schemaGenerator.schemaExists(schema);
    if (!exists) {
      if (log.isDebugEnabled()) {
        log.debug("Generating schema: " + schema);
      }

      schemaGenerator.generateSchema(schema);
    }
  }

    public boolean entityExists(String schema, Class<?> entityType) {
        // Throws IllegalArgumentException both when the factory yields no type and when the type
        // is not a node entity; only node entities are checked against the store.
        PersistentType persistentType = persistentTypeFactory.create(schema, entityType);

        if (persistentType == null) {
            throw new IllegalArgumentException("Unsupported entity type: " + entityType);
        }

        if ("entityType".equals(persistentType.getName())) {
            return schemaGenerator.typeExists(schema, (NodeEntityPersistentType) persistentType);
        } else {
            throw new IllegalArgumentException("Entity type not supported for direct persistence: " + entityType);
        }
    }

    public void registerEntity(String schema, Class<?> entityType) {
        PersistentType persistentType = persistentTypeFactory.create(schema, entityType);

        if (persistentType == null) {
            throw new IllegalArgumentException("Unsupported entity type: " + entityType);
        }

        if ("entityType".equals(persistentType.getName())) {
            // Ancestors are handled first. For Base <- Mid <- Leaf, all annotated, registering
            // Leaf generates Base, then Mid, then Leaf.
            registerParentType(schema, entityType.getSuperclass());

            NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentType;

            // Read-only types are neither tracked nor generated, although their ancestors were
            // already registered above.
            if (!nodeEntityPersistentType.isReadOnly()) {
                graphSchemas.add(nodeEntityPersistentType.getGraphSchema());

                schemaGenerator.generateType(schema, nodeEntityPersistentType);
            }
        } else {
            throw new IllegalArgumentException("Entity type not supported for direct persistence: " + entityType);
        }
    }

    public void unregisterEntity(String schema, Class<?> entityType) {
        // A type not in the store returns early. entityExists itself throws for unsupported
        // classes, so those fail here before any drop.
        if (!entityExists(schema, entityType)) {
            return;
        }

        PersistentType persistentType = persistentTypeFactory.create(schema, entityType);

        if (persistentType == null) {
            throw new IllegalArgumentException("Unsupported entity type: " + entityType);
        }

        if ("entityType".equals(persistentType.getName())) {
            NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentType;

            if (!nodeEntityPersistentType.isReadOnly()) {
                // Unlike registration, ancestors are not dropped; only this type leaves the store
                // and the tracked set.
                schemaGenerator.dropType(schema, nodeEntityPersistentType);

                graphSchemas.remove(nodeEntityPersistentType.getGraphSchema());
            }
        }
    }

    /**
     * Walks up the superclass chain past unannotated classes to the nearest NodeEntity-annotated
     * one, and does nothing when the chain ends at null.
     */
    private void registerParentType(String schema, Class<?> entityType) {
        if (entityType == null) {
            return;
        }

        if (entityType.getAnnotation(NodeEntity.class) != null) {
            registerEntity(schema, entityType);
        } else {
            registerParentType(schema, entityType.getSuperclass());
        }
    }

    /**
     * Returns the live set itself, so callers see later registrations and changes they make affect
     * this manager.
     */
    public Set<GraphSchema> listGraphSchemas() {
        return graphSchemas;
    }

    public List loadSeedData(Class<?> entityType) {
        // Look for entries in the classpath
        String seedDataFilename = entityType.getName().replace(".", "/") + "SeedData.xml";

        // try-with-resources closes the stream, and an IOException from closing is wrapped
        // together with JAXB errors into PersistenceException below.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(seedDataFilename)) {

            if (inputStream == null) {
                if (log.isDebugEnabled()) {
                    log.debug("No seed data found for entity: " + entityType);
                }

                // A missing resource is not an error; callers get an empty immutable list.
                return Collections.emptyList();
            }

            // The entity class is added to the context alongside SeedDataList so JAXB knows its
            // mapping while unmarshalling the entries.
            JAXBContext context = JAXBContext.newInstance (
                    SeedDataList.class,
                    entityType
            );

            Unmarshaller unmarshaller = context.createUnmarshaller();

            SeedDataList seedData = (SeedDataList) unmarshaller.unmarshal(inputStream);

            return seedData.getEntries();
        } catch (JAXBException | IOException e) {
            throw new PersistenceException(e);
        }
    }
}

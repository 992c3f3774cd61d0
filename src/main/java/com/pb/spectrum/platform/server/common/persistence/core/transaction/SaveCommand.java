/*
 * Saves an entity through the persister's update when executed against a graph. The entity's key
 * values are read at construction from the node type's key field and appear in the toString
 * output. Any failure during execution reaches the caller as a PersistenceException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveCommand extends AbstractCommand {

    private static final Logger logger = LoggerFactory.getLogger(SaveCommand.class);

    private Object entity;

    private List<Object> keys;

    public SaveCommand(String schema, NodeEntityPersistentType nodeEntityPersistentType, EntityPersister entityPersister, Object entity) {
        super(entityPersister);
        this.entity = entity;
        // A null node type fails here, at construction, before execute is ever called.
        this.keys = nodeEntityPersistentType.getKeyPersistentField().getValues(entity);
    }

    public void execute(Graph graph) {
        try {
            logger.debug("Saving entity: {}", entity);

            entityPersister.update(entity, graph);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String toString() {
        return "SaveCommand{" +
                "entityPersister=" + entityPersister +
                "entity=" + entity +
                ", keys=" + keys + "} "
                + super.toString();
    }

}

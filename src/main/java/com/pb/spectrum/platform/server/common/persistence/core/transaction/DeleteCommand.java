/*
 * Deletes one entity, identified by its id, through the persister when executed against a graph.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;

public class DeleteCommand  extends AbstractCommand {

    private Object id;

    public DeleteCommand(String schema, EntityPersister entityPersister, Object id) {
        super(entityPersister);
        this.id = id;
    }

    /**
     * The constructor accepts a null id, but the check here rejects it. The failure therefore
     * shows up only when the command runs, before the persister is reached.
     */
    public void execute(Graph graph) {
        if (id == null)
            throw new IllegalArgumentException("id cannot be null");
        entityPersister.delete(id, graph);
    }

    @Override
    public String toString() {
        return "DeleteCommand{" +
                "entityPersister=" + entityPersister +
                "id=" + id + "} "
                + super.toString();
    }

}

/*
 * Holds one delete statement. When executed against a graph, it logs the statement at debug level
 * and then hands it to the persister's bulk delete.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkDeleteCommand extends AbstractCommand {

    private static final Log log = LogFactory.getLog(BulkDeleteCommand.class);

    /**
     * Set once by the constructor and reused on every execute call, so executing the same command
     * twice sends the same delete statement twice.
     */
    private DeleteStatement deleteStatement;

    public BulkDeleteCommand(DeleteStatement delete, EntityPersister entityPersister) {
        super(entityPersister);
        this.deleteStatement = delete;
    }

    public void execute(Graph graph) {
        // The concatenation calls the statement's toString, so the guard means that work is done
        // only when debug logging is enabled.
        if (log.isDebugEnabled()) {
            log.debug("Bulk delete: " + deleteStatement);
        }
        entityPersister.bulkDelete(deleteStatement, graph);

    }

    @Override
    public String toString() {
        // The string includes both the persister and the statement, followed by Object's default
        // string from super.toString.
        return "BulkDeleteCommand{" +
                "entityPersister=" + entityPersister +
                "deleteStatement=" + deleteStatement + "} "
                + super.toString();
    }
}

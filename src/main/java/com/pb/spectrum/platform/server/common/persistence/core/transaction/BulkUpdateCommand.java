/*
 * Holds one update statement. When executed against a graph, it writes a debug log line and then
 * passes the statement to the persister's bulk update.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkUpdateCommand extends AbstractCommand {

    private static final Log log = LogFactory.getLog(BulkDeleteCommand.class);

    /**
     * Set once by the constructor and never changed, so every execute call sends this same
     * statement.
     */
    private UpdateStatement updateStatement;

    public BulkUpdateCommand(UpdateStatement update, EntityPersister entityPersister) {
        super(entityPersister);
        this.updateStatement = update;
    }

    public void execute(Graph graph) {
        // The guard avoids rendering the statement through toString unless debug logging is
        // enabled.
        if (log.isDebugEnabled()) {
            log.debug("Bulk delete: " + updateStatement);
        }
        entityPersister.bulkUpdate(updateStatement, graph);

    }

    @Override
    public String toString() {
        // The string includes the persister and the statement, followed by Object's default string
        // from super.toString.
        return "BulkUpdateCommand{" +
                "entityPersister=" + entityPersister +
                "updateStatement=" + updateStatement + "} "
                + super.toString();
    }

}

/*
 * Wraps a list of update statements as a command. When the command is executed against a graph, it
 * passes the whole list to the persister's batch update in a single call.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BatchUpdateCommand extends AbstractCommand {

    private static final Log log = LogFactory.getLog(BulkDeleteCommand.class);

    private List<UpdateStatement> updates;

    public BatchUpdateCommand(List<UpdateStatement> updates, EntityPersister entityPersister) {
        super(entityPersister);
        this.updates = updates;
    }

    public void execute(Graph graph) {
        // The guard skips building the count message when debug logging is off. The list must be
        // non-null here, because its size is read both here and in toString.
        if (log.isDebugEnabled()) {
            log.debug("Batch update or: " + updates.size() + " records");
        }
        // The list is passed as it stands, so an empty list still reaches the persister. What
        // happens then is up to batchUpdate.
        entityPersister.batchUpdate(updates, graph);
    }

    @Override
    public String toString() {
        return "BatchUpdateCommand{" +
                "entityPersister=" + entityPersister +
                "updates recodes=" + updates.size() + "} " +
                super.toString();
    }
}

/*
 * Base for commands that do their work through an EntityPersister, which is given at construction
 * and kept for subclasses to call.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;

abstract class AbstractCommand implements Command {

    protected EntityPersister entityPersister;

    AbstractCommand(EntityPersister entityPersister) {
        this.entityPersister = entityPersister;
    }

}

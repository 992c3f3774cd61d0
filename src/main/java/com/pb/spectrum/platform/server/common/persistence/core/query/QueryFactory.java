/*
 * Contract for turning a select statement into an executable query whose result type the caller
 * chooses.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;

public interface QueryFactory {

  <T> Query<T> createQuery(SelectStatement selectStatement) throws PersistenceException;

}

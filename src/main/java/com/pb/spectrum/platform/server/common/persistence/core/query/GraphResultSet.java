/*
 * Wraps an iterable of graph vertices as a single-use result set whose entities are read lazily by
 * the entity persister. asList, getOne and iterator all go through iterator, which marks the set
 * closed, so only the first of these calls succeeds and any later call throws
 * IllegalStateException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class GraphResultSet<T> implements ResultSet<T> {

  private EntityPersister entityPersister;
  private Iterable<Vertex> results;
  private Graph graph;
  /**
   * Becomes true on the first iterator call and is never reset.
   */
  private boolean closed;

  GraphResultSet(EntityPersister entityPersister, Iterable<Vertex> results, Graph graph) {
    this.entityPersister = entityPersister;
    this.results = results;
    this.graph = graph;
  }

  @Override
  public List<T> asList() throws PersistenceException {
    if (closed) {
      throw new IllegalStateException("ResultSet already exhausted");
    }
    Iterator<T> iter = iterator();
    List<T> results = new ArrayList<>();
    while (iter.hasNext()) {
      results.add(iter.next());
    }
    return results;
  }

  @Override
  public T getOne() throws PersistenceException {
    Iterator<T> iter = iterator();
    // Only the first vertex is read; an empty result yields null, and the remaining vertices are
    // left unread.
    return iter.hasNext() ? iter.next() : null;
  }

  public Iterator<T> iterator() {
    if (closed) {
      throw new IllegalStateException("ResultSet already exhausted");
    }
    closed = true;
    return new GraphResultSetIterator<>(results.iterator(), entityPersister, graph);
  }
}

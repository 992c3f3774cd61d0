/*
 * Adapts a vertex iterator into an entity iterator, having the persister read each vertex against
 * the graph only when next is called.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;

import java.util.Iterator;

class GraphResultSetIterator<T> implements Iterator<T> {

  private EntityPersister entityPersister;
  private Iterator<Vertex> iterator;
  private Graph graph;

  GraphResultSetIterator(Iterator<Vertex> iterator, EntityPersister entityPersister, Graph graph) {
    this.entityPersister = entityPersister;
    this.iterator = iterator;
    this.graph = graph;
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public T next() {
    Vertex vertex = iterator.next();
    // The persister's result is cast unchecked to T, so a type mismatch surfaces only where the
    // caller uses the element.
    return (T) entityPersister.read(vertex, graph);
  }

}

package com.pb.spectrum.api.persistence.graph.spi;

/**
 * Begins graph transactions; the graph of the current one is bound under this factory.
 */
public interface GraphTransactionFactory {
}

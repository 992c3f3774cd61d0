/*
 * Shared string tokens for building graph queries. ALIAS0 equals the first alias AliasFactory
 * issues, and GraphQuery reads its vertices under it.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

public interface GraphConstants {

    String PERIOD      = ".";
    String UNDERSCORE  = "_";
    String AND         = "AND";
    String OR          = "OR";
    String ALIAS0      = "n0";
    String UNIQUE_FIELD = "_unique";
    String UNIQUE_DELIMITER = "#";
    String PARAM       = "param";
}

/*
 * Hands out query aliases n0, n1, n2 and so on, one per distinct entity string, and gives back the
 * same alias when an entity is asked for again. aliases lists them in the order they were first
 * issued. The counter belongs to each instance, so separate factories each start again at n0.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliasFactory {

    private static final Logger logger = LoggerFactory.getLogger(AliasFactory.class);

    private static final String ALIAS = "n";

    private int index = 0;

    private Map<String,String> aliasMap = new HashMap<String,String>();

    private List<String> aliases = new ArrayList<String>();

    public String get( String entity ) {
        String alias = aliasMap.get( entity );

        if ( alias == null ) {
            // Post-increment means the first alias is n0, which matches GraphConstants.ALIAS0. For
            // example, get("A") gives n0, get("B") gives n1, and get("A") again gives n0 with no
            // new entry.
            alias = ALIAS + index++;
            aliasMap.put(entity, alias);

            aliases.add(alias);

            logger.debug("Alias: {} - {}", alias, entity);
        }

        return alias;
    }

    List<String> getAliases() {
        return aliases;
    }
}

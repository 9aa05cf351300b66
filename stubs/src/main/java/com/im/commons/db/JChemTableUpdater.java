// Stand-in for the outside library type JChemTableUpdater: holds the structure
// tables of one property table and the handler through which they are updated.
package com.im.commons.db;

import chemaxon.util.ConnectionHandler;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Updater of the structure tables of one property table. It owns the handler, a multi-connection,
 * non-transactional one, which its user closes.
 */
public class JChemTableUpdater {

    private final ConnectionHandler conh;
    private final ImmutableSet<String> tables;

    /**
     * @param conh   the handler of the property table
     * @param tables the schema-qualified structure tables to update
     */
    public JChemTableUpdater(ConnectionHandler conh, Set<String> tables) {
        this.conh = Preconditions.checkNotNull(conh, "conh");
        this.tables = ImmutableSet.copyOf(tables);
    }
}

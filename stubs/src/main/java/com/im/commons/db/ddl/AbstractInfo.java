// Stand-in for the outside library type com.im.commons.db.ddl.AbstractInfo: a database item that
// can apply itself to an in-memory model of the database.
package com.im.commons.db.ddl;

/**
 * An item that can add itself to, and remove itself from, a {@link DBItemsCache}.
 */
public abstract class AbstractInfo {

    /** Adds this item to the cache, under the item with id {@code parentID}. */
    public abstract void addToModel(String parentID, DBItemsCache cache);

    /** Removes this item from the cache. */
    public abstract void removeFromModel(String parentID, DBItemsCache cache);
}

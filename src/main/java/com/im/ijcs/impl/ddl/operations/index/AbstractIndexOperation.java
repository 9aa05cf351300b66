package com.im.ijcs.impl.ddl.operations.index;

import com.im.commons.db.ddl.DBIndexInfo;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

/**
 * Base class of all the operations that work on index (add/drop etc.)
 * 
 */
public abstract class AbstractIndexOperation extends AbstractTableMangerOperation{
    /**
     * The index to act upon.
     */
    protected DBIndexInfo index;
    
    public AbstractIndexOperation(JChemTableManager tm) {
        super(tm);        
    }

    public DBIndexInfo getIndexInfo() {
        return index;
    }

    /**
     * Stores the reference as given.
     */
    public void setIndexInfo(DBIndexInfo index) {
        this.index = index;
    }
}

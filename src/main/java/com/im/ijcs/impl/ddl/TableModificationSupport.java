/*
 * Picks the TableModification that fits a TableSetInfo. Four known table-set types are mapped
 * straight to their modification classes. Any other type is offered to every
 * TableModificationProvider registered in the default Lookup, and the first non-null answer is
 * used. If neither step yields one, creation fails with an IllegalArgumentException naming the
 * table-set class.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeJChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.TableModification;
import com.im.ijcs.api.ddl.TableModificationProvider;
import com.im.ijcs.impl.ddl.jchem.JChemBaseTableModification;
import com.im.ijcs.impl.ddl.oracle.JChemCartridgeAbstractTableModification;
import com.im.ijcs.impl.ddl.oracle.JChemCartridgeJChemBaseTableModification;
import com.im.ijcs.impl.ddl.oracle.JChemCartridgeStandardTableModification;

import org.openide.util.Lookup;

public final class TableModificationSupport {

    
    
  private TableModificationSupport() {    
  }

  public static TableModification create(TableManagerImpl manager, TableSetInfo tsi) {
    TableModification mod = defaultTableModification(manager, tsi);
    if(mod == null) {
      mod = lookupTableModification(tsi, manager.getDatabasePlatform());
    }
    if(mod == null) {
      throw new IllegalArgumentException(
          "Unknown implementation of TableSetInfo: "+tsi.getClass().getName());
    }
    return mod;
    
  }
  
  private static TableModification defaultTableModification(TableManagerImpl manager, TableSetInfo tsi) {
    // The first matching instanceof check wins, so if one of these types extends another, the
    // subtype has to be tested before its supertype.
    if(tsi instanceof StandardTableSetInfo)
      return new StandardTableModification(manager, (StandardTableSetInfo)tsi);
    if(tsi instanceof JChemCartridgeStandardTableSetInfo)
      return new JChemCartridgeStandardTableModification(manager, (JChemCartridgeStandardTableSetInfo)tsi);
    if(tsi instanceof JChemCartridgeJChemBaseTableSetInfo)
      return new JChemCartridgeJChemBaseTableModification(manager, (JChemCartridgeJChemBaseTableSetInfo)tsi);
    if(tsi instanceof JChemBaseTableSetInfo)
      return new JChemBaseTableModification(manager, (JChemBaseTableSetInfo)tsi);
    return null;
  }
  
  private static TableModification lookupTableModification(TableSetInfo desc, DatabasePlatform platform) {
      // Providers are asked in the order Lookup returns them; a provider that does not handle the
      // table set returns null and the loop moves on.
      for (TableModificationProvider tmp : Lookup.getDefault().lookupAll(
              TableModificationProvider.class)) {
        TableModification mod = tmp.getTableModification(desc, platform);
        if(mod != null) {
          return mod;
        }
      }
      return null;
  }
  
  // strictly typed convenience methods:

  public static JChemCartridgeAbstractTableModification createJChemCartridgeAbstract(TableManagerImpl manager, JChemCartridgeAbstractTableSetInfo desc) {
    // These casts assume the table set maps to a modification of the requested type; a provider
    // returning any other type makes them throw ClassCastException.
    return (JChemCartridgeAbstractTableModification)create(manager, desc);
  }
  public static AbstractJChemTableModification createAbstractJChem(TableManagerImpl manager, AbstractJChemTableSetInfo desc) {
    return (AbstractJChemTableModification)create(manager, desc);
  }
}

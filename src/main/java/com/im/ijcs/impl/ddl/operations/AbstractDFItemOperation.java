/*
 * Base for operations on a data function item that track the item before and after the change.
 * Subclasses name the metadata type and physical type recorded in the change descriptions they
 * build, and the old and new items are set through public setters before execution.
 */
package com.im.ijcs.impl.ddl.operations;

import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

/**
 * Abstract superclass of all data function item operations
 */
public abstract class AbstractDFItemOperation extends AbstractOperation {

  private ItemPersistentInfo oldItem;
  private ItemPersistentInfo newItem;

  protected abstract ModelChangeDescription.MetaDataType getMetaDataType();

  protected abstract ModelChangeDescription.PhysicalType getPhysicalType();

  /**
   * Returns null when no old item is set, so callers need no separate null check.
   */
  public String getOldItemId() {
    return oldItem == null ? null : oldItem.getId();
  }

  public String getNewItemId() {
    return newItem == null ? null : newItem.getId();
  }

  public ItemPersistentInfo getOldItem() {
    return oldItem;
  }

  public void setOldItem(ItemPersistentInfo item) {
    this.oldItem = item;
  }

  public ItemPersistentInfo getNewItem() {
    return newItem;
  }

  public void setNewItem(ItemPersistentInfo item) {
    this.newItem = item;
  }
}

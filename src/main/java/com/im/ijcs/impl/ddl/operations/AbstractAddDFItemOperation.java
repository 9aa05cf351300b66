/*
 * Holds the common settings of an operation that adds a data function item: implementation type,
 * name, description and item id, plus the table manager passed up to the superclass. Each value is
 * a plain field that a final setter sets and a getter returns unchanged, and none of them is
 * checked here.
 */
package com.im.ijcs.impl.ddl.operations;

import com.im.ijcs.api.ddl.JChemTableManager;

/**
 * Superclass of all add data function item operations
 *
 */
public abstract class AbstractAddDFItemOperation extends AbstractTableMangerOperation {

  private String implType;
  private String name;
  private String description;
  private String itemId;

  protected AbstractAddDFItemOperation(JChemTableManager tm) {
    super(tm);
  }

  public final String getImplType() {
    return implType;
  }

  public final void setImplType(String implType) {
    this.implType = implType;
  }

  public final String getItemName() {
    return name;
  }

  public final void setItemName(String name) {
    this.name = name;
  }

  public final String getItemDescription() {
    return description;
  }

  public final void setItemDescription(String description) {
    this.description = description;
  }

  public final String getItemId() {
    return itemId;
  }

  public final void setItemId(String id) {
    this.itemId = id;
  }
}

/*
 * Extends the add-item settings with an owner and a sharing code, and copies all of them into an
 * item configuration builder. fillBuilder requires the parent id, implementation type, id and name
 * to be set, so those setters must run before it is called. The description and owner may stay
 * null.
 */
package com.im.ijcs.impl.ddl.operations;

import com.google.common.base.Preconditions;
import com.im.commons.sharing.DFSharing;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.AbstractItemConfigInfo;

import org.openide.util.NbBundle;

/**
 * Superclass of all add data function item operations that allow an owner and sharing code to be specified
 * 
 */
public abstract class AbstractAddOwnableDFItemOperation extends AbstractAddDFItemOperation {

  private String owner;

  public AbstractAddOwnableDFItemOperation(JChemTableManager tm) {
    super(tm);
  }

  /**
   * Always returns the private code here; subclasses may override it to pass another code into
   * fillBuilder.
   */
  public int getSharingCode() {
    return DFSharing.PRIVATE.getCode();
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  protected final void fillBuilder(AbstractItemConfigInfo.AbstractBuilder<?> builder) {
    builder
      .setParentId(checkNotNull(getParentId(), "EXC_mustSpecifyParentID"))
      .setImplType(checkNotNull(getImplType(), "EXC_mustSpecifyImplType"))
      .setId(checkNotNull(getItemId(), "EXC_mustSpecifyID"))
      .setName(checkNotNull(getItemName(), "EXC_mustSpecifyName"))
      .setDescription(getItemDescription())
      .setSharing(getSharingCode())
      .setOwner(getOwner());
  }

  /**
   * Throws a NullPointerException whose message is the localized text for bundleKey; otherwise it
   * returns obj, so the check can sit inside the builder chain.
   */
  private <T> T checkNotNull(T obj, String bundleKey) {
    return Preconditions.checkNotNull(
      obj,
      NbBundle.getMessage(AbstractAddOwnableDFItemOperation.class, bundleKey)
    );
  }
}

/*
 * Records an update of a data function item as one UPDATE change description carrying the old item
 * and the possibly adjusted new item. Both items must be set before execution.
 */
package com.im.ijcs.impl.ddl.operations;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Abstract superclass of all data function item update operations
 */
public abstract class AbstractUpdateDFItemOperation extends AbstractDFItemOperation {

  @Override
  protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
    if (getOldItem() == null) {
      throw new IllegalArgumentException(NbBundle.getMessage(
        AbstractUpdateDFItemOperation.class, "EXC_mustSpecifyOldItem"));
    }
    if (getNewItem() == null) {
      throw new IllegalArgumentException(NbBundle.getMessage(
        AbstractUpdateDFItemOperation.class, "EXC_mustSpecifyNewItem"));
    }

    // Subclasses may replace the new item by overriding fixNewDTO, which receives the invocation
    // description. Its result, not getNewItem, becomes the change's after state.
    ItemPersistentInfo updatedItem = fixNewDTO(invDesc);

    List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
    changes.add(new ModelChangeDescription(getOperationId(), ModelChangeDescription.ChangeType.UPDATE,
        getMetaDataType(), getPhysicalType(), getParentId(), getOldItem(), updatedItem));
    return changes;
  }

  /**
   * By default it ignores invDesc and returns the new item unchanged.
   */
  protected ItemPersistentInfo fixNewDTO(InvocationDescription invDesc) {
    return getNewItem();
  }
}

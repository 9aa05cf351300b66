/*
 * Records the deletion of a data function item as a single DELETE change description, with the old
 * item as its before state and no after state. No table manager call is made here.
 */
package com.im.ijcs.impl.ddl.operations;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Abstract superclass of all data function item delete fuctions
 */
public abstract class AbstractDeleteDFItemOperation extends AbstractDFItemOperation {

  @Override
  protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
    // A delete cannot be described without its old item, so it fails before any change is built.
    // With the default halt-on-error setting, this exception reaches the caller.
    if (getOldItem() == null) {
      throw new IllegalArgumentException(NbBundle.getMessage(
        AbstractDeleteDFItemOperation.class, "EXC_mustSpecifyOldItem"));
    }

    List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
    changes.add(new ModelChangeDescription(getOperationId(), ModelChangeDescription.ChangeType.DELETE,
        getMetaDataType(), getPhysicalType(), getParentId(), getOldItem(), null));
    return changes;
  }
}

/*
 * Builds the schema change that creates a data tree. Callers set the root entity id and the child
 * vertices through the setters here, while the name, type, id, description and parent come from
 * inherited getters. executeImpl checks that a name and a type are present and then packs all of
 * these values into one DataTreeInfo. It returns that DataTreeInfo in a single CREATE change.
 */
package com.im.ijcs.impl.ddl.operations.datatree;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractAddDFItemOperation;
import com.im.ijcs.impl.ddl.operations.entity.AddEntityOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Operation for creating a new DataTree.
 */
public class AddDataTreeOperation extends AbstractAddDFItemOperation {

	private static final Logger logger = Logger.getLogger(AddDataTreeOperation.class.getName());

	/**
	 * Id of the root entity of the DataTree.
	 */
	private String entityId;

	/**
	 * Child vertices are handed unchanged to the new DataTreeInfo, with no null or empty check
	 * made here.
	 */
	private List<DataTreeInfo.ChildVertexDTO> childVertices;

	public AddDataTreeOperation(JChemTableManager tm) {
		super(tm);
	}

	/**
	 * @return the entityId
	 */
	public String getEntityId() {
		return entityId;
	}

	/**
	 * @param id
	 *            the entityId to set
	 */
	public void setEntityId(String id) {
		this.entityId = id;
	}

	/**
	 * @return the childVertices
	 */
	public List<DataTreeInfo.ChildVertexDTO> getChildVertices() {
		return childVertices;
	}

	/**
	 * @param childVertices
	 *            the childVertices to set
	 */
	public void setChildVertices(List<DataTreeInfo.ChildVertexDTO> childVertices) {
		this.childVertices = childVertices;
	}

	/**
	 * Returns a one-element list; nothing is read from invDesc or reported to feedback.
	 */
	@Override
	protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
		List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
		// A missing name or type aborts with a localized IllegalArgumentException before any
		// change is built.
		if (getItemName() == null) {
			throw new IllegalArgumentException(NbBundle.getMessage(AddEntityOperation.class, "EXC_mustSpecifyDataTreeName"));
		}
		if (getImplType() == null) {
			throw new IllegalArgumentException(NbBundle.getMessage(AddEntityOperation.class, "EXC_mustSpecifyDataTreeType"));
		}
		String type = getImplType();
		String description = getItemDescription();
		logger.info("Creating DataTreeInfo " + getItemName() + " id=" + getItemId() + " type=" + type);
		// Neither entityId nor childVertices is checked, so null values reach the DataTreeInfo as
		// they are.
		DataTreeInfo dti = new DataTreeInfo(getItemId(), getItemName(), type, entityId, childVertices, description);

		// The old item slot is null and the new item is the data tree, which is placed under
		// getParentId() and tagged SCHEMA_ITEM/DATATREE.
		changes.add(new ModelChangeDescription(getOperationId(), ModelChangeDescription.ChangeType.CREATE,
			ModelChangeDescription.MetaDataType.SCHEMA_ITEM, ModelChangeDescription.PhysicalType.DATATREE, getParentId(), null, dti));
		return changes;
	}

	@Override
	public String toString() {
		return "Add data tree " + getItemName();
	}

}

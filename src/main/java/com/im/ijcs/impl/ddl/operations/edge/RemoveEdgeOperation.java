/*
 * Produces the model change that detaches an edge from a data tree, where the edge is made of an
 * entity id and a relationship id. The three ids must be set through the setters before execution.
 * executeImpl then emits exactly one DELETE change whose parent is the data tree id.
 */
package com.im.ijcs.impl.ddl.operations.edge;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.dto.EdgeDto;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractOperation;

import java.util.Collections;
import java.util.List;

/**
 * Removes a relationship from a DataTree vertex.
 */
public class RemoveEdgeOperation extends AbstractOperation {

	private String dataTreeId;
	private String entityId;
	private String relationshipId;

	/**
	 * @param dataTreeId
	 *            the dataTreeId to set
	 */
	public void setDataTreeId(String dataTreeId) {
		this.dataTreeId = dataTreeId;
	}

	/**
	 * @param entityId
	 *            the entityId to set
	 */
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	/**
	 * @param relationshipId
	 *            the relationshipId to set
	 */
	public void setRelationshipId(String relationshipId) {
		this.relationshipId = relationshipId;
	}

	// === Protected Methods =====================================================================

	@Override
	protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
		// None of the ids is validated, so null values go into the EdgeDto and the change as they
		// are.
		EdgeDto edge = new EdgeDto(entityId, relationshipId);
		// Both type tags are NONE, and the edge sits in the old item slot while the new item is
		// null, mirroring the add-edge change.
		ModelChangeDescription change =
			new ModelChangeDescription(getOperationId(), ModelChangeDescription.ChangeType.DELETE, ModelChangeDescription.MetaDataType.NONE,
				ModelChangeDescription.PhysicalType.NONE, dataTreeId, edge, null);
		// Collections.singletonList is immutable, so callers cannot add further changes to this
		// result.
		return Collections.singletonList(change);
	}

}

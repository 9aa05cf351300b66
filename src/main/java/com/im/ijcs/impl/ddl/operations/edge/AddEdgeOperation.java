/*
 * Produces the model change that attaches an edge to a data tree, where the edge is made of an
 * entity id and a relationship id. The three ids must be set through the setters before execution.
 * executeImpl then emits exactly one CREATE change whose parent is the data tree id.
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
 * Adds a relationship to a DataTree vertex.
 */
public class AddEdgeOperation extends AbstractOperation {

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
		// Both type tags are NONE, and the old item is null because no edge exists before
		// creation.
		ModelChangeDescription change =
			new ModelChangeDescription(getOperationId(), ModelChangeDescription.ChangeType.CREATE, ModelChangeDescription.MetaDataType.NONE,
				ModelChangeDescription.PhysicalType.NONE, dataTreeId, null, edge);
		// Collections.singletonList is immutable, so callers cannot add further changes to this
		// result.
		return Collections.singletonList(change);
	}

}

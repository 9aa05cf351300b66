package com.im.ijcs.impl.ddl.operations.datatree;

import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractUpdateDFItemOperation;

/**
 * Updates a DataTree definition.
 */
public class UpdateDataTreeOperation extends AbstractUpdateDFItemOperation {

	/**
	 * Stored and exposed only; fixNewDTO does not read it.
	 */
	private String dataTreeCreationOperationId;

	// === Getters and Setters ======================================================================

	/**
	 * @return the dataTreeCreationOperationId
	 */
	public String getDataTreeCreationOperationId() {
		return dataTreeCreationOperationId;
	}

	/**
	 * @param dataTreeCreationOperationId
	 *            the dataTreeCreationOperationId to set
	 */
	public void setDataTreeCreationOperationId(String dataTreeCreationOperationId) {
		this.dataTreeCreationOperationId = dataTreeCreationOperationId;
	}

	// === Object ================================================================================

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Update data tree operation ").append("[DataTree=").append(getOldItem()).append("]");
		return builder.toString();
	}

	// === Protected =================================================================================

	@Override
	protected ItemPersistentInfo fixNewDTO(InvocationDescription invDesc) {
		// Rebuilds the new DataTreeInfo from the new item, keeping the existing tree's sort info,
		// views, queries and scripts. getNewItem() and getOldItem() must be DataTreeInfos,
		// otherwise the cast throws ClassCastException.
		return new DataTreeInfo(((DataTreeInfo) getNewItem()), ((DataTreeInfo) getOldItem()).getSortInfo(),
				((DataTreeInfo) getOldItem()).getViews(), ((DataTreeInfo) getOldItem()).getQueries(), ((DataTreeInfo) getOldItem()).getScripts());
	}

	@Override
	protected ModelChangeDescription.MetaDataType getMetaDataType() {
		return ModelChangeDescription.MetaDataType.SCHEMA_ITEM;
	}

	@Override
	protected ModelChangeDescription.PhysicalType getPhysicalType() {
		return ModelChangeDescription.PhysicalType.DATATREE;
	}

}

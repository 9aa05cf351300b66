/*
 * Update operation for a schema item. It supplies the base class with the SCHEMA_ITEM metadata
 * type and the IJCSCHEMA physical type, and labels itself by the pre-update item.
 */
package com.im.ijcs.impl.ddl.operations.schema;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractUpdateDFItemOperation;

public class UpdateSchemaOperation extends AbstractUpdateDFItemOperation {

	public UpdateSchemaOperation() {
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The label shows the item from before the update, as returned by getOldItem.
		builder.append("Update schema operation [Schema=").append(getOldItem()).append("]");
		return builder.toString();
	}

	@Override
	protected ModelChangeDescription.MetaDataType getMetaDataType() {
		return ModelChangeDescription.MetaDataType.SCHEMA_ITEM;
	}

	@Override
	protected ModelChangeDescription.PhysicalType getPhysicalType() {
		return ModelChangeDescription.PhysicalType.IJCSCHEMA;
	}
	
	
}

/*
 * Static helpers that map schema records onto info objects. They resolve the concrete info class
 * for an implementation type, read relationship XML, fill in a missing join-table schema, and copy
 * a custom-item record into an item builder.
 */
package com.im.ijcs.impl.util;

import com.chemaxon.ijc.db.dao.schema.api.IjcCustomItemsDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDto;
import com.google.common.base.Preconditions;
import com.im.ijcs.api.ddl.ImplTypeInfoProvider;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.AbstractItemConfigInfo;
import com.im.ijcs.api.ddl.dto.AbstractItemInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.ImplTypeInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.RelationshipV1Info;
import com.im.ijcs.api.ddl.dto.UserItemInfo;

import org.openide.util.Lookup;

public final class DtoUtils {

    private DtoUtils() {
    }

    public static <T extends ImplTypeInfo> Class<? extends T> getInfo(Class<T> baseClass, String implType) {
        // Providers are asked in the order the default Lookup returns them, and the first non-null
        // answer wins. Only when none answers do the built-in fallbacks apply, and any other base
        // class throws IllegalArgumentException.
        for (ImplTypeInfoProvider prov : Lookup.getDefault().lookupAll(ImplTypeInfoProvider.class)) {
            Class<? extends T> i = prov.getType(baseClass, implType);
            if (i != null) {
                return i;
            }
        }

        if (baseClass.equals(AbstractEntityInfo.class)) {
            return (Class<? extends T>) EntityInfo.class;
        } else if (baseClass.equals(AbstractFieldInfo.class)) {
            return (Class<? extends T>) FieldInfo.class;
        }

        throw new IllegalArgumentException("Base class " + baseClass + " not supported.");
    }

    public static RelationshipInfo getRelationship(IjcSchemaDto relItem) {
        RelationshipInfo relInfo;
        String xml = relItem.getData();

        // Records of this v1 type are unmarshalled as RelationshipV1Info and converted; every
        // other type is read directly as RelationshipInfo.
        if (relItem.getImplType().equals("IJC_Default_Implementation_v1_DBStandardRelationship")) {
            RelationshipV1Info v1 = InfoUtils.unmarshall(xml, RelationshipV1Info.class);
            relInfo = new RelationshipInfo(v1);
        } else {
            relInfo = InfoUtils.unmarshall(xml, RelationshipInfo.class);
        }
        return relInfo;
    }

    public static RelationshipInfo fixSchemaNameForRelationship(RelationshipInfo relInfo, String defaultSchema) {
        final RelationshipInfo.JoinTableDTO joinTable = relInfo.getJoinTable();
        if (joinTable != null) {
            final String schemaName = joinTable.getSchemaName();
            // Only a join table with no schema gets the default. For example, a null schema with
            // default "S" yields the new info from updateJoinSchemaName, while an existing schema
            // or a null default returns the argument unchanged.
            if (schemaName == null && defaultSchema != null) {
                relInfo = relInfo.updateJoinSchemaName(defaultSchema);
            }
        }
        return relInfo;
    }

    public static <T extends UserItemInfo> T buildUserItemFromDTO(IjcCustomItemsDto dto, AbstractItemInfo.AbstractBuilder<T> builder) {
        builder.setSchemaId(dto.getSchemaId());
        // An absent description or name is passed to the builder as null.
        builder.setDescription(dto.getDescription().orNull());
        builder.setId(dto.getId());
        builder.setParentId(dto.getParentId());
        builder.setImplType(dto.getImplType());
        builder.setOwner(dto.getOwnerName());
        builder.setName(dto.getName().orNull());
        builder.setSharing(dto.getSharing());
        builder.setCreatedOn(dto.getCreatedOn());
        builder.setChangedOn(dto.getChangedOn());
        builder.setCreatedBy(dto.getCreatedBy());
        builder.setChangedBy(dto.getChangedBy());

        if (builder instanceof AbstractItemConfigInfo.AbstractBuilder) {
            AbstractItemConfigInfo.AbstractBuilder<?> configBuilder = (AbstractItemConfigInfo.AbstractBuilder<?>) builder;
            // Only config builders receive contents and size, and missing contents become an empty
            // string.
            configBuilder.setConfig(dto.getContents().or(""));
            configBuilder.setSize(dto.getSize());
        }

        T item = builder.build();

        // The built item's generic type must equal the record's; otherwise Preconditions throws
        // IllegalStateException after the build has already run.
        Preconditions.checkState(dto.getGenericType().equals(item.getGenericType()), "Generic type doesn't match");

        return item;
    }
}

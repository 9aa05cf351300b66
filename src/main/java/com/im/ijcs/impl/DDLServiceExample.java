/*
 * Starts the schema service from a Spring XML context, drives it as a host would, and prints what
 * it reads back. The first call stores the schema's root item under the service's own schema id.
 * The batch that follows links its operations by ids: the entity names that schema id as its
 * parent, the field names the entity's item id "compounds" as its parent, and both name the table
 * operation's id "table" as the source of their table. Finally the model is read and walked entity
 * by entity.
 */
package com.im.ijcs.impl;

import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.feedback.DFServerFeedbackImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the schema service from its Spring context (ddl-service.xml, settings in
 * ddl-service.properties) and does a host's part once: creates the schema's root item, adds a
 * table with an entity and a field on it, and prints the model read back from the database.
 */
public final class DDLServiceExample {

    private DDLServiceExample() {
    }

    public static void main(String[] args) {
        // The try-with-resources closes the context, and with it the beans it created, when main
        // ends, even when a call throws.
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("ddl-service.xml")) {
            DDLService ddl = context.getBean(DDLService.class);
            String schemaId = ddl.getSchemaID();

            // The config is the schema's XML, carrying the same id and impl type as the
            // operation's own properties.
            ddl.performOperation(operation("metadata-add-schema-item-operation", "root",
                    "schemaId", schemaId, "itemId", schemaId, "genericType", "SCHEMA",
                    "implType", "IJC_Default_Implementation_v1_DBSchema",
                    "config", "<schema><id>" + schemaId + "</id><name>Example schema</name>"
                            + "<implType>IJC_Default_Implementation_v1_DBSchema</implType></schema>"),
                    new DFServerFeedbackImpl());

            // The table operation is listed first because the entity and field name it as their
            // tableCreationOperationId. The field's column lists hold one entry per column, here
            // one; defaultValues uses Collections.singletonList because List.of rejects a null
            // element.
            ddl.performOperations(Arrays.asList(
                    operation("add-table-std-operation", "table",
                            "tableName", "COMPOUNDS", "primaryKeyColumnName", "CD_ID",
                            "extraColumns", "NAME VARCHAR(200)"),
                    operation("add-entity-operation", "entity",
                            "schemaId", schemaId, "parentId", schemaId, "itemId", "compounds",
                            "itemName", "Compounds", "implType", "IJC_Default_Implementation_v1_DBEntityStandard",
                            "tableCreationOperationId", "table", "primaryKeyColumnName", "CD_ID"),
                    operation("add-field-operation", "field",
                            "schemaId", schemaId, "parentId", "compounds", "itemId", "compounds-name",
                            "itemName", "Name", "implType", "IJC_Default_Implementation_v1_DBFieldText",
                            "tableCreationOperationId", "table",
                            "columnNames", List.of("NAME"), "columnJdbcTypes", List.of(java.sql.Types.VARCHAR),
                            "defaultValues", Collections.singletonList(null), "oracleTexts", List.of(false))),
                    new DFServerFeedbackImpl());

            // The model is read as the service's own user name with an empty role list.
            ModelInfo model = ddl.getModel(new DFUser(ddl.getUserName(), Collections.emptyList()), true,
                    new DFServerFeedbackImpl());
            System.out.println("Schema " + model.getSchema().getName() + ":");
            for (AbstractEntityInfo entity : model.getSchema().getEntities()) {
                System.out.println("  entity " + entity.getName() + " (" + entity.getId() + ")");
                for (AbstractFieldInfo field : entity.getFields()) {
                    System.out.println("    field " + field.getName() + " (" + field.getId() + ")");
                }
            }
        }
    }

    /**
     * Turns alternating name and value arguments into property values. For example, ("tableName",
     * "COMPOUNDS", "primaryKeyColumnName", "CD_ID") gives two properties. An odd count fails with
     * ArrayIndexOutOfBoundsException at the last name, and a name that is not a String fails with
     * ClassCastException.
     */
    private static OperationDefinition operation(String name, String id, Object... nameValuePairs) {
        MutablePropertyValues pvs = new MutablePropertyValues();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            pvs.add((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return new OperationDefinition(name, id, pvs);
    }
}

package com.im.ijcs.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.ModelInfo;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The start: the Spring context creates and joins the service, the table manager and the operations. */
class StartTest {

    @Test
    void tableEntityAndFieldAddedThroughTheContextComeBackInTheModel() {
        try (ServiceFixture f = ServiceFixture.withSchema()) {
            f.run(ServiceFixture.op("add-table-std-operation", "table", "tableName", "COMPOUNDS",
                            "primaryKeyColumnName", "CD_ID", "extraColumns", "NAME VARCHAR(200)"),
                    ServiceFixture.op("add-entity-operation", "entity", "schemaId", f.schemaId(), "parentId", f.schemaId(),
                            "itemId", "compounds", "itemName", "Compounds",
                            "implType", "IJC_Default_Implementation_v1_DBEntityStandard",
                            "tableCreationOperationId", "table", "primaryKeyColumnName", "CD_ID"),
                    ServiceFixture.op("add-field-operation", "field", "schemaId", f.schemaId(), "parentId", "compounds",
                            "itemId", "compounds-name", "itemName", "Name", "implType", "IJC_Default_Implementation_v1_DBFieldText",
                            "tableCreationOperationId", "table", "columnNames", List.of("NAME"),
                            "columnJdbcTypes", List.of(java.sql.Types.VARCHAR),
                            "defaultValues", Collections.singletonList(null), "oracleTexts", List.of(false)));

            ModelInfo model = f.model(true, "admin");
            List<AbstractEntityInfo> entities = model.getSchema().getEntities();
            assertEquals(1, entities.size());
            assertEquals("Compounds", entities.get(0).getName());
            assertEquals("NAME", ((com.im.ijcs.api.ddl.dto.FieldInfo) entities.get(0).getFields().get(0)).getDbcolumns().get(0).getName());
        }
    }
}

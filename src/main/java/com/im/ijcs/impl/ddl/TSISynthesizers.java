package com.im.ijcs.impl.ddl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.api.ddl.TableManagerAccessor;
import com.im.ijcs.api.ddl.TableSetInfoFromDTOProvider;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

/**
 * A synthesizer converts an object from the data transfer layer <code>DTO</code>
 * (Data Transfer Object) layer with a knowledge of a table(s) structure into
 * an immutable table set info (TsI) object. TsI describes the fields
 * in the table(s) and their mapping in such a table(s). TsI object is necessary
 * to construct a query in the correct SQL dialect from Fluent API query and it
 * is also necessary for bulk insert operations with multiple target destinations.
 */
final class TSISynthesizers {


   /**
    * Logs at INFO when synthesis is skipped for input-related reasons, and at WARNING or SEVERE
    * when a table set info cannot be produced.
    */
   private static final Logger LOG = Logger.getLogger(TSISynthesizers.class.getName());


    private TSISynthesizers() {
    }


    /**
     * Synthesizes a collection of table set info objects from a list of <code>DTO</code>.
     * Based on the synthesis result the caller is then able to execute metadata
     * checks or to create a TsI for an arbitral contributor or for the jChem schema.
     * The algorithm knows nothing about the jChem schema particulars (such as, for
     * instance, a mapping of a molecule field to fully computable computable column).
     *
     * The return collection is not immutable as the caller can iterate over it and
     * obtain the table names from table set info objects.
     *
     * @param entities an instance of a <code>DTO</code> object
     * @param tableManager a reference to table manager
     * @param feedback feedback
     * @param metadataCheckOnly if <code>true</code>, no TsI is created
     *                          and only the metadata checks are executed
     * @return collection of TsI objects or <code>null</code> if metadata checks fail
     */
    static Collection<? extends TableSetInfo> synthesizeTsi(
            final List<? extends AbstractEntityInfo> entities,
            final JChemTableManagerImpl tableManager,
            final DFFeedback feedback,
            final boolean metadataCheckOnly) {

        // Results are keyed by the first table name of each table set info. A later entity
        // producing the same name replaces the earlier result.
        final Map<SchemaQualifiedName, TableSetInfo> tableSetInfos = new HashMap<>();

        for (final AbstractEntityInfo aei : entities) {

            // Currently, synthesis of an unknown TsI implementation type is
            // not supported.
            if (!(aei instanceof EntityInfo)) {
                // Entities that are not EntityInfo are skipped silently rather than failing the
                // whole batch.
                continue;
            }

            final EntityInfo ei = (EntityInfo) aei;

            // A missing table type or other-table-names list aborts the whole synthesis with null,
            // not just this entity. Partial results collected so far are discarded.
            if (ei.getTableType() == null) {
                LOG.log(Level.INFO, "EntityInfo({0}) does not have <table-type/> element, "
                        + "cannot synthesize", ei.getName());
                return null;
            }

            if (ei.getOtherTableNames() == null) {
                LOG.log(Level.INFO, "EntityInfo({0}) does not have <other-table-names/> element, "
                        + "cannot synthesize", ei.getName());
                return null;
            }

            // The synthesis of columns must follow an immutable recipe. Once one of the columns
            // cannot be synthesized, the synthesis is stopped for all other columns
            final Map<Integer, Map<String, DBColInfo>> columnsMap;

            // processColumns returning null means the metadata check failed, which aborts
            // everything. An exception, by contrast, skips only this entity.
            try {
                // Synthesis of data table columns
                columnsMap = processColumns(ei, tableManager.getDatabasePlatform().getDBInfo());
                if (columnsMap == null) {
                    return null;
                }
            } catch (final ThreadDeath td) {
                throw td;
            } catch (final Throwable t) {
                // Catches Throwable on purpose
                LOG.log(Level.INFO, "Failed to synhesise columns from EntityInfo: " + ei, t);
                continue;
            }

            // In check-only mode the result is always an empty, non-null collection when every
            // check passes, so null alone signals a failed check.
            if (metadataCheckOnly) {
                continue;
            }

            final List<DBTableInfo> tableInfos;

            try {
                // Synthesis of DBTableInfo objects (primary and secondary tables)
                tableInfos = processTables(ei, columnsMap, tableManager);
            } catch (final ThreadDeath td) {
                throw td;
            } catch (final Throwable t) {
                // Catches Throwable on purpose
                LOG.log(Level.INFO, "Failed to synhesise tables from EntityInfo: " + ei, t);
                continue;
            }

            final TableSetInfo tsi;

            try {
                // Synthesis of table set info
                tsi = createTsi(ei, tableInfos, tableManager);
            } catch (final ThreadDeath td) {
                throw td;
            } catch (final Throwable t) {
                // Catches Throwable on purpose
                LOG.log(Level.INFO, "Failed to create TableSetInfo for EntityInfo: " + ei, t);
                continue;
            }


            if (tsi != null) {
                // Index 0 is relied on to be the primary table name, matching the primary-first
                // ordering of processTables.
                tableSetInfos.put(tsi.getTableNames()[0], tsi);
            }
        }

        return tableSetInfos.values();
    }


    /**
     * Process column info to Database Column Infos. The table indexes are mapped to
     * Database Column Info collections
     *
     * @param ei the EntityInfo containing the info to synth the columns for.
     * @param dbInfo the DB info needed for the columns.
     * @return Map from table index to column Infos. Table index {@code 0} is the primary, tables with table
     * index {@code > 0} are the secondary tables.
     */
    private static Map<Integer, Map<String, DBColInfo>> processColumns(final EntityInfo ei, final DBDatabaseInfo dbInfo) {

        // Keys are table indexes: 0 is the primary table and 1..n follow the order of
        // getOtherTableNames.
        final Map<Integer, Map<String, DBColInfo>> columnsMap = new HashMap<>();

        for (final AbstractFieldInfo afi : ei.getFields()) {

            if (!(afi instanceof FieldInfo)) {
                continue;
            }

            final FieldInfo fi = (FieldInfo) afi;
            Map<String, DBColInfo> columnInfos = columnsMap.get(fi.getTableIndex());
            if (columnInfos == null) {
                columnInfos = new HashMap<>();
                columnsMap.put(fi.getTableIndex(), columnInfos);
            }

            for (final FieldInfo.ColumnInfo ci : fi.getDbcolumns()) {

                // Any column not at LAST_VERSION, without a jdbcType (0), or without an
                // oracleTextIndex flag makes the whole entity unsynthesizable, so null is
                // returned.
                if (FieldInfo.ColumnInfo.LAST_VERSION != ci.getVersion()) {
                    LOG.log(Level.INFO, "EntityInfo({0}).FieldInfo({1}).ColumnInfo({2}) is of old version "
                            + "({3}, current {4}), cannot synthesize",
                            new Object[] {ei.getName(), fi.getName(), ci.getName(), ci.getVersion(),
                        FieldInfo.ColumnInfo.LAST_VERSION
                    });
                    return null;
                }

                final int jdbcType = ci.getJdbcType();
                if (jdbcType == 0) {
                    LOG.log(Level.INFO, "EntityInfo({0}).FieldInfo({1}).ColumnInfo({2}) does not have 'jdbcType' "
                            + "attribute, cannot synthesize",
                            new Object[] {ei.getName(), fi.getName(), ci.getName()});
                    return null;
                }

                final Boolean oracleTextIndexPresent = ci.isOracleTextIndex();
                if (oracleTextIndexPresent == null) {
                    LOG.log(Level.INFO, "EntityInfo({0}).FieldInfo({1}).ColumnInfo({2}) does not have 'oracleTextIndex' "
                            + "attribute, cannot synthesize", new Object[] {ei.getName(), fi.getName(), ci.getName()});
                    return null;
                }

                final DBColInfo dbci = new DBColInfo(ci.getName(), dbInfo.nativeType(jdbcType, null),
                        fi.getRequired() == AbstractFieldInfo.Required.TRUE,
                        ci.getDefaultValue(), DBColInfo.ImplementationType.STANDARD_COLUMN,
                        oracleTextIndexPresent.booleanValue());
                // Columns are keyed by name within a table, so a repeated name in the same table
                // keeps only the last definition.
                columnInfos.put(dbci.getColumnName(), dbci);

                // A CD_FORMULA column always brings a companion sortable-formula column with the
                // same native type. It is nullable with no default, and its name is lower-cased
                // when the platform converts names to lower case.
                if (JChemCols.CD_FORMULA.name().equalsIgnoreCase(ci.getName())) {
                    final DBColInfo dbciSortableFormula = new DBColInfo(dbInfo.convertNamesToLowerCase()
                            ? JChemCols.CD_SORTABLE_FORMULA.lowerCase() : JChemCols.CD_SORTABLE_FORMULA.name(),
                            dbInfo.nativeType(jdbcType, null),
                            false, null, DBColInfo.ImplementationType.STANDARD_COLUMN, false);
                    columnInfos.put(dbciSortableFormula.getColumnName(), dbciSortableFormula);
                }
            }
        }

        return columnsMap;
    }


    /**
     * Process the table infos. First the primay table is created from the EntityInfo; afterwards
     * all secondary tables are built
     *
     * @param ei the Entity Info object to process
     * @param columnsMap the columns map previously created from the EntityInfo
     * @param tableManager the table manager to use in with the created tables
     * @return a list containing all DBTableinfo syntheized. The first element is the 
     * primary table info, all others secondary tables.
     */
    private static List<DBTableInfo> processTables(final EntityInfo ei, 
            final Map<Integer, Map<String, DBColInfo>> columnsMap,
            final JChemTableManagerImpl tableManager) {

        final List<DBTableInfo> tableInfos = new ArrayList<>();

        // Build primary table first
        final SchemaQualifiedName primarySqn = new SchemaQualifiedName(ei.getSchemaName(), ei.getTableName());
        final List<DBColInfo> primaryTableColumns = new ArrayList<>();
        // The primary table may have no fields of its own, in which case it gets only pseudo
        // columns.
        final Map<String, DBColInfo> primaryTableColumnInfos = columnsMap.get(0);

        if (primaryTableColumnInfos != null) {
            primaryTableColumns.addAll(primaryTableColumnInfos.values());
        }

        ((AbstractDatabasePlatform) tableManager.getDatabasePlatform()).addPseudoColumnInfos(primaryTableColumns, null);
        
        // valueOf throws for a table type string that is not an exact enum constant name, and a
        // missing primary key column throws a NullPointerException; the caller catches both and
        // skips the entity.
        final SyntheticTableInfo primarySti = new SyntheticTableInfo(primarySqn, 
                DBTableInfo.Type.valueOf(ei.getTableType()),
                primaryTableColumns, Collections.singletonList(ei.getPrimaryKeyColumn().getName()), ei.getSql());
        tableInfos.add(primarySti);

        // Build secondary table infos next
        int idx = 1;
        // idx pairs each secondary table with its column map by position. For example, the second
        // name in the list gets the columns with table index 2. Any column map with an index
        // beyond the list is ignored.
        for (SchemaQualifiedName secondarySqn : ei.getOtherTableNames()) {

            final List<DBColInfo> secondaryTableColumns = new ArrayList<>();
            final Map<String, DBColInfo> secondaryTableColumnInfos = columnsMap.get(idx);
            if (secondaryTableColumnInfos != null) {
                secondaryTableColumns.addAll(secondaryTableColumnInfos.values());
            }
  
            ((AbstractDatabasePlatform) tableManager.getDatabasePlatform()).addPseudoColumnInfos(secondaryTableColumns, null);

            // Secondary tables have no primary key columns
            final SyntheticTableInfo secondarySti = new SyntheticTableInfo(secondarySqn, DBTableInfo.Type.TABLE,
                                         secondaryTableColumns, Collections.<String>emptyList(), null);
            tableInfos.add(secondarySti);
            idx++;
        }

        return tableInfos;
    }


    /**
     * Uses the lookup all default pattern get all providers of type
     * {@link TableSetInfoFromDTOProvider}. For each instance the method
     * {@link TableSetInfoFromDTOProvider#createTsi(com.im.ijcs.api.ddl.dto.EntityInfo, java.util.Collection)
     * } is called and the first non-<code>null</code> result object is returned. TsI is initialized in
     * context with a {@link TableManagerAccessor} to provide the providers with the current
     * table manager.
      *
     * @param ei an entity object
     * @param tableInfos collection of table info objects ordered from
     *                   bottom (primary table) to the top (tertiary table)
     * @return a TsI object or <code>null</code>
     */
    private static TableSetInfo createTsi(
            final EntityInfo ei, final List<DBTableInfo> tableInfos, final JChemTableManagerImpl tableManager) {

        // The primary table must be at index 0 of a non-empty list.
        Preconditions.checkArgument(!tableInfos.isEmpty(), "The table info is empty");

        try {

            return ThreadContext.callInContext(new Callable<TableSetInfo>() {

                @Override
                public TableSetInfo call() throws Exception {

                    final Iterable<? extends TableSetInfoFromDTOProvider> providers =
                            Lookup.getDefault().lookupAll(TableSetInfoFromDTOProvider.class);

                    // Providers come in lookup order, and the first non-null result wins.
                    for (final TableSetInfoFromDTOProvider provider : providers) {
                        final TableSetInfo tsi = provider.createTsi(ei, tableInfos);
                        if (tsi != null) {
                            return tsi;
                        }
                    }

                    LOG.log(Level.WARNING, "Ignoring unknown entity implementation type {0}", ei.getImplType());
                    return null;
                }
            }, ImmutableMap.<Class<?>, Object>of(TableManagerAccessor.class, TableManagerAccessorImpl
                    .create(tableManager)));
        } catch (Exception t) {
            // Only the exception message is logged.
            LOG.log(Level.SEVERE, t.getMessage());
            // Any provider exception yields null, so the entity is skipped the same way as when no
            // provider recognises it.
            return null;
        }
    }
}

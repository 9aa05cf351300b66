// Stand-in for the outside library type com.im.commons.db.ddl.DBItemsCache: the in-memory picture
// of the database's table sets.
package com.im.commons.db.ddl;

import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Caches table sets, one per primary table, and finds them (and their tables) by any member
 * table's name. Names compare ignoring case; an unqualified name means the default schema, and
 * when there is no default schema only table names are compared. Also keeps the database's
 * schemas and the ones in use. Thread-safe.
 */
public final class DBItemsCache {

    private final String defaultSchema;
    private List<String> allSchemas = Collections.emptyList();
    private List<String> usedSchemas = Collections.emptyList();
    /** Sets by the key of their primary table, in the order added. */
    private final Map<SchemaQualifiedName, TableSetInfo> sets = new LinkedHashMap<>();
    /** Sets by the key of each of their tables. */
    private final Map<SchemaQualifiedName, List<TableSetInfo>> byMember = new LinkedHashMap<>();

    /** @param defaultSchemaName the schema unqualified names belong to, may be null */
    public DBItemsCache(String defaultSchemaName) {
        this.defaultSchema = defaultSchemaName;
    }

    /** The default schema, may be null. */
    public String getDefaultSchema() {
        return defaultSchema;
    }

    /** Sets the names of all schemas of the database. */
    public synchronized void setAllSchemas(Collection<String> schemas) {
        allSchemas = Collections.unmodifiableList(new ArrayList<>(schemas));
    }

    /**
     * Sets the schemas in use besides the default one. Call after {@link #setAllSchemas}: a name
     * that matches a known schema ignoring case takes that schema's spelling.
     */
    public synchronized void setUsedSchemas(List<String> schemas) {
        List<String> used = new ArrayList<>();
        for (String s : schemas) {
            used.add(allSchemas.stream().filter(a -> a.equalsIgnoreCase(s)).findFirst().orElse(s));
        }
        usedSchemas = Collections.unmodifiableList(used);
    }

    public synchronized List<String> getUsedSchemas() {
        return usedSchemas;
    }

    private SchemaQualifiedName key(String schema, String table) {
        if (defaultSchema == null) {
            return new SchemaQualifiedName(null, table);
        }
        return new SchemaQualifiedName(schema != null ? schema : defaultSchema, table);
    }

    private SchemaQualifiedName key(SchemaQualifiedName name) {
        return key(name.getSchema(), name.getTable());
    }

    /** Caches the set, replacing the set cached for the same primary table. */
    public synchronized void addTableSetInfo(TableSetInfo tsi) {
        SchemaQualifiedName primary = key(tsi.getTableNames()[0]);
        TableSetInfo old = sets.remove(primary);
        if (old != null) {
            unindex(old);
        }
        sets.put(primary, tsi);
        for (SchemaQualifiedName name : tsi.getTableNames()) {
            List<TableSetInfo> list = byMember.computeIfAbsent(key(name), k -> new ArrayList<>());
            if (!list.contains(tsi)) {
                list.add(tsi);
            }
        }
    }

    /** Removes the set cached for the primary table of {@code tsi}. */
    public synchronized void removeTableSetInfo(TableSetInfo tsi) {
        TableSetInfo old = sets.remove(key(tsi.getTableNames()[0]));
        if (old != null) {
            unindex(old);
        }
    }

    private void unindex(TableSetInfo tsi) {
        for (SchemaQualifiedName name : tsi.getTableNames()) {
            SchemaQualifiedName k = key(name);
            List<TableSetInfo> list = byMember.get(k);
            if (list != null) {
                list.remove(tsi);
                if (list.isEmpty()) {
                    byMember.remove(k);
                }
            }
        }
    }

    /** The sets that contain the table, the one whose primary table it is first; empty when none. */
    public synchronized List<? extends TableSetInfo> getTableSetInfos(SchemaQualifiedName table) {
        SchemaQualifiedName k = key(table);
        List<TableSetInfo> result = new ArrayList<>();
        TableSetInfo primary = sets.get(k);
        if (primary != null) {
            result.add(primary);
        }
        for (TableSetInfo tsi : byMember.getOrDefault(k, Collections.emptyList())) {
            if (tsi != primary) {
                result.add(tsi);
            }
        }
        return result;
    }

    /** The set whose primary table this is, else a set containing the table, else null. */
    public synchronized TableSetInfo getTableSetInfo(String schemaPlusTable) {
        List<? extends TableSetInfo> found = getTableSetInfos(SchemaQualifiedName.valueOf(schemaPlusTable));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The cached info of the table (a member of some cached set), or null. */
    public synchronized DBTableInfo getTableInfo(String schema, String table) {
        SchemaQualifiedName k = key(schema, table);
        for (TableSetInfo tsi : getTableSetInfos(k)) {
            SchemaQualifiedName[] names = tsi.getTableNames();
            for (int i = 0; i < names.length; i++) {
                if (key(names[i]).equals(k)) {
                    return tsi.getTableInfos()[i];
                }
            }
        }
        return null;
    }

    /** "schema.table" of the primary tables of the structure table sets using the property table. */
    public synchronized Set<String> getTablesAssociatedWithPropertyTable(String schemaPlusProptable) {
        SchemaQualifiedName propTable = key(SchemaQualifiedName.valueOf(schemaPlusProptable));
        Set<String> result = new LinkedHashSet<>();
        for (TableSetInfo tsi : sets.values()) {
            if (tsi instanceof AbstractJChemTableSetInfo
                    && propTable.equals(key(((AbstractJChemTableSetInfo) tsi).getPropertyTable()))) {
                result.add(tsi.schemaPlusTable());
            }
        }
        return result;
    }

    /** The names (schema of the table + constraint name) of the unique constraints of all cached tables. */
    public synchronized SchemaQualifiedName[] getConstraintNames() {
        Set<SchemaQualifiedName> names = new LinkedHashSet<>();
        Set<DBTableInfo> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (TableSetInfo tsi : sets.values()) {
            for (DBTableInfo ti : tsi.getTableInfos()) {
                if (ti != null && seen.add(ti)) {
                    for (DBConstraintInfo ci : ti.getUniqueConstraints()) {
                        names.add(new SchemaQualifiedName(ti.getSchema(), ci.getConstraintName()));
                    }
                }
            }
        }
        return names.toArray(new SchemaQualifiedName[0]);
    }

    /** Appends a readable listing of the cache. */
    public synchronized void dump(StringBuilder b) {
        b.append("DBItemsCache: default schema ").append(defaultSchema).append(", used schemas ").append(usedSchemas)
                .append(", ").append(sets.size()).append(" table sets\n");
        for (Map.Entry<SchemaQualifiedName, TableSetInfo> e : sets.entrySet()) {
            b.append("  ").append(e.getKey()).append(" -> ").append(e.getValue()).append('\n');
        }
    }

    /** A separate cache with the same schemas and sets (the sets themselves are shared: they are immutable). */
    @Override
    public synchronized DBItemsCache clone() {
        DBItemsCache copy = new DBItemsCache(defaultSchema);
        copy.allSchemas = allSchemas;
        copy.usedSchemas = usedSchemas;
        for (TableSetInfo tsi : sets.values()) {
            copy.addTableSetInfo(tsi);
        }
        return copy;
    }
}

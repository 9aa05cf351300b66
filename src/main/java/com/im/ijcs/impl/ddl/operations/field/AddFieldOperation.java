/*
 * Builds a FieldInfo for a new schema field and returns it as one CREATE change of type
 * SCHEMA_ITEM/FIELD. Column data comes from the column lists set on the operation, or from
 * DBColInfo items created by an earlier operation in the same invocation when
 * columnCreationOperationId is set. When only tableCreationOperationId is set, the given columns
 * are refreshed from the table set that operation produced. Extra attributes become PropInfo
 * entries, and a URL or script template is attached when a format pattern or script is set. All
 * setters must be called before execution, since executeImpl reads the fields directly.
 */
package com.im.ijcs.impl.ddl.operations.field;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.impl.ddl.operations.AbstractAddDFItemOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class AddFieldOperation extends AbstractAddDFItemOperation {

    private static final Logger LOG = Logger.getLogger(AddFieldOperation.class.getName());
    
    /**
     * Index of the table in the table set that holds the field's columns; it picks the table when
     * columns are looked up in a table set found from an earlier operation.
     */
    private int tableIndex;

    private AbstractFieldInfo.Required required;

    private Map<String, String> extraAttributes;

    /**
     * Id of an earlier operation in the same invocation whose CREATE results supply the columns;
     * when set, any column lists given through setters are discarded and rebuilt.
     */
    private String columnCreationOperationId;

    private String tableCreationOperationId;

    /**
     * Parallel to columnJdbcTypes, defaultValues and oracleTexts: entry i of each list describes
     * column i, and columns are built only when all four lists are non-null.
     */
    private List<String> columnNames;

    private List<Integer> columnJdbcTypes;

    private List<String> defaultValues;

    /**
     * When set, a URL template is built from this pattern; a script set as well takes precedence.
     */
    private String calcTemplateFormatPattern;
    
    private List<String> calcTemplateFieldIds;

    private List<FieldInfo.CalcFieldArgInfo> calcTemplateArgs;
    
    private FieldInfo.Script script;
    
    private List<Boolean> oracleTexts;

    private String owner = null;

    private int sharing;


    public AddFieldOperation(JChemTableManager tm) {
        super(tm);
    }


    public int getTableIndex() {
        return tableIndex;
    }

    public void setTableIndex(int tableIndex) {
        this.tableIndex = tableIndex;
    }

    public AbstractFieldInfo.Required getRequired() {
        return required;
    }

    public void setRequired(AbstractFieldInfo.Required required) {
        this.required = required;
    }


    public Map<String, String> getExtraAttributes() {
        // Collections.unmodifiableMap throws NullPointerException for a null map, so this getter
        // must not be used before setExtraAttributes has been given a map.
        return Collections.unmodifiableMap(extraAttributes);
    }

    public void setExtraAttributes(Map<String, String> xAttributes) {
        this.extraAttributes = xAttributes;
    }

    public String getColumnCreationOperationId() {
        return columnCreationOperationId;
    }

    public void setColumnCreationOperationId(String columnCreationOperationId) {
        this.columnCreationOperationId = columnCreationOperationId;
    }

    public String getTableCreationOperationId() {
        return tableCreationOperationId;
    }

    public void setTableCreationOperationId(String tableCreationOperationId) {
        this.tableCreationOperationId = tableCreationOperationId;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    public List<Integer> getColumnJdbcTypes() {
        return columnJdbcTypes;
    }

    public void setColumnJdbcTypes(List<Integer> columnJdbcTypes) {
        this.columnJdbcTypes = columnJdbcTypes;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<String> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public List<String> getCalcTemplateFieldIds() {
        return calcTemplateFieldIds;
    }
    
    public void setOracleTexts(List<Boolean> oracleTexts) {
        this.oracleTexts = oracleTexts;
    }

    public List<Boolean> getOracleTexts() {
        return oracleTexts;
    }

    public void setCalcTemplateFieldIds(List<String> calcTemplateFieldIds) {
        this.calcTemplateFieldIds = calcTemplateFieldIds;
    }

    public void setCalcTemplateArgs(List<FieldInfo.CalcFieldArgInfo> calcTemplateArgs) {
        this.calcTemplateArgs = calcTemplateArgs;
    }
    
    public List<FieldInfo.CalcFieldArgInfo> getCalcTemplateArgs() {
        return calcTemplateArgs;
    }

    public void setScript(FieldInfo.Script script) {
        this.script = script;
    }

    public FieldInfo.Script getScript() {
        return script;
    }

    
    public String getCalcTemplateFormatPattern() {
        return calcTemplateFormatPattern;
    }

    public void setCalcTemplateFormatPattern(String calcTemplateFormatPattern) {
        this.calcTemplateFormatPattern = calcTemplateFormatPattern;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getSharing() {
        return sharing;
    }

    public void setSharing(int sharing) {
        this.sharing = sharing;
    }

    

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();

        // Name and implementation type are required; a missing one fails with a localized message
        // from the resource bundle before any work is done.
        if (getItemName() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddFieldOperation.class, "EXC_mustSpecifyFieldName"));
        }
        if (getImplType() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddFieldOperation.class,
                    "EXC_mustSpecifyFieldType"));
        }

        TableSetInfo tableSetInfo = null;
                
        // Fresh lists are created so setter values never mix with the columns found; if the
        // earlier operation has no recorded results, the lists stay empty and the field gets no
        // columns.
        if (columnCreationOperationId != null) {
            columnNames = new ArrayList<>();
            columnJdbcTypes = new ArrayList<>();
            defaultValues = new ArrayList<>();
            oracleTexts = new ArrayList<>();
            List<ModelChangeDescription> pastChanges = invDesc.getResults().get(columnCreationOperationId);
            if (pastChanges != null) {
                for (ModelChangeDescription change : pastChanges) {
                    // Only CREATE changes issued by that same operation and carrying a DBColInfo
                    // count; other entries are skipped. Example: two matching column CREATE
                    // changes give two columns, in the order they were recorded.
                    if (columnCreationOperationId.equals(change.getOperationId())
                            && ModelChangeDescription.ChangeType.CREATE == change.getChangeType() && change.getNewItem() instanceof DBColInfo) {
                        DBColInfo ci = (DBColInfo) change.getNewItem();
                        columnNames.add(ci.getColumnName());
                        columnJdbcTypes.add(ci.getJdbcType());
                        defaultValues.add(ci.getDefaultValue());
                        oracleTexts.add(ci.isOracleTextIndexPresent());
                        LOG.log(Level.INFO, "Found DBColInfo from earlier operation: {0}", ci.getColumnName());
                    }
                }
            }
        } else if (tableCreationOperationId != null) {
            // The table set is looked up only in this branch, so the by-name column refresh below
            // applies only to columns given through setters.
            tableSetInfo = findTableSetInfoFromPreviousChanges(invDesc.getResults().get(tableCreationOperationId));
        }
        
        List<FieldInfo.ColumnInfo> cols = new ArrayList<>();
        // If any of the four lists is null, the field is created with an empty column list.
        if (columnNames != null && columnJdbcTypes != null && defaultValues != null && oracleTexts != null) {
            assert columnNames.size() == columnJdbcTypes.size()
                    && columnNames.size() == defaultValues.size() : "Expecting to have JDBC type and default value for each column, but has "
                    + "columnNames=" + columnNames + ", columnJdbcTypes=" + columnJdbcTypes
                    + " and defaultValues=" + defaultValues;
            for (int i = 0; i < columnNames.size(); i++) {
                String name = columnNames.get(i);
                int jdbcType = columnJdbcTypes.get(i);
                String defaultValue = defaultValues.get(i);
                Boolean oText = oracleTexts.get(i);
                if (tableSetInfo != null) {
                    // A column found by name in the chosen table replaces the given name, JDBC
                    // type, default value and text-index flag with its own values; a name not
                    // found keeps the given values.
                    DBColInfo dbColInfo = tableSetInfo.getTableInfos()[tableIndex].getColumn(name);
                    if (dbColInfo != null) {
                        name = dbColInfo.getColumnName();
                        jdbcType = dbColInfo.getJdbcType();
                        defaultValue = dbColInfo.getDefaultValue();
                        oText = dbColInfo.isOracleTextIndexPresent();
                    }
                }
                cols.add(new FieldInfo.ColumnInfo(name, jdbcType, defaultValue, oText));
            }
        }
        // A null attribute map yields null props rather than an empty list, and the check keeps
        // getExtraAttributes from throwing on null.
        List<PropInfo> props = (extraAttributes == null) ? null : InfoUtils.mapToProps(getExtraAttributes());

        LOG.log(Level.INFO, "Creating FieldInfo {0} id={1} type={2}", new Object[]{getItemName(), getItemId(), getImplType()});

        FieldInfo.CalculatedTemplateInfo calculatedTemplate = null;
        // Missing arguments become an empty list so the template factories never receive null
        // arguments; calcTemplateFieldIds is passed as it is.
        List<FieldInfo.CalcFieldArgInfo> args = calcTemplateArgs;
        if(args == null){
            args = Collections.emptyList();
        }
        if (calcTemplateFormatPattern != null) {
            calculatedTemplate = FieldInfo.CalculatedTemplateInfo.createUrlTemplateInfo(calcTemplateFormatPattern, calcTemplateFieldIds, args);
        }
        // Checked after the pattern, so when both are set the script template replaces the URL
        // template.
        if (script != null) {
            calculatedTemplate = FieldInfo.CalculatedTemplateInfo.createCalcTemplateInfo(script, calcTemplateFieldIds, args);
        }
        FieldInfo fi = new FieldInfo(getItemId(), getItemName(), getImplType(),
                required, cols, props, getItemDescription(), tableIndex, calculatedTemplate, owner, sharing);
        // No old item, as the field is new; the parent id comes from the base class.
        changes.add(new ModelChangeDescription(getOperationId(), ModelChangeDescription.ChangeType.CREATE,
                ModelChangeDescription.MetaDataType.SCHEMA_ITEM, ModelChangeDescription.PhysicalType.FIELD,
                getParentId(), null, fi));
        return changes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Add field operation [name=")
                .append(getItemName())
                .append(" id=")
                .append(getItemId())
                .append(" type=")
                .append(getImplType())
                .append("]");

        return builder.toString();
    }
}

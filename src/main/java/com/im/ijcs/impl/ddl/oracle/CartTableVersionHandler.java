/*
 * Base for cartridge-version strategies that add or remove chemical-terms definitions on a
 * cartridge index. Each subclass supplies the cartridge function name and its argument through
 * getFixCTFunctionTerms. The final fixChemTermsDefinitionForJChemIndex turns them into one ALTER
 * INDEX ... PARAMETERS statement and runs it. Database access goes through the wrapped
 * JChemTableManagerImpl, whose platform, JdbcTemplate and data source are exposed to package code.
 */
package com.im.ijcs.impl.ddl.oracle;

import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.util.DBUtils;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;

import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public abstract class CartTableVersionHandler {

    private final JChemTableManagerImpl tableManager;

    public CartTableVersionHandler(JChemTableManagerImpl tableManager) {
        this.tableManager = tableManager;
    }

    DatabasePlatformX getDatabasePlatform() {
        return tableManager.getDatabasePlatform();
    }

    JdbcTemplate getJdbcTemplate() {
        return tableManager.getJdbcTemplate();
    }

    DataSource getDataSource() {
        return tableManager.getDataSource();
    }

    public JChemTableManagerImpl getTableManager() {
        return tableManager;
    }


    public abstract String addChemicalTermsColumnDefinitionForJChemIndex(JChemCartridgeAbstractTableSetInfo desc,
            String columnName, String columnDefinition, String chemicalTermsExpression, DFFeedback feedback);

    /**
     * Implementations return a two-element array with the function name at index 0 and its term at
     * index 1; add chooses between the adding and removing form.
     */
    protected abstract String[] getFixCTFunctionTerms(String columnName, String chemicalTermsExpression, String columnDefinition, boolean add);

    public final void fixChemTermsDefinitionForJChemIndex(JChemCartridgeAbstractTableSetInfo desc, String columnName, String chemicalTermsExpression, String columnDefinition, boolean add, DFFeedback feedback) {
        String[] params = getFixCTFunctionTerms(columnName, chemicalTermsExpression, columnDefinition, add);
        String func = params[0];
        String term = params[1];

        List<String> list = Collections.singletonList(term);
        // The separator is chosen as a string not present in the term, so it cannot clash with
        // text inside the term; its definition is prepended to the parameters.
        String sep = DBUtils.findStringNotPresent(list);
        String sepValueDefinition = JChemTableManagerImpl.createSeparatorStringDefinition(sep);

        // The layout is separator definition, then func=term; for example, func addAutoCalcCt with
        // term "NUMBER;logp()" becomes the separator definition followed by
        // "addAutoCalcCt=NUMBER;logp()".
        String paramsStr = String.format("%s%s=%s", sepValueDefinition, func, term);
        // The assembled parameters are rendered as an SQL VARCHAR literal by the platform's
        // writer, so they can sit inside PARAMETERS(...).
        paramsStr = getDatabasePlatform().getDBInfo().getSQLWriter().writeValueToSQL(paramsStr, DBDatabaseInfo.ColumnSQLType.VARCHAR);

        // The index name from desc is inserted directly, unquoted, in front of the literal.
        String sql = String.format("ALTER INDEX %s PARAMETERS(%s)", desc.getIndexName(), paramsStr);
        getJdbcTemplate().execute(sql);
    }

    /**
     * Tells callers whether the cartridge accepts a caller-chosen column name for chemical-terms
     * columns.
     */
    public abstract boolean supportsNamedChemicalTermsColumns();

}

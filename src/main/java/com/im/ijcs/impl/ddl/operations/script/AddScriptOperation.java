/*
 * Records the creation of a script item. executeImpl fills a ScriptInfo builder with the inherited
 * ownable-item fields plus the script XML, then returns it as one CREATE change of metadata type
 * SCRIPT, physical type NONE, under the parent id. The XML must be set through setScriptXml before
 * execution, because it is read only when the builder is filled.
 */
package com.im.ijcs.impl.ddl.operations.script;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.impl.ddl.operations.AbstractAddOwnableDFItemOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddScriptOperation extends AbstractAddOwnableDFItemOperation {
    private static final Logger LOG = Logger.getLogger(AddScriptOperation.class.getName());

    /**
     * Script configuration XML that fillBuilder copies into the builder's config; it stays null
     * unless setScriptXml is called.
     */
    private String scriptXml;

    public AddScriptOperation(JChemTableManager tm) {
        super(tm);
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        LOG.log(Level.INFO, "Creating ScriptInfo {0} id={1}", new Object[]{getItemName(), getItemId()});
        ScriptInfo.Builder builder = ScriptInfo.builder();
        fillBuilder(builder);
        ScriptInfo scriptInfo = builder.build();
        List<ModelChangeDescription> changes = new ArrayList<>();
        // The change has physical type NONE and a null second id, and the freshly built ScriptInfo
        // travels as its payload.
        changes.add(new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.CREATE,
                ModelChangeDescription.MetaDataType.SCRIPT,
                ModelChangeDescription.PhysicalType.NONE,
                getParentId(), null, scriptInfo));
        return changes;
    }

    /**
     * First lets the superclass copy its shared fields into the builder, then adds the script XML
     * as config, so both end up in the built ScriptInfo.
     */
    private void fillBuilder(ScriptInfo.Builder builder) {
        super.fillBuilder(builder);
        builder.setConfig(getScriptXml());
    }

    @Override
    public String toString() {
        return "Add script operation [" + getItemName() + "]";
    }

    public String getScriptXml() {
        return scriptXml;
    }

    public void setScriptXml(String scriptXml) {
        this.scriptXml = scriptXml;
    }
    
}

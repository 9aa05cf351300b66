package com.im.ijcs.api.ddl.dto;

/**
 * A script; the script XML is its config (generic type "SCRIPT").
 */
public final class ScriptInfo extends AbstractItemConfigInfo {

    /**
     * Private: instances come only from the Builder.
     */
    private ScriptInfo(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getGenericType() {
        return "SCRIPT";
    }

    /** Builder of {@link ScriptInfo}. */
    public static final class Builder extends AbstractItemConfigInfo.AbstractBuilder<ScriptInfo> {

        /**
         * Unlike QueryInfo and PythonScriptInfo, this builder has no payload setter of its own.
         */
        private Builder() {
        }

        @Override
        public ScriptInfo build() {
            return new ScriptInfo(this);
        }
    }
}

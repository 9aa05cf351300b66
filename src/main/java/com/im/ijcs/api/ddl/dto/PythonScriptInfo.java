package com.im.ijcs.api.ddl.dto;

/**
 * A Python script; the script is its config (generic type "PYTHON_SCRIPT").
 */
public final class PythonScriptInfo extends AbstractItemConfigInfo {

    /**
     * Private: instances come only from the Builder.
     */
    private PythonScriptInfo(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getGenericType() {
        // The fixed generic type of this item kind.
        return "PYTHON_SCRIPT";
    }

    /** Builder of {@link PythonScriptInfo}. */
    public static final class Builder extends AbstractItemConfigInfo.AbstractBuilder<PythonScriptInfo> {

        private Builder() {
        }

        /** Sets the payload, which is stored as the item's config. */
        public Builder setPayload(String payload) {
            // Stored unchanged as the config; unlike ListInfo, no size is set here.
            setConfig(payload);
            return this;
        }

        @Override
        public PythonScriptInfo build() {
            return new PythonScriptInfo(this);
        }
    }
}

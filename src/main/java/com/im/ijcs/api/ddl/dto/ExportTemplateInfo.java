package com.im.ijcs.api.ddl.dto;

/**
 * An export template; the template is its config (generic type "EXPORT_TEMPLATE").
 */
public final class ExportTemplateInfo extends AbstractItemConfigInfo {

    private ExportTemplateInfo(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getGenericType() {
        // This is fixed by the class and is not stored.
        return "EXPORT_TEMPLATE";
    }

    /** Builder of {@link ExportTemplateInfo}. */
    public static final class Builder extends AbstractItemConfigInfo.AbstractBuilder<ExportTemplateInfo> {

        private Builder() {
        }

        /** Sets the payload, which is stored as the item's config. */
        public Builder setPayload(String payload) {
            // The template has no field of its own; its only storage is the config.
            setConfig(payload);
            return this;
        }

        @Override
        public ExportTemplateInfo build() {
            // Each call makes a new template from the builder's current values.
            return new ExportTemplateInfo(this);
        }
    }
}

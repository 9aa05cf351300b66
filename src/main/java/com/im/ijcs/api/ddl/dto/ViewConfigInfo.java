/*
 * Carries a view together with its stored configuration. The builder holds everything through the
 * shared abstract builder, and build passes the builder to the private constructor, which hands it
 * to the superclass.
 */
package com.im.ijcs.api.ddl.dto;

/**
 * A view with its configuration (generic type "VIEW").
 */
public final class ViewConfigInfo extends AbstractItemConfigInfo {

    private ViewConfigInfo(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getGenericType() {
        // Same generic type as ViewInfo, so the full and the bare form of a view are stored as one
        // kind.
        return "VIEW";
    }

    /** Builder of {@link ViewConfigInfo}. */
    public static final class Builder extends AbstractItemConfigInfo.AbstractBuilder<ViewConfigInfo> {

        private Builder() {
        }

        @Override
        public ViewConfigInfo build() {
            return new ViewConfigInfo(this);
        }
    }
}

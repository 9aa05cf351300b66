package com.im.ijcs.api.ddl.dto;

/**
 * A view without its configuration (generic type "VIEW"); see {@link ViewConfigInfo} for the full
 * view.
 */
public final class ViewInfo extends AbstractItemInfo {

    private ViewInfo(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getGenericType() {
        return "VIEW";
    }

    /** Builder of {@link ViewInfo}. */
    public static final class Builder extends AbstractItemInfo.AbstractBuilder<ViewInfo> {

        private Builder() {
        }

        @Override
        public ViewInfo build() {
            return new ViewInfo(this);
        }
    }
}

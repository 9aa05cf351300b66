package com.im.ijcs.api.ddl.dto;

/**
 * A view without its configuration (generic type "VIEW"); see {@link ViewConfigInfo} for the full
 * view. As every user item it is a {@link UserItemConfigInfo}, so that the custom-items persister
 * takes it as the old item of a view's delete or update; it has no config (null) and no size (-1).
 */
public final class ViewInfo extends AbstractItemInfo implements UserItemConfigInfo {

    /**
     * Private: instances come only from the Builder.
     */
    private ViewInfo(Builder b) {
        super(b);
    }

    /** Null: a view read without its contents has no config. */
    @Override
    public String getConfig() {
        return null;
    }

    @Override
    public int getSize() {
        // Uses -1, not 0, so "no size" differs from an empty item such as a ListInfo with no
        // values, which has size 0.
        return -1;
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

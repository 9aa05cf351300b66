package com.im.ijcs.api.ddl.dto;

/**
 * A stored query; the query expression is its config (generic type "QUERY").
 */
public final class QueryInfo extends AbstractItemConfigInfo {

    /**
     * Private: instances come only from the Builder.
     */
    private QueryInfo(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getGenericType() {
        // The fixed generic type of this item kind.
        return "QUERY";
    }

    /** Builder of {@link QueryInfo}. */
    public static final class Builder extends AbstractItemConfigInfo.AbstractBuilder<QueryInfo> {

        private Builder() {
        }

        /** Sets the payload, which is stored as the item's config. */
        public Builder setPayload(String payload) {
            // Stored unchanged as the config; unlike ListInfo, no size is set here.
            setConfig(payload);
            return this;
        }

        @Override
        public QueryInfo build() {
            return new QueryInfo(this);
        }
    }
}

package com.im.ijcs.api.ddl.dto;

/**
 * Base of the user items that carry stored contents (config) and a size.
 */
public abstract class AbstractItemConfigInfo extends AbstractItemInfo implements UserItemConfigInfo {

    private final String config;
    private final int size;

    protected AbstractItemConfigInfo(AbstractBuilder<?> b) {
        super(b);
        // Copied from the builder once; later builder calls do not change an item already built.
        this.config = b.config;
        this.size = b.size;
    }

    @Override
    public String getConfig() {
        return config;
    }

    @Override
    public int getSize() {
        return size;
    }

    /**
     * Builder of a config item; the size is -1 (not applicable) unless set.
     *
     * @param <T> the built type
     */
    public abstract static class AbstractBuilder<T> extends AbstractItemInfo.AbstractBuilder<T> {

        private String config;
        private int size = -1;

        protected AbstractBuilder() {
        }

        /**
         * Returns AbstractBuilder<T>, not the concrete builder, so a chain continuing after this
         * call sees only the methods of this class and its bases.
         */
        public AbstractBuilder<T> setConfig(String config) {
            this.config = config;
            return this;
        }

        public AbstractBuilder<T> setSize(int size) {
            this.size = size;
            return this;
        }
    }
}

package com.im.ijcs.api.ddl.dto;

/**
 * An item whose concrete class is chosen by its implementation type (entities and fields; see
 * {@code ImplTypeInfoProvider}).
 */
public interface ImplTypeInfo {
}

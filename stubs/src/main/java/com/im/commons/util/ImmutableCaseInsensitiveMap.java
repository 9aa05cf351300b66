// Stand-in for the outside library type com.im.commons.util.ImmutableCaseInsensitiveMap: a
// read-only map whose String keys are compared without regard to case.
package com.im.commons.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A read-only snapshot of a map, with String keys compared ignoring case (as
 * {@link CaseInsensitiveMap}: keys keep their case, a later key differing only in case wins).
 *
 * @param <V> the value type
 */
public final class ImmutableCaseInsensitiveMap<V> extends AbstractMap<String, V> {

    private final Map<String, V> delegate;

    private ImmutableCaseInsensitiveMap(Map<String, ? extends V> map) {
        CaseInsensitiveMap<String, V> copy = new CaseInsensitiveMap<>();
        copy.putAll(map);
        this.delegate = Collections.unmodifiableMap(copy);
    }

    public static <V> ImmutableCaseInsensitiveMap<V> copyOf(Map<String, ? extends V> map) {
        return new ImmutableCaseInsensitiveMap<>(map);
    }

    @Override
    public V get(Object key) {
        return delegate.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    @Override
    public Set<Entry<String, V>> entrySet() {
        return delegate.entrySet();
    }
}

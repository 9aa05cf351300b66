// Stand-in for the outside library type com.im.commons.util.CaseInsensitiveMap: a map whose
// String keys are compared without regard to case.
package com.im.commons.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A mutable map with String keys compared ignoring case, in insertion order. Keys keep the case
 * they were put with; putting a key that differs only in case replaces the entry, key included.
 *
 * @param <K> the key type, String
 * @param <V> the value type
 */
public class CaseInsensitiveMap<K extends String, V> extends AbstractMap<K, V> {

    private final Map<String, SimpleEntry<K, V>> entries = new LinkedHashMap<>();

    public CaseInsensitiveMap() {
    }

    private static String fold(Object key) {
        return key == null ? null : ((String) key).toLowerCase(Locale.ROOT);
    }

    @Override
    public V put(K key, V value) {
        SimpleEntry<K, V> old = entries.put(fold(key), new SimpleEntry<>(key, value));
        return old == null ? null : old.getValue();
    }

    @Override
    public V get(Object key) {
        SimpleEntry<K, V> e = entries.get(fold(key));
        return e == null ? null : e.getValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return entries.containsKey(fold(key));
    }

    @Override
    public V remove(Object key) {
        SimpleEntry<K, V> old = entries.remove(fold(key));
        return old == null ? null : old.getValue();
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                Iterator<SimpleEntry<K, V>> it = entries.values().iterator();
                return new Iterator<Entry<K, V>>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Entry<K, V> next() {
                        return it.next();
                    }

                    @Override
                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }
}

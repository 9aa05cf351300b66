// Stand-in for the outside library type com.im.commons.util.CaseInsensitiveSet: a set of Strings
// compared without regard to case.
package com.im.commons.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A mutable set of Strings compared ignoring case, in insertion order; the first spelling added
 * is kept.
 */
public class CaseInsensitiveSet extends AbstractSet<String> {

    private final CaseInsensitiveMap<String, Boolean> map = new CaseInsensitiveMap<>();

    public CaseInsensitiveSet() {
    }

    @Override
    public boolean add(String s) {
        if (map.containsKey(s)) {
            return false;
        }
        map.put(s, Boolean.TRUE);
        return true;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public Iterator<String> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}

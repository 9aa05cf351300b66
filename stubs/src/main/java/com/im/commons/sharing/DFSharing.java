// Stand-in for the outside library type com.im.commons.sharing.DFSharing: how an item is shared.
package com.im.commons.sharing;

/**
 * Sharing of a user's item, stored as its int code.
 */
public enum DFSharing {
    /** Only the owner sees the item. */
    PRIVATE(0),
    /** Other users see the item too. */
    SHARED(1);

    private final int code;

    DFSharing(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The constant with the given code; IllegalArgumentException for an unknown code. */
    public static DFSharing fromCode(int code) {
        for (DFSharing s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown sharing code: " + code);
    }
}

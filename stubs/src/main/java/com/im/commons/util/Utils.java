// Stand-in for the outside library type com.im.commons.util.Utils: small static helpers.
package com.im.commons.util;

import java.util.UUID;

/**
 * Static helpers.
 */
public final class Utils {

    private Utils() {
    }

    /** A new globally unique id (a random UUID in its 36-character text form). */
    public static String createGuid() {
        return UUID.randomUUID().toString();
    }
}

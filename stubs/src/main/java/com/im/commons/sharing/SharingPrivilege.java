// Stand-in for the outside library type com.im.commons.sharing.SharingPrivilege: the access a
// caller asks for on shared items.
package com.im.commons.sharing;

/**
 * Access asked for when items are listed for a user.
 */
public enum SharingPrivilege {
    READ
}

// Stand-in for the outside library type IjcCustomItemsDao: DAO over the user-owned custom items and their sharing.
package com.chemaxon.ijc.db.dao.schema.api;

import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.ddl.dto.AbstractItemInfo;
import java.util.List;
import java.util.Map;
import org.springframework.security.core.GrantedAuthority;

/**
 * Custom items (lists, queries, views, scripts, custom fields, ...) with owner and sharing.
 * Reads return what the user may see with the privilege, keyed by parent id.
 */
public interface IjcCustomItemsDao {

    /** Items of the generic type visible to the user, with contents, by parent id. */
    Map<String, List<IjcCustomItemsDto>> getCustomItems(String schemaId, String username, String genericType,
            List<? extends GrantedAuthority> roles, SharingPrivilege privilege);

    /** As {@link #getCustomItems} but without contents. */
    Map<String, List<IjcCustomItemsDto>> getCustomItemsNoData(String schemaId, String username, String genericType,
            List<? extends GrantedAuthority> roles, SharingPrivilege privilege);

    /** The stored item, with contents, of the given info; null when there is none. */
    IjcCustomItemsDto getFullCustomItem(AbstractItemInfo item);

    DFSharing getSharing(String schemaId, String itemId);

    void setSharing(String schemaId, String itemId, DFSharing sharing);

    void addCustomItem(IjcCustomItemsDto item);

    /** Rewrites the item except its size and sharing; the invoker is recorded as the changer. */
    void updateCustomItem(String invokerUsername, IjcCustomItemsDto item);

    void deleteCustomItem(String schemaId, String itemId);
}

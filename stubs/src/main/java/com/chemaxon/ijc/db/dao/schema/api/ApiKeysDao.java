// Stand-in for the outside library type ApiKeysDao: DAO over API keys.
package com.chemaxon.ijc.db.dao.schema.api;

import java.util.List;

/**
 * API keys of a schema's users with their roles.
 */
public interface ApiKeysDao {

    List<ApiKeyDto> getApiKeys(String schemaId);

    void addApiKey(ApiKeyDto key);

    /** Rewrites the key with the same id. */
    void updateApiKey(ApiKeyDto key);

    void deleteApiKey(String id);
}

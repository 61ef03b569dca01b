/*
 * Stand-in for the platform's EntityMetadataCache: one MainEntityType per entity key.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String key) {
        return TYPES.computeIfAbsent(key, MainEntityType::new);
    }
}

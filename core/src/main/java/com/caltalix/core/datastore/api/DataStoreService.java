package com.caltalix.core.datastore.api;

import java.util.List;

/**
 * Stores objects under a key
 */
public interface DataStoreService {

    <T> List<T> get(String key, Class<T> t) throws Exception;

    <T> void store(String key, T value, Class<T> t) throws Exception;

    boolean remove(String key);
}

package com.caltalix.core.mapping.api;

/**
 * Maps objects to JSON and back
 */
public interface MappingService {

    /**
     * @return the object of the given class that the JSON text describes
     */
    <T> T mapToObject(String json, Class<T> t) throws Exception;

    /**
     * @param typeField
     *            the JSON member that holds the fully qualified class name of
     *            a CaltalixType
     * @return the object of that type that the JSON text describes
     */
    Object mapToObject(String json, String typeField) throws Exception;

    /**
     * @return the JSON text of the object
     */
    String mapToString(Object o) throws Exception;
}

package com.caltalix.core.impl;

import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.types.CaltalixType;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

/**
 * MappingService on Gson
 */
public class MappingServiceImpl implements MappingService {

    private final Gson gson = new Gson();

    /*
     * (non-Javadoc)
     * 
     * @see com.caltalix.core.mapping.api.MappingService#mapToObject(java.lang.String, java.lang.Class)
     */
    public <T> T mapToObject(String json, Class<T> t) throws Exception {
        return gson.fromJson(json, t);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.caltalix.core.mapping.api.MappingService#mapToObject(java.lang.String, java.lang.String)
     */
    public Object mapToObject(String json, String typeField) throws Exception {
        String typeName = JsonParser.parseString(json).getAsJsonObject().get(typeField).getAsString();
        Class<?> type = Class.forName(typeName, true, getClass().getClassLoader());
        if (!CaltalixType.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(typeName + " is not a CaltalixType");
        }
        return gson.fromJson(json, type);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.caltalix.core.mapping.api.MappingService#mapToString(java.lang.Object)
     */
    public String mapToString(Object o) throws Exception {
        return gson.toJson(o);
    }
}

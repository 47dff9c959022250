/*
 * greenDAO property converter that stores a map as a JSON text column through Gson and parses it
 * back into a HashMap when read.
 */
package com.syvonix.finochat.model.db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores an event's parameters as JSON text; numbers read back as Double.
 */
public class MapConverter implements PropertyConverter<Map<String, Object>, String> {
    private final Gson gson = new Gson();

    @Override
    public Map<String, Object> convertToEntityProperty(String databaseValue) {
        // A null column reads back as an empty map rather than null, while a null map is written
        // as a null column.
        if (databaseValue == null) {
            return new HashMap<>();
        }
        // Gson's generic Object mapping returns nested JSON objects as its own map type and arrays
        // as lists.
        return gson.fromJson(databaseValue, new TypeToken<HashMap<String, Object>>() {
        }.getType());
    }

    @Override
    public String convertToDatabaseValue(Map<String, Object> entityProperty) {
        return entityProperty == null ? null : gson.toJson(entityProperty);
    }
}

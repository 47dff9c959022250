/*
 * Lets greenDAO keep a SecurityWall in one text column by writing it as JSON with Gson and parsing
 * it back.
 */
package com.syvonix.finochat.model.db;

import com.google.gson.Gson;
import com.syvonix.finochat.model.space.SecurityWall;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * Stores a file's security wall as its JSON text.
 */
public class SecurityWallConverter implements PropertyConverter<SecurityWall, String> {
    private final Gson gson = new Gson();

    @Override
    public SecurityWall convertToEntityProperty(String databaseValue) {
        // A null column gives a null wall, so a row saved without a wall loads without one.
        return databaseValue == null ? null : gson.fromJson(databaseValue, SecurityWall.class);
    }

    @Override
    public String convertToDatabaseValue(SecurityWall entityProperty) {
        return entityProperty == null ? null : gson.toJson(entityProperty);
    }
}

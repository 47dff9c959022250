/*
 * Lets greenDAO keep a GroupDynamic.Submenu in one text column by writing it as JSON through Gson
 * and parsing it back.
 */
package com.syvonix.finochat.model.db;

import com.google.gson.Gson;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * Stores a contacts group's submenu link as its JSON text.
 */
public class SubmenuConverter implements PropertyConverter<GroupDynamic.Submenu, String> {
    private final Gson gson = new Gson();

    @Override
    public GroupDynamic.Submenu convertToEntityProperty(String databaseValue) {
        return databaseValue == null ? null : gson.fromJson(databaseValue, GroupDynamic.Submenu.class);
    }

    @Override
    public String convertToDatabaseValue(GroupDynamic.Submenu entityProperty) {
        // Null maps to a null column in both directions, so an unset submenu stays unset.
        return entityProperty == null ? null : gson.toJson(entityProperty);
    }
}

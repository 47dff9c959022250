package org.gallarel.androidsdk.rest.model.message;

/**
 * A cell of a table message: a value and a second line, each with its color.
 */
public class ListItem {
    public String value;

    public String color;

    public String subvalue;

    public String subcolor;
}

package com.syvonix.finochat.model.contact.profile;

import java.util.List;
import java.util.Map;

/**
 * A user's organisation profile. organization lists the departments (items) of one organisation
 * type; extras are further label/value rows; menus are the actions offered on the profile page.
 */
public class ProfileResp {
    public String name;
    public String gender;
    public String mobile;
    public boolean senior;
    public boolean encryptFlag;
    public boolean initialPass;
    public String hotline;
    public String email;
    public String employeeId;
    public String position;
    public String organizationName;
    public Organization organization;
    public Map<String, String> extras;
    public List<ProfileMenu> menus;

    public static class Organization {
        public String type;
        public List<Item> items;
    }

    public static class Item {
        public String id;
        public String name;
    }
}

package com.syvonix.finochat.model.contact.branch;

import com.syvonix.finochat.model.db.Organization;
import com.syvonix.finochat.model.db.OrganizationUser;

import java.util.ArrayList;

/**
 * One level of the organisation tree: its sub-branches and its users; count is the number of
 * entries (also for the lists the app builds from its own tables).
 */
public class BranchesList {
    public ArrayList<Organization> branches;
    public ArrayList<OrganizationUser> users;

    public int getCount() {
        return (branches == null ? 0 : branches.size()) + (users == null ? 0 : users.size());
    }
}

package com.syvonix.finochat.model.contact;

import android.view.View;

import com.syvonix.finochat.model.contact.branch.BranchesList;
import com.syvonix.finochat.model.db.Friend;
import com.syvonix.finochat.model.db.GroupDynamic;

import java.util.ArrayList;

/**
 * A group row of the contacts list. groupType tells which fields it uses: "GroupContact" lists
 * contacts, "GroupFix" holds a list of ContactGroupWrapper in object, "GroupDynamic" lists the
 * organisation branches and users in items, "GroupInject" is a plugin entry (actionId, and the
 * plugin's item in object); groupDynamic gives the name shown, resId the icon. A group the
 * server defines (CustomContacts) is made with only its groupDynamic, so "GroupDynamic" is the default.
 */
public class ContactGroupWrapper {
    public String groupType = "GroupDynamic";
    public int resId;
    public int actionId;
    public View.OnClickListener listener;
    public Object object;
    public GroupDynamic groupDynamic;
    public ArrayList<Friend> contacts;
    public BranchesList items;
}

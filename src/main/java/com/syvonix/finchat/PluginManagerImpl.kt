/*
 * Stores, for each menu slot ("contacts", "mine", "room", "roomDetail", "personDetail"), the
 * extension menu items and the listener for their selection, and keeps a short ordering of contact
 * groups. Each register call overwrites both entries of its slot, and the getters read them back.
 * An unregistered slot gives an empty list, except contacts, which gives null.
 */
package com.syvonix.finchat

import android.content.Context
import com.syvonix.finochat.sdk.IPluginManager

class PluginManagerImpl : IPluginManager {


    /**
     * Keyed by slot name; a null value, as stored by clearMineExtMenu or the nullable register
     * calls, reads the same as an absent key.
     */
    private val menuItems = mutableMapOf<String, List<IPluginManager.MenuItem>?>()

    /**
     * Insertion order is the group order; the initial capacity of 4 only sizes the backing array,
     * while the cap of four names is enforced in setContactsGroupOrder.
     */
    private val contactsGroupOrder = ArrayList<String>(4)

    override fun getContactsMenuItems(): List<IPluginManager.MenuItem>? {
        return menuItems["contacts"]
    }

    override fun getMineMenuItems(): List<IPluginManager.MenuItem> {
        return menuItems["mine"] ?: emptyList()
    }

    override fun getRoomMenuItems(): List<IPluginManager.MenuItem> {
        return menuItems["room"] ?: emptyList()
    }

    override fun getRoomDetailMenuItems(): List<IPluginManager.MenuItem> {
        return menuItems["roomDetail"] ?: emptyList()
    }

    override fun getPersonDetailOptionMenuItems(): List<IPluginManager.MenuItem> {
        return menuItems["personDetail"] ?: emptyList()
    }

    private val menuSelectListeners = mutableMapOf<String, IPluginManager.MenuSelectListener?>()

    override fun getContactsMenuSelectListener(): IPluginManager.MenuSelectListener? {
        return menuSelectListeners["contacts"]
    }

    override fun getMineMenuSelectListener(): IPluginManager.MenuSelectListener? {
        return menuSelectListeners["mine"]
    }

    override fun getRoomMenuSelectListener(): IPluginManager.MenuSelectListener? {
        return menuSelectListeners["room"]
    }


    override fun getRoomDetailMenuSelectListener(): IPluginManager.MenuSelectListener? {
        return menuSelectListeners["roomDetail"]
    }

    override fun getPersonDetailOptionMenuSelectListener(): IPluginManager.MenuSelectListener? {
        return menuSelectListeners["personDetail"]
    }

    override fun clearMineExtMenu() {
        // Storing null rather than removing the key still makes getMineMenuItems return an empty
        // list and the listener getter return null.
        menuItems["mine"] = null
        menuSelectListeners["mine"] = null
    }

    override fun registerContactsMenu(menuItems: List<IPluginManager.MenuItem>, listener: IPluginManager.MenuSelectListener) {
        this.menuItems["contacts"] = menuItems
        this.menuSelectListeners["contacts"] = listener
    }

    override fun registerMineMenu(menuItems: List<IPluginManager.MenuItem>, listener: IPluginManager.MenuSelectListener) {
        this.menuItems["mine"] = menuItems
        this.menuSelectListeners["mine"] = listener
    }

    override fun registerRoomMenu(menuItems: List<IPluginManager.MenuItem>, listener: IPluginManager.MenuSelectListener) {
        this.menuItems["room"] = menuItems
        this.menuSelectListeners["room"] = listener
    }


    override fun registerRoomDetailMenu(menuItems: List<IPluginManager.MenuItem>?, listener: IPluginManager.MenuSelectListener?) {
        this.menuItems["roomDetail"] = menuItems
        this.menuSelectListeners["roomDetail"] = listener
    }

    override fun registerPersonDetailOptionMenu(menuItems: List<IPluginManager.MenuItem>?, listener: IPluginManager.MenuSelectListener?) {
        this.menuItems["personDetail"] = menuItems
        this.menuSelectListeners["personDetail"] = listener
    }

    /**
     * 指定通讯录分组的排序，确定最多四组，多余的无效
     */
    override fun setContactsGroupOrder(groupName: String) {
        // First come wins: calls with A, B, A, C, D, E leave [A, B, C, D], with the repeated A and
        // the fifth name E ignored; nothing removes a name once it is added.
        if (contactsGroupOrder.size == 4 || contactsGroupOrder.contains(groupName)) {
            return
        }
        contactsGroupOrder.add(groupName)
    }

    override fun getContactsGroupOrder(): ArrayList<String> {
        // Returns the stored list itself, so any change the caller makes changes the order kept
        // here.
        return contactsGroupOrder
    }

    override fun init(context: Context?) {

    }

}

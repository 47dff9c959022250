package com.syvonix.finochat.sdk;

import android.content.Context;

import com.alibaba.android.arouter.facade.template.IProvider;

import java.util.List;
import java.util.Map;

/**
 * Menu items the host app adds to the contacts, mine, room "+", room detail and person detail screens.
 */
public interface IPluginManager extends IProvider {

    void registerContactsMenu(List<MenuItem> menuItems, MenuSelectListener listener);

    void registerMineMenu(List<MenuItem> menuItems, MenuSelectListener listener);

    void registerRoomMenu(List<MenuItem> menuItems, MenuSelectListener listener);

    void registerRoomDetailMenu(List<MenuItem> menuItems, MenuSelectListener listener);

    void registerPersonDetailOptionMenu(List<MenuItem> menuItems, MenuSelectListener listener);

    void clearMineExtMenu();

    List<MenuItem> getContactsMenuItems();

    List<MenuItem> getMineMenuItems();

    List<MenuItem> getRoomMenuItems();

    List<MenuItem> getRoomDetailMenuItems();

    List<MenuItem> getPersonDetailOptionMenuItems();

    MenuSelectListener getContactsMenuSelectListener();

    MenuSelectListener getMineMenuSelectListener();

    MenuSelectListener getRoomMenuSelectListener();

    MenuSelectListener getRoomDetailMenuSelectListener();

    MenuSelectListener getPersonDetailOptionMenuSelectListener();

    /**
     * Adds groupName to the order of the contacts groups.
     */
    void setContactsGroupOrder(String groupName);

    List<String> getContactsGroupOrder();

    class MenuItem {
        public int id;
        public String name;
        public int iconRes;
        // 0: 所有房间, 1: 单聊, 2: 群聊
        public int type;

        public MenuItem(int id, String name, int iconRes) {
            this.id = id;
            this.name = name;
            this.iconRes = iconRes;
        }
    }

    interface MenuSelectListener {
        /**
         * params holds the ids of the screen's subject (roomId, friendId, userId), the mine tab's fragment, or null.
         */
        void onMenuSelect(Context context, MenuItem item, Map<String, ?> params);
    }
}

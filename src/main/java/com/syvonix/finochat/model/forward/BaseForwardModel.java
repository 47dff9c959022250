package com.syvonix.finochat.model.forward;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * What is being forwarded, and to whom: destination is "Room" (roomsList holds room ids),
 * "Contacts" (contactsList holds user ids) or "MIXED" (both). Subclasses write their own fields
 * first and then call super.writeToParcel; their creators read them back and call readFromParcel.
 */
public abstract class BaseForwardModel implements Parcelable {
    private String destination;
    private ArrayList<String> roomsList = new ArrayList<>();
    private ArrayList<String> contactsList = new ArrayList<>();

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public ArrayList<String> getRoomsList() {
        return roomsList;
    }

    public ArrayList<String> getContactsList() {
        return contactsList;
    }

    public void setRoom(String roomId) {
        ArrayList<String> rooms = new ArrayList<>();
        rooms.add(roomId);
        setRooms(rooms);
    }

    public void setRooms(ArrayList<String> rooms) {
        destination = "Room";
        roomsList = rooms;
    }

    public void setContacts(ArrayList<String> contacts) {
        destination = "Contacts";
        contactsList = contacts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(destination);
        dest.writeStringList(roomsList);
        dest.writeStringList(contactsList);
    }

    protected void readFromParcel(Parcel in) {
        destination = in.readString();
        roomsList = in.createStringArrayList();
        contactsList = in.createStringArrayList();
    }
}

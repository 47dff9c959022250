/*
 * Checks that CreationContent keeps its flags through a Parcel round trip, and that Gson writes
 * those flags under the keys the server reads, leaving out a flag that is null.
 */
package com.syvonix.finochatmessage.create.bean;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CreationContentTest {

    @Test
    public void theChosenRoomTypeComesBackFromTheTypeScreen() {
        CreationContent chosen = new CreationContent(1, true, false, false, false, true, null, true, true);

        Parcel parcel = Parcel.obtain();
        chosen.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end of its data, so it is rewound to 0
        // before CREATOR reads it back.
        parcel.setDataPosition(0);
        CreationContent back = CreationContent.CREATOR.createFromParcel(parcel);
        // Recycled only after reading, because a recycled parcel's data can no longer be read.
        parcel.recycle();

        assertTrue(back.is_secret());
        assertFalse(back.getEnable_forward());
        assertFalse(back.getEnable_snapshot());
        assertTrue(back.getEnable_watermark());
        assertNull(back.getFederate());
        assertEquals(Boolean.TRUE, back.isChannel());
        assertEquals(Boolean.TRUE, back.getShareable());
    }

    @Test
    public void theServerReadsTheFlagsUnderItsOwnKeys() {
        JsonObject json = new Gson().toJsonTree(new CreationContent(1, true, false, false, true, true, null, true, true)).getAsJsonObject();
        assertTrue(json.get("is_secret").getAsBoolean());
        assertTrue(json.get("is_channel").getAsBoolean());
        assertTrue(json.get("shareable").getAsBoolean());
        // Gson leaves null fields out by default, so a null federate flag writes no key at all.
        assertFalse(json.has("m.federate"));
    }
}

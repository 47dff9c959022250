package com.sumscope.qmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resources reach Robolectric: an app string and a layout, through the app's R and a module's R. */
@RunWith(RobolectricTestRunner.class)
public class ResourceWiringTest {

    @Test
    public void appStringAndLayoutResolveThroughTheGeneratedR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("FinoChat", context.getString(R.string.app_name));
        assertEquals(R.layout.item_text_check, com.syvonix.finochat.sdkcommon.R.layout.item_text_check);

        View root = LayoutInflater.from(context).inflate(com.syvonix.finochat.sdkcommon.R.layout.item_text_check, null);
        assertTrue(root.findViewById(R.id.checked_textview) instanceof CheckedTextView);
    }
}

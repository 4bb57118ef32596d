package com.teltario.supernotepro;

import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** Jobs B1-B5: the cover and the first run. */
@RunWith(RobolectricTestRunner.class)
public class CoverTest {
    @Before
    public void setUp() {
        AppTestSupport.freshDevice();
    }

    /** B1: the launcher shows Enter and Unlock; Unlock is disabled while no passcode is set. */
    @Test
    public void startShowsCoverWithEnterAndUnlock() {
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        View enter = cover.findViewById(R.id.cover_enter);
        Button unlock = cover.findViewById(R.id.cover_unlock);
        assertNotNull(enter);
        assertEquals(View.VISIBLE, enter.getVisibility());
        assertEquals(cover.getString(R.string.unlock), unlock.getText().toString());
        assertFalse(unlock.isEnabled());
    }
}

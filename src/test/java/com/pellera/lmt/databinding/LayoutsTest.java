/*
 * Inflates each of the five view-binding classes against the Robolectric application context and
 * touches one field of each, so a view or id missing from a layout fails here. The main layout is
 * also checked to include the hidden panel, which must start GONE.
 */
package com.pellera.lmt.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The five layouts inflate through their binding classes, so every view and id they need exists. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyBindingInflates() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        ActivityMainBinding main = ActivityMainBinding.inflate(inflater);
        assertNotNull(main.wifiState);
        // main.hide is the binding of the included panel; its root llHide must be GONE right after
        // inflation.
        assertEquals(View.GONE, main.hide.llHide.getVisibility());
        // The included layout must also inflate on its own, which is checked through its
        // switchDemo field.
        assertNotNull(IncludeHideBinding.inflate(inflater).switchDemo);
        assertNotNull(ActivityBlackAreaBinding.inflate(inflater).tvBlackTips);
        assertNotNull(ActivityCallPoliceBinding.inflate(inflater).tvCallPoliceContent);
        assertNotNull(ActivityEarlyWarning2Binding.inflate(inflater).tvEaryWarningContent);
    }
}

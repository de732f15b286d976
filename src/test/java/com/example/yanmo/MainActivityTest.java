package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.example.yanmo.utils.ActivityCollector;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends StandInTest {

    @Test
    public void startsThroughTheApplicationWithFiveBottomTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(ActivityCollector.getInstance());
        int[] tabs = {R.id.txt_main, R.id.txt_haoke, R.id.txt_jia, R.id.txt_yigou, R.id.txt_my};
        for (int id : tabs) {
            TextView tab = activity.findViewById(id);
            assertTrue(tab.isShown());
        }
        assertEquals(3, ((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
    }
}

package com.example.yanmo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost run its own code: Robolectric's ShadowTabHost keeps the tabs out of the TabWidget. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The same for its TabSpec, whose indicator the shadow would keep to itself. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}

/*
 * Empty Robolectric shadows for TabHost and its TabSpec: they override no methods, so every call
 * runs Android's own code in place of the library's shadow.
 */
package com.velveria.tdlink.ws;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and puts their indicators on the host
 * itself; these empty shadows take its place, so the app's tabs run on Android's own TabHost.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}

package com.fenvevex.inyorobot;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here: launches MainActivity as Android does and prints
 * the page that it asked for. No test: surefire runs it only when asked, as {@code -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle() + " started; its WebView asked for "
                + shadowOf(activity.Web).getLastLoadedUrl());
    }
}

/*
 * Checks the main screen as it starts and after the system recreates it. The activity is built
 * through its whole lifecycle, and the main looper is idled so that posted work runs. The tab
 * host, the Data tab's fragment and the drawn window are then inspected.
 */
package com.velveria.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.velveria.tdlink.ws.fragment.NoDataFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics makes draw() put real pixels into the bitmap, and the qualifiers fix the screen
 * size and density, so every run draws the screenshot at the same size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TDLinkActivityTest extends AppTestBase {

    /**
     * The start: the main screen with its four tabs, drawn to the PNG named by -Dscreenshot
     * (target/main-screen.png by default).
     */
    @Test
    public void startsOnTheMainScreenWithFourTabs() throws Exception {
        TDLinkActivity activity = Robolectric.buildActivity(TDLinkActivity.class).setup().get();
        // Runs work posted during setup, such as fragment transactions, before the tabs are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabHost tabs = activity.getTabBar();
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals(TDLinkActivity.TAB_DATA, tabs.getCurrentTabTag());
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentByTag(TDLinkActivity.TAB_DATA) instanceof NoDataFragment);
        tabs.setCurrentTabByTag(TDLinkActivity.TAB_SETTING);
        // The Setting tab is index 3, the last of the four.
        assertEquals(3, tabs.getCurrentTab());
        // Back to the Data tab, so the picture shows the start screen.
        tabs.setCurrentTabByTag(TDLinkActivity.TAB_DATA);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative default path resolves against the working directory of the test run.
        File file = new File(System.getProperty("screenshot", "target/main-screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }

    @Test
    public void theNoDataScreenComesBackWhenTheSystemRecreatesTheScreen() {
        ActivityController<TDLinkActivity> main = Robolectric.buildActivity(TDLinkActivity.class).setup();
        // Recreate destroys the activity and builds a new one from its saved state; the fragment
        // must come back under the same tag.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getSupportFragmentManager()
                .findFragmentByTag(TDLinkActivity.TAB_DATA) instanceof NoDataFragment);
    }
}

/*
 * Drives BlockWindowActivity through Robolectric and checks four things. First, the text it shows
 * for each block code in the "block_message" extra. Second, that Back leaves it open. Third, that
 * Exit starts the home screen, or a blank page for a blocked website, in a new task. Fourth, that
 * it finishes once stopped.
 */
package com.pelmenix.parentcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BlockWindowTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes an Integer so that null builds an Intent with no extra at all; setup runs the activity
     * up to resumed.
     */
    private ActivityController<BlockWindowActivity> show(Integer type) {
        Intent intent = new Intent(app, BlockWindowActivity.class);
        if (type != null) {
            intent.putExtra("block_message", type);
        }
        return Robolectric.buildActivity(BlockWindowActivity.class, intent).setup();
    }

    private String text(BlockWindowActivity window) {
        return ((TextView) window.findViewById(R.id.block_text)).getText().toString();
    }

    @Test
    public void messageFollowsTheBlockType() throws Exception {
        // Pairs each code with its message: 110 call, 111 data, 112 SMS, 113 website.
        int[][] cases = { { 110, R.string.block_call_message }, { 111, R.string.block_data_message },
                { 112, R.string.block_sms_message }, { 113, R.string.block_url_message } };
        for (int[] c : cases) {
            assertEquals(app.getString(c[1]), text(show(c[0]).get()));
        }
        // With no code, the generic block message is shown.
        assertEquals(app.getString(R.string.block_message), text(show(null).get()));
        // Checks that the manifest marks the activity exported, so components outside the app may
        // start it.
        assertTrue(app.getPackageManager().getActivityInfo(show(null).get().getComponentName(), 0).exported);
    }

    @Test
    public void backIsIgnoredAndExitGoesHome() {
        ActivityController<BlockWindowActivity> controller = show(111);
        BlockWindowActivity window = controller.get();
        window.onBackPressed();
        assertFalse(window.isFinishing());

        window.findViewById(R.id.exit).performClick();
        Intent home = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Pausing and then stopping is enough for the window to finish itself.
        controller.pause().stop();
        assertTrue(window.isFinishing());
    }

    @Test
    public void exitFromABlockedWebsiteOpensABlankPage() {
        BlockWindowActivity window = show(113).get();
        window.findViewById(R.id.exit).performClick();
        Intent blank = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blank.getAction());
        // Code 113 opens about:blank through ACTION_VIEW instead of going home.
        assertEquals("about:blank", blank.getDataString());
        assertTrue((blank.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}

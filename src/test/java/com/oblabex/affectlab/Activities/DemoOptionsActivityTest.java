/*
 * Clicks the six demo tiles in turn and checks that each starts its matching screen. It then
 * builds four of those screens from the captured intents to see that they run in demo mode.
 */
package com.oblabex.affectlab.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.oblabex.affectlab.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DemoOptionsActivityTest extends BackendTest {

    @Test
    public void sixTilesOpenTheirScreensInDemoMode() throws Exception {
        DemoOptionsActivity demo = Robolectric.buildActivity(DemoOptionsActivity.class).setup().get();
        int[] tiles = {R.id.real_time_scores, R.id.built_in_video, R.id.natural_activity_layout,
                R.id.slidesLayout, R.id.eReaderLayout, R.id.uiux_activity_layout};
        Class<?>[] screens = {RealTimeScoresActivity.class, VideoActivity.class, NaturalActivity.class,
                SlidesActivity.class, BooksListActivity.class, UiUxActivity.class};
        Intent[] intents = new Intent[6];
        // tiles and screens are paired by index; started consumes each intent, so every pass sees
        // only the one its own click started.
        for (int i = 0; i < 6; i++) {
            demo.findViewById(tiles[i]).performClick();
            intents[i] = started();
            assertEquals(screens[i].getName(), intents[i].getComponent().getClassName());
        }
        // Only create runs, so the demo flag must be set by the end of onCreate; the book list and
        // the live scores screen are not checked.
        assertTrue(Robolectric.buildActivity(VideoActivity.class, intents[1]).create().get().demo);
        assertTrue(Robolectric.buildActivity(NaturalActivity.class, intents[2]).create().get().isDemo);
        assertTrue(Robolectric.buildActivity(SlidesActivity.class, intents[3]).create().get().isDemo);
        assertTrue(Robolectric.buildActivity(UiUxActivity.class, intents[5]).create().get().isDemo);
    }
}

/*
 * Robolectric tests of VideoActivity, built on BackendTest. One checks the clip list that a
 * non-demo test builds around its own clip. The other checks that data saved by one activity
 * instance does not reappear in a later one.
 */
package com.oblabex.affectlab.Activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.TreeSet;

import models.MediaItem;

public class VideoActivityTest extends BackendTest {

    @Test
    public void realTestPlaysItsClipWithTheAssociatedClips() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("is_demo", false).putExtra("test_id", 101)
                .putExtra("test_url", "http://api.service.example/static/media/video/morning-brew-30s.mp4");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        until(() -> video.clutterItems.size() > 1);
        // The TreeSet sorts the ids, so the string check does not depend on list order. Together
        // with the size check below, it also shows that no id appears twice.
        Set<Integer> ids = new TreeSet<>();
        for (MediaItem item : video.clutterItems) ids.add(item.getMediaId());
        assertEquals("[101, 201, 202, 203]", ids.toString());
        assertEquals(4, video.clutterItems.size());
        assertEquals(video.clutterItems.get(0).getMediaId(), video.mediaId); // the first clip is loaded
    }

    @Test
    public void anEarlierScreensSavedDataIsNotRestoredIntoALaterOne() throws Exception {
        ActivityController<VideoActivity> earlier = Robolectric.buildActivity(VideoActivity.class).setup();
        earlier.get().contentAnalysis.put(new JSONObject().put("content_analysis", new JSONArray()));
        earlier.get().dataPoints.put(new JSONObject().put("second", 1));
        // The earlier activity is brought back without being recreated, so its saved Bundle is
        // never restored anywhere. Only the later activity's own recreate() restores state, and
        // that state must hold none of the earlier screen's entries.
        earlier.pause().stop().saveInstanceState(new Bundle()).restart().resume();   // back, not recreated

        ActivityController<VideoActivity> later = Robolectric.buildActivity(VideoActivity.class).setup();
        later.recreate();
        assertEquals(0, later.get().contentAnalysis.length());
        assertEquals(0, later.get().dataPoints.length());
    }
}

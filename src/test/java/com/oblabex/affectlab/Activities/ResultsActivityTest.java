/*
 * Checks the results screen end to end. A stored analysis batch and a recording file are supplied
 * through preferences and the launch intent, and two chart series are toggled on. Upload must then
 * send both to the test backend, which writes them under its store directory. Afterwards the batch
 * in preferences is cleared and the app returns to the tests list.
 */
package com.oblabex.affectlab.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.oblabex.affectlab.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import utils.PrefsHelper;

public class ResultsActivityTest extends BackendTest {

    @Test
    public void uploadPostsTheAnalysisThenTheRecording() throws Exception {
        String analysis = "[{\"content_analysis\":[{\"media_id\":104,\"attention\":50,\"meditation\":40,\"ME\":55,"
                + "\"YF\":60,\"YY\":100,\"AP\":33,\"ET\":66,\"AL\":70,\"CR\":45,\"CP\":52}],\"content_upload\":"
                + "{\"file_name\":\"androidtest\",\"starttime\":\"01-01-2025 10:00:00\"},\"user_id\":1}]";
        // This JSON is the queued batch the screen reads; the YY and YF values of its one sample
        // are what the chart checks below expect.
        PrefsHelper.putString(RuntimeEnvironment.getApplication(), "content_analysis_data", analysis);
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "user_id", 1);
        byte[] video = new byte[3000]; // three 1024-byte chunks
        // A fixed seed makes the bytes the same on every run, so a mismatch in the stored copy is
        // repeatable.
        new Random(7).nextBytes(video);
        File recording = tmp.newFile("recording.mp4");
        Files.write(recording.toPath(), video);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class)
                .putExtra("is_demo", false).putExtra("testid", 104).putExtra("vid_file_path", recording.getPath());

        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
        // After these two clicks the test expects valence at index 1 of dataSets and familiarity
        // at index 2.
        results.findViewById(R.id.valence_cb).performClick();
        results.findViewById(R.id.familiarity_cb).performClick();
        assertEquals(100, results.dataSets.get(1).getEntryForIndex(0).getY(), 1e-3); // valence: YY
        assertEquals(60, results.dataSets.get(2).getEntryForIndex(0).getY(), 1e-3);  // familiarity: YF
        results.findViewById(R.id.upload_btn).performClick();
        assertEquals(TestsActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("Video uploaded successfully", ShadowToast.getTextOfLatestToast());

        File[] stored = store.resolve("contentanalysis").toFile().listFiles();
        assertEquals(1, stored.length);
        // Both sides are parsed and serialised again, so the comparison ignores layout differences
        // in what the backend saved.
        assertEquals(new JSONArray(analysis).toString(), new JSONArray(new String(Files.readAllBytes(stored[0].toPath()), "UTF-8")).toString());
        // The recording is stored under a path built from user id 1 and test id 104 given in the
        // intent.
        assertArrayEquals(video, Files.readAllBytes(store.resolve("recordings/user_1/test_104/recording.mp4")));
        // An empty string shows that the uploaded batch was removed from preferences.
        assertEquals("", PrefsHelper.getString(results, "content_analysis_data"));
    }
}

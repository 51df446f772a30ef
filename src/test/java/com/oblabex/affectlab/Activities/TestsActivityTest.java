/*
 * Covers the tests list screen, opened with user 1 signed in and the state set to Running and
 * filled from the backend's media list. The tests check the item count and the refetch on pull,
 * the toast and spinner after a failed fetch, which activity each row starts and with what extras,
 * and the drawer's demo and logout entries. The activity and list fields are set by open() and
 * used by the assertions that follow it.
 */
package com.oblabex.affectlab.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblabex.affectlab.AppController;
import com.oblabex.affectlab.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import utils.PrefsHelper;

public class TestsActivityTest extends BackendTest {
    private TestsActivity activity;
    private RecyclerView list;

    /**
     * Returns only once the adapter has items, so every test after open() sees a loaded list.
     */
    private void open() throws Exception {
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "user_id", 1);
        // The state is set here so the logout test can show that it survives logout.
        PrefsHelper.putString(RuntimeEnvironment.getApplication(), "state", "Running");
        activity = Robolectric.buildActivity(TestsActivity.class).setup().get();
        list = activity.findViewById(R.id.tests_recycler_view);
        until(() -> list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void listsTheUsersMediaAndRefetchesOnPull() throws Exception {
        Path data = dataWith("", ""); // a copy, changed below
        // The backend serves this file, so editing it later changes what the refetch returns.
        serve(data);
        List<String> urls = new ArrayList<>();
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> urls.add(request.getUrl()));
        open();
        assertEquals(5, list.getAdapter().getItemCount()); // media 101-105 are user 1's
        assertEquals(List.of("https://api.service.example/dashboard/testermedialist/"), urls);
        // User 1 is added to media whose owners are exactly user 2; the wait below expects this to
        // add two rows, taking the count from 5 to 7.
        Files.write(data, new String(Files.readAllBytes(data), "UTF-8")
                .replace("\"owners\": [2]", "\"owners\": [2, 1]").getBytes("UTF-8"));
        // A pull reaches the listener when the spinner's view animation ends, which needs a
        // ViewRootImpl frame Robolectric never draws; so the listener is called as that end does.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        // The refetch completes asynchronously, so the count is waited for rather than read at
        // once.
        until(() -> list.getAdapter().getItemCount() == 7);
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedFetchShowsTheToastAndStopsTheSpinner() throws Exception {
        serve(dataWith("\"media\":", "\"no_media\":")); // the list request is answered with 400
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "user_id", 1);
        activity = Robolectric.buildActivity(TestsActivity.class).setup().get();
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipe_refresh_layout);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please check your internet connectivity", ShadowToast.getTextOfLatestToast());
        // The spinner must stop after a failure as well, or it would keep spinning with nothing to
        // load.
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void tappingATestOpensItsScreenAsARealRun() throws Exception {
        open();
        // Rows 0 to 4 hold media 101 to 105 in order; each entry is the activity that row should
        // start, and null marks the row that starts nothing.
        Class<?>[] screens = {VideoActivity.class, AudioActivity.class, NaturalActivity.class, UiUxActivity.class, null};
        for (int i = 0; i < screens.length; i++) {
            int position = i;
            // Scrolling first lets the row get a view holder, since rows that are not laid out
            // have none.
            list.scrollToPosition(i);
            until(() -> list.findViewHolderForAdapterPosition(position) != null);
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (screens[i] == null) {
                assertNull(intent); // media 105 has no activity type
                // The null entry is last, so the loop ends there.
                break;
            }
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The default of true makes a missing extra fail, so this proves that a real run
            // passes is_demo as false.
            assertFalse(intent.getBooleanExtra("is_demo", true));
            // Row i carries media id 101 + i, for example 103 for the third row.
            assertEquals(101 + i, intent.getIntExtra("test_id", 0));
            if (i == 0) {
                assertEquals("http://api.service.example/static/media/video/morning-brew-30s.mp4", intent.getStringExtra("test_url"));
                assertEquals("Spring Coffee Campaign", intent.getStringExtra("project_name"));
                assertEquals("Morning Brew - 30s TV spot", intent.getStringExtra("test_name"));
            }
        }
    }

    @Test
    public void drawerOpensFromTheToolbarWithDemoAndLogout() throws Exception {
        open();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.ic_back).performClick();
        // The bitmap gives the draw calls a target, and its size is never checked.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        until(() -> { // the drawer slides in as frames are drawn
            activity.getWindow().getDecorView().draw(screen);
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        activity.findViewById(R.id.demo).performClick();
        assertEquals(DemoOptionsActivity.class.getName(), started().getComponent().getClassName());

        activity.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        // Logout clears the user id but leaves the state value as it was.
        assertEquals(0, PrefsHelper.getInt(activity, "user_id"));
        assertEquals("Running", PrefsHelper.getString(activity, "state"));
        assertTrue(activity.isFinishing());
    }
}

/*
 * Shows one season as readable text: on start it fetches the season's episode list, builds an
 * EpisodeGroup per episode holding up to three Scene entries, marks the very first scene as
 * selected and then fetches that scene's content into a scrolling text view. A RecyclerView of
 * episodes and scenes, opened from the menu icon, lets the reader pick another scene through
 * selectScene, which reloads the text. The shared state is seasonId, sceneId and episodeId plus
 * the episodes list the adapter is built on, and loadEpisodes must run after the adapter exists
 * because its callback notifies it.
 */
package com.oblabex.affectlab.Activities;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.oblabex.affectlab.AppController;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Views.CustomTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import adapters.EpisodesAdapter;
import models.Episode;
import models.EpisodeGroup;
import models.Scene;

public class BookViewActivity extends AppCompatActivity {

    private static final String TAG = BookViewActivity.class.getSimpleName();

    Toolbar toolbar;
    CustomTextView backIcon;
    CustomTextView titleText;

    /**
     * seasonId comes from the launching intent; sceneId is the scene currently shown and drives
     * both loadScene and which list entry selectScene unmarks; episodeId is taken from each scene
     * response.
     */
    int seasonId;
    int episodeId;
    int sceneId;
    CustomTextView sceneText;
    CustomTextView sceneMenuIcon;
    ScrollView scrollView;

    RecyclerView episodesRecyclerView;
    RecyclerView.LayoutManager episodesLayoutManager;
    EpisodesAdapter episodesAdapter;
    /**
     * Passed to EpisodesAdapter in onCreate and refilled in place by loadEpisodes.
     */
    ArrayList<EpisodeGroup> episodes = new ArrayList<>();


    /**
     * Requests the episode list for seasonId and, on success, rebuilds episodes and chains into
     * loadScene for the default scene. A parse error stops the rebuild where it failed and skips
     * loadScene; a network error is only logged.
     */
    public void loadEpisodes() {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, "http://stories.example/seasons/episode_list/" + seasonId, null,
                new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d(TAG, response.toString());
                        try {
                            // Clearing first keeps a repeated load from appending duplicate
                            // groups.
                            episodes.clear();
                            // The flag spans all episodes, so only the first scene of the whole
                            // response is preselected: with episodes holding scenes [5, 6] and
                            // [9], sceneId becomes 5 and scene 9 stays unselected. If no scene
                            // exists at all, sceneId keeps its earlier value.
                            boolean setDefaultSelectedScene = false;
                            for (int i = 0; i < response.length(); i++) {
                                JSONArray scenesArray = response.getJSONObject(i).getJSONArray("scenes");
                                ArrayList<Scene> scenes = new ArrayList<>();
                                // at most three scenes per episode are listed
                                for(int j = 0; j < scenesArray.length(); j++) {
                                    Scene scene = new Scene(scenesArray.getJSONObject(j).getInt("scene_id"),
                                            scenesArray.getJSONObject(j).getString("scene_title"));
                                    if(!setDefaultSelectedScene) {
                                        sceneId = scenesArray.getJSONObject(j).getInt("scene_id");
                                        scene.setSelected(true);
                                        setDefaultSelectedScene = true;
                                    }
                                    scenes.add(scene);
                                    // The check comes after the add, so index 2 is still kept:
                                    // five scenes give indices 0, 1 and 2.
                                    if(j == 2) {
                                        break;
                                    }
                                }

                                Episode episode = new Episode(response.getJSONObject(i).getInt("episode_no"),
                                        response.getJSONObject(i).getString("episode_name"));
                                EpisodeGroup item = new EpisodeGroup(episode, scenes);
                                episodes.add(item);
                            }


                            // Volley delivers this callback on the main thread, so the adapter can
                            // be notified directly.
                            episodesAdapter.notifyDataSetChanged();

                            // Runs only after sceneId has been set above, so the first scene's
                            // text follows the list.
                            loadScene();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        });
        AppController.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Fetches the content for the current sceneId, strips a leading style block, converts the HTML
     * to text and shows it from the top, and records the scene's episode number in episodeId.
     */
    public void loadScene() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "http://stories.example/seasons/scene_detail/" + sceneId, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(TAG, response.toString());
                        try {
                            String content = response.getString("scene_content");
                            // drop the leading <style> block
                            String[] subSplit = content.split("style>");
                            // Example: "<style>p{}</style><p>Hi</p>" splits into "<", "p{}</" and
                            // "<p>Hi</p>", and only the last piece is kept; content without the
                            // token splits into one piece and stays as is.
                            if(subSplit.length > 1) {
                                content = subSplit[subSplit.length - 1];
                            }
                            episodeId = response.getInt("episode");

                            Spanned spanned = Html.fromHtml(content);
                            // toString keeps the characters fromHtml produced but not their spans,
                            // so the view receives plain text.
                            CharSequence text = TextUtils.concat(spanned);
                            sceneText.setText(text.toString());
                            // Resetting the scroll makes each newly loaded scene start at its
                            // beginning.
                            scrollView.scrollTo(0, 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Returning here skips the id bundle below when the scene could not be
                            // parsed.
                            return;
                        }

                        try {
                            JSONObject postData = new JSONObject();
                            postData.put("season_id", seasonId);
                            postData.put("episode_id", episodeId);
                            postData.put("scene_id", sceneId);
                        } catch (Exception e) {

                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Hides the list, clears the selected mark on the scene matching the old sceneId, then
     * switches sceneId and loads the new text. The unmarking must happen before sceneId is
     * overwritten, since the old id is the only way the loop finds the previous scene.
     */
    public void selectScene(Scene scene) {
        int id = scene.getId();
        episodesRecyclerView.setVisibility(View.GONE);
        for(int i = 0; i < episodes.size(); i++) {
            ArrayList<Scene> scenes = episodes.get(i).getScenes();
            for(int j = 0; j < scenes.size(); j++) {
                if(scenes.get(j).getId() == sceneId) {
                    scenes.get(j).setSelected(false);
                    episodesAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        sceneId = id;
        loadScene();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Example: with the list placed at (0, 100) and sized 300 by 500, a touch at (350, 200)
        // counts as outside because 350 is greater than 0 + 300.
        final float x = ev.getX();
        final float y = ev.getY();
        boolean consumed = false;
        int[] coordinates = new int[2];

        // a touch outside the open scene list closes it; a touch on the menu icon is swallowed
        if(episodesRecyclerView.getVisibility() == View.VISIBLE) {
            episodesRecyclerView.getLocationOnScreen(coordinates);
            if (x < coordinates[0] || x > coordinates[0] + episodesRecyclerView.getWidth() || y < coordinates[1] || y > coordinates[1] + episodesRecyclerView.getHeight()) {
                sceneMenuIcon.getLocationOnScreen(coordinates);
                consumed = (x >= coordinates[0] && x <= coordinates[0] + sceneMenuIcon.getWidth() && y >= coordinates[1] && y <= coordinates[1] + sceneMenuIcon.getHeight());
                if (episodesRecyclerView.getVisibility() == View.VISIBLE) {
                    episodesRecyclerView.setVisibility(View.GONE);
                    // Returning false without calling super keeps the touch from reaching the
                    // icon, whose click would otherwise reopen the list just closed.
                    if(consumed) {
                        return false;
                    }
                }
            }
        }
        // Touches inside the open list, and all touches while it is hidden, reach the views
        // normally.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        backIcon = (CustomTextView) toolbar.findViewById(R.id.ic_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (CustomTextView) toolbar.findViewById(R.id.activity_name_tv);
        titleText.setText("");

        // Without extras seasonId stays 0 and the title stays empty.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            seasonId = extras.getInt("season_id");
            titleText.setText(extras.getString("season_name"));
        }

        sceneText = (CustomTextView) findViewById(R.id.scene_text);

        sceneMenuIcon = (CustomTextView) findViewById(R.id.ic_scenes_menu);
        sceneMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens the list; closing is handled by dispatchTouchEvent or selectScene.
                episodesRecyclerView.setVisibility(View.VISIBLE);
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        episodesRecyclerView = (RecyclerView) findViewById(R.id.episode_and_scenes_recycler_view);
        episodesLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        episodesRecyclerView.setLayoutManager(episodesLayoutManager);
        // The adapter must exist before loadEpisodes runs, because its response callback notifies
        // it.
        episodesAdapter = new EpisodesAdapter(this, episodes);
        episodesRecyclerView.setAdapter(episodesAdapter);


        loadEpisodes();

    }
}

/*
 * Shows the signed-in user's media items in a vertical list and lets them refresh it, open the
 * side drawer, open the demo options screen or log out. onCreate wires the views and listeners
 * once. onResume and the swipe gesture both call fetchMediaList, which posts the stored user_id
 * and rebuilds mediaItems from the JSON array reply. mediaItems is the same list object the
 * adapter holds, so it is only changed in place and each change is followed by an adapter notify
 * call.
 */
package com.oblabex.affectlab.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.oblabex.affectlab.AppController;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Views.CustomTextView;

import java.util.ArrayList;

import adapters.MediaAdapter;
import models.Media;
import network.CustomJsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.PrefsHelper;

public class TestsActivity extends AppCompatActivity {
    public static final String TAG = "TestsActivity";
    Toolbar toolbar;
    private DrawerLayout drawerLayout;
    CustomTextView backButton;
    CustomTextView activityNameText;
    RecyclerView recyclerView;
    MediaAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    CustomTextView logoutView;
    LinearLayoutManager layoutManager;
    CustomTextView demoView;
    /**
     * Handed by reference to MediaAdapter in onCreate, so it must never be reassigned, or the
     * adapter would keep showing the old list.
     */
    ArrayList<Media> mediaItems=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tests);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backButton = toolbar.findViewById(R.id.ic_back);
        backButton.setText("b");
        drawerLayout = findViewById(R.id.drawer_layout);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        activityNameText = toolbar.findViewById(R.id.activity_name_tv);
        activityNameText.setText("Media List");
        recyclerView = findViewById(R.id.tests_recycler_view);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MediaAdapter(mediaItems,TestsActivity.this);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The layout turns its own spinner on for a swipe; the response and error
                // listeners are what turn it off.
                fetchMediaList();
            }
        });
        logoutView = findViewById(R.id.logout);
        demoView = findViewById(R.id.demo);
        demoView .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent i = new Intent(TestsActivity.this,DemoOptionsActivity.class);
                startActivity(i);
            }
        });

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before clearing so that "state" survives logout while everything else,
                // including user_id, is wiped.
                String state = PrefsHelper.getString(TestsActivity.this, "state");
                PrefsHelper.clear(TestsActivity.this);
                PrefsHelper.putString(TestsActivity.this, "state", state);
                Intent intent = new Intent(TestsActivity.this, LoginActivity.class);
                // If a LoginActivity is already in the task, the activities above it are removed;
                // finish() also drops this screen so Back cannot return to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
    @Override
    public void onResume(){
        super.onResume();
        // Unlike a swipe, this refresh is not started by the user, so the spinner is switched on
        // by hand. This runs on the first show after onCreate and on every return to the screen.
        swipeRefreshLayout.setRefreshing(true);

        fetchMediaList();
    }


    private void fetchMediaList() {
        String url="https://api.service.example/dashboard/testermedialist/";

        JSONObject params=new JSONObject();
        try{
            // If put throws, the exception is only printed and the request is still sent without
            // user_id.
            params.put("user_id", PrefsHelper.getInt(TestsActivity.this,"user_id"));
        }catch(Exception e){
            e.printStackTrace();
        }
        // Volley sends this asynchronously and fetchMediaList returns at once; the listeners below
        // are called later with the reply.
        CustomJsonArrayRequest jsonArrayRequest=new CustomJsonArrayRequest(Request.Method.POST, url, params, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d(TAG,response.toString());
                swipeRefreshLayout.setRefreshing(false);
                // Old rows are dropped and the adapter told before refilling, so a refresh
                // replaces the list instead of appending to it.
                mediaItems.clear();
                adapter.notifyDataSetChanged();

                for(int i=0;i<response.length();i++){
                    try{
                        JSONObject mediaInfo=response.getJSONObject(i);

                        // isNull is true both when the key is absent and when it holds JSON null;
                        // either case takes the else branch.
                        if(!mediaInfo.isNull("activitytype_id")){
                            Media newMedia=new Media(mediaInfo.getInt("media_id"),
                                    mediaInfo.getString("media_name"),
                                    mediaInfo.getString("image_url"),
                                    mediaInfo.getString("project_name"),
                                    mediaInfo.getString("completion_date"),
                                    mediaInfo.getInt("activitytype_id"),mediaInfo.getString("url"));
                            mediaItems.add(newMedia);

                            // The new item is always the last one, so its position is size minus
                            // one: after the third item is added the size is 3 and position 2 is
                            // reported.
                            adapter.notifyItemInserted(mediaItems.size() - 1);
                        }else{
                            // no activity type: 100 is used instead
                            Media newMedia=new Media(mediaInfo.getInt("media_id"),
                                    mediaInfo.getString("media_name"),
                                    mediaInfo.getString("image_url"),
                                    mediaInfo.getString("project_name"),
                                    mediaInfo.getString("completion_date"),
                                    100,mediaInfo.getString("url"));
                            mediaItems.add(newMedia);

                            adapter.notifyItemInserted(mediaItems.size() - 1);

                        }
                    }catch (Exception e){
                        // An entry with a missing key or a wrong type throws before add, so it is
                        // skipped without leaving a gap, and the loop moves on to the next entry.
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,error.toString());
                // On failure the spinner stops and the list keeps whatever it showed before.
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(TestsActivity.this, "Please check your internet connectivity", Toast.LENGTH_SHORT).show();
            }
        });
        AppController.getInstance().addToRequestQueue(jsonArrayRequest);
    }
}

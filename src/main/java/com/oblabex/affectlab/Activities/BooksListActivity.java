/*
 * Lists recommended books in a two-column staggered grid: on start and on each swipe-to-refresh it
 * fetches a season list, turns the first entries into Season objects and refreshes the adapter.
 * The books list is held here and handed to BooksAdapter, which is notified after each change. The
 * refresh spinner is turned on before the first load and turned off by both the success and the
 * error callback.
 */
package com.oblabex.affectlab.Activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.oblabex.affectlab.AppController;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Views.CustomTextView;

import java.util.ArrayList;

import org.json.JSONArray;

import adapters.BooksAdapter;
import models.Season;

public class BooksListActivity extends AppCompatActivity {

    private static final String TAG = BooksListActivity.class.getSimpleName();

    Toolbar toolbar;
    CustomTextView backIcon;
    CustomTextView titleText;
    SwipeRefreshLayout swipeRefresh;

    RecyclerView booksRecyclerView;
    BooksAdapter booksAdapter;
    StaggeredGridLayoutManager staggeredLayoutManager;
    /**
     * Passed to BooksAdapter in onCreate and refilled in place by loadBooks.
     */
    ArrayList<Season> books = new ArrayList<>();

    /**
     * Fetches a fixed recommended list and rebuilds books from it. A refresh while a request is
     * pending queues a second one; each response clears the list first, so the last to arrive
     * decides the contents rather than both being appended.
     */
    private void loadBooks() {

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, "http://stories.example/seasons/recommended_season_list/37", null,
                new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d(TAG, response.toString());
                        try {
                            // Stopping the spinner first means it stops even when parsing below
                            // throws.
                            swipeRefresh.setRefreshing(false);
                            books.clear();
                            // Notifying right after the clear keeps the grid in step with the
                            // empty list before it is refilled.
                            booksAdapter.notifyDataSetChanged();
                            // only the first two books are shown
                            for (int i = 0; i < response.length(); i++) {
                                // Each entry needs season_id, title, cover_image, author_id,
                                // author_name and about_season; a missing key throws and ends the
                                // loop, leaving earlier entries in books.
                                Season book = new Season(response.getJSONObject(i).getInt("season_id"),
                                        response.getJSONObject(i).getString("title"),
                                        response.getJSONObject(i).getString("cover_image"),
                                        response.getJSONObject(i).getInt("author_id"),
                                        response.getJSONObject(i).getString("author_name"),
                                        response.getJSONObject(i).getString("about_season"),
                                        "", false);
                                books.add(book);
                                // With a response of five entries, i = 0 and i = 1 are added and
                                // the loop stops.
                                if(i == 1) {
                                    break;
                                }
                            }
                            booksAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                // Also stops the spinner, so a failed refresh does not leave it running.
                swipeRefresh.setRefreshing(false);
            }
        });
        AppController.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books_list);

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
        titleText.setText("Books");

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBooks();
            }
        });

        booksRecyclerView = (RecyclerView) findViewById(R.id.books_recycler_view);
        // Two spans laid out vertically give two columns.
        staggeredLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        booksRecyclerView.setLayoutManager(staggeredLayoutManager);
        booksAdapter = new BooksAdapter(BooksListActivity.this, books);
        booksRecyclerView.setAdapter(booksAdapter);

        // Posting delays the first load until the layout is attached, so setRefreshing(true) can
        // display the spinner.
        swipeRefresh.post(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                        loadBooks();
                    }
                }
        );
    }
}

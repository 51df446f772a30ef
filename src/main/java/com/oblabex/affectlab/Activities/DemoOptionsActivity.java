/*
 * Shows a menu of demo entries in which each tappable row starts a separate activity and the back
 * icon closes this screen. No data is loaded and no state is shared between rows; each one
 * launches its target with an explicit intent and leaves this activity on the back stack, so
 * returning from the target shows the menu again.
 */
package com.oblabex.affectlab.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Views.CustomTextView;

public class DemoOptionsActivity extends AppCompatActivity {

    Toolbar toolbar;
    CustomTextView backIcon;
    CustomTextView titleText;

    RelativeLayout realTimeScoresLayout;
    RelativeLayout builtInVideoLayout;
    RelativeLayout naturalActivityLayout;
    RelativeLayout slidesLayout;
    RelativeLayout eReaderLayout;
    RelativeLayout uiuxLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_options);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The back icon and title are looked up on the toolbar rather than the activity, so they
        // must be children of the toolbar layout.
        backIcon = (CustomTextView) toolbar.findViewById(R.id.ic_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (CustomTextView) toolbar.findViewById(R.id.activity_name_tv);
        titleText.setText("Demo");

        // Each row id must exist in activity_demo_options; a missing id makes findViewById return
        // null and the listener call fails on start.
        realTimeScoresLayout = (RelativeLayout) findViewById(R.id.real_time_scores);
        realTimeScoresLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is not finished after launching, so back from the scores screen lands
                // here.
                startActivity(new Intent(DemoOptionsActivity.this, RealTimeScoresActivity.class));
            }
        });


        builtInVideoLayout = (RelativeLayout) findViewById(R.id.built_in_video);
        builtInVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DemoOptionsActivity.this, VideoActivity.class));
            }
        });

        naturalActivityLayout = (RelativeLayout) findViewById(R.id.natural_activity_layout);
        naturalActivityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DemoOptionsActivity.this, NaturalActivity.class));
            }
        });

        slidesLayout = (RelativeLayout) findViewById(R.id.slidesLayout);
        slidesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DemoOptionsActivity.this, SlidesActivity.class));
            }
        });

        // The e-reader row opens BooksListActivity, the grid of recommended books.
        eReaderLayout = (RelativeLayout) findViewById(R.id.eReaderLayout);
        eReaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DemoOptionsActivity.this, BooksListActivity.class));
            }
        });

        // Row ids mix naming styles, such as slidesLayout and uiux_activity_layout, so each must
        // match the layout exactly.
        uiuxLayout = (RelativeLayout) findViewById(R.id.uiux_activity_layout);
        uiuxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DemoOptionsActivity.this, UiUxActivity.class));
            }
        });
    }
}

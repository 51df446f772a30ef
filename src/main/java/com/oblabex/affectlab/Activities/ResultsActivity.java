/*
 * Shows one test's recorded content-analysis results as a line chart and lets the user upload
 * them, followed by an optional screen-recording video. onCreate reads the launch extras and the
 * JSON array stored in preferences, picks the record whose first sample's media_id equals the test
 * id, and builds ten series from it. Only the attention series is plotted at first; each checkbox
 * adds or removes its series from the shared dataSets list and redraws. The upload button first
 * posts the whole stored array, and on success either returns to TestsActivity or starts
 * VideoUploadTask to send the video as a multipart POST. The uploaded flag and the upload button's
 * visibility decide what the upload and back buttons do next.
 */
package com.oblabex.affectlab.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Views.CustomTextView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import dialogs.LoadingDialog;
import okhttp3.OkHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import utils.PrefsHelper;

public class ResultsActivity extends AppCompatActivity {

    private static final String TAG = ResultsActivity.class.getSimpleName();
    Toolbar toolbar;
    CustomTextView backButton,activityNameText,uploadBtn;
    LineChart lineChart;
    /**
     * One list per measure; in each Entry the x value is the sample's index in the matched record
     * and y is that measure's value.
     */
    ArrayList<Entry> attentionEntries= new ArrayList<>();
    ArrayList<Entry> meditationEntries= new ArrayList<>();
    ArrayList<Entry> engagementEntries= new ArrayList<>();
    ArrayList<Entry> valenceEntries= new ArrayList<>();
    ArrayList<Entry> enjoyabilityEntries= new ArrayList<>();
    ArrayList<Entry> activationEntries=new ArrayList<>();
    ArrayList<Entry> alertnessEntries=new ArrayList<>();
    ArrayList<Entry> familiarityEntries=new ArrayList<>();
    ArrayList<Entry> creativityEntries=new ArrayList<>();
    ArrayList<Entry> preparednessEntries=new ArrayList<>();
    /**
     * Series currently drawn. It starts holding only the attention series and is then edited in
     * place by the checkbox listeners.
     */
    ArrayList<ILineDataSet> dataSets = new ArrayList<>();
    /**
     * Whole parsed preferences array, not only the matched record; it is what
     * uploadContentAnalysis posts, and it is replaced with an empty array once that post succeeds.
     */
    JSONArray contentAnalysisData= new JSONArray();
    CheckBox attentionCb,meditationCb, complexityCb, valenceCb, appreciationCb, activationCb, alertnessCb, familiarityCb, creativityCb, preparednessCb;
    /**
     * Stays true unless the launch extras say otherwise, so without extras the upload button stays
     * hidden and back always exits without asking.
     */
    boolean isDemo=true;
    String videoFilePath= "";
    boolean hasVideo=false;
    /**
     * Set only after the content-analysis post succeeds; from then on the upload button retries
     * the video alone.
     */
    boolean uploaded= false;
    int testId;
    ProgressDialog progressDialog;
    /**
     * Held as a field so the finally block in VideoUploadTask can disconnect it; it is replaced on
     * each loop pass of that task.
     */
    HttpURLConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        backButton= (CustomTextView) toolbar.findViewById(R.id.ic_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving without a prompt is allowed in demo mode or while the upload button is
                // hidden, which covers both a running upload and the layout's initial state when
                // isDemo stays true.
                if(isDemo||uploadBtn.getVisibility()!=View.VISIBLE){
                    ResultsActivity.this.finish();
                }else {
                    AlertDialog.Builder builder= new AlertDialog.Builder(ResultsActivity.this);
                    builder.setTitle("Alert");
                    builder.setMessage("Are you sure you want to exit with out uploading the data");
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ResultsActivity.this.finish();
                        }
                    });

                    builder.setNegativeButton("NO", null);
                    builder.show();
                }
            }
        });

        activityNameText= (CustomTextView) toolbar.findViewById(R.id.activity_name_tv);
        activityNameText.setText("Results");

        // Must run before uploadContentAnalysis builds its request with AndroidNetworking.
        AndroidNetworking.initialize(getApplicationContext());
        uploadBtn= (CustomTextView) findViewById(R.id.upload_btn);
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap sends the content analysis; once that has succeeded, a tap with a
                // recorded video resends only the video. With uploaded true and no video, a tap
                // does nothing.
                if (!uploaded) {
                    uploadContentAnalysis();
                }else if(hasVideo){
                    try{
                        JSONObject jsonObject= new JSONObject();
                        jsonObject.put("user_id", PrefsHelper.getInt(ResultsActivity.this, "user_id"));
                        jsonObject.put("filepath", videoFilePath);
                        jsonObject.put("testid", testId);

                        new VideoUploadTask().execute(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ResultsActivity.this, "Unable to upload video", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        lineChart= findViewById(R.id.line_chart);

        attentionCb= (CheckBox) findViewById(R.id.attention_cb);
        meditationCb= (CheckBox) findViewById(R.id.meditation_cb);
        complexityCb= (CheckBox) findViewById(R.id.complexity_cb);
        valenceCb= (CheckBox) findViewById(R.id.valence_cb);
        appreciationCb= (CheckBox) findViewById(R.id.appreciation_cb);
        activationCb= (CheckBox) findViewById(R.id.activation_cb);
        alertnessCb= (CheckBox) findViewById(R.id.alertness_cb);
        familiarityCb= (CheckBox) findViewById(R.id.familiarity_cb);
        creativityCb= (CheckBox) findViewById(R.id.creativity_cb);
        preparednessCb= (CheckBox) findViewById(R.id.preparedness_cb);

        Typeface montserratRegular = Typeface.createFromAsset(getAssets(), getString(R.string.montserrat_regular));

        attentionCb.setTypeface(montserratRegular);
        complexityCb.setTypeface(montserratRegular);
        appreciationCb.setTypeface(montserratRegular);
        activationCb.setTypeface(montserratRegular);

        // Without extras every default below stays in place: isDemo true, no video, test id 0, and
        // an empty data array, so the chart is drawn with no points.
        Bundle bundle= getIntent().getExtras();
        if (bundle!=null){
            try {
                isDemo= bundle.getBoolean("is_demo", true);
                bundle.getString("starttime", "");
                videoFilePath= bundle.getString("vid_file_path", "");
                testId= bundle.getInt("testid", 0);
                // A non-empty path is the only test for a video; the file's existence is not
                // checked here.
                if (!videoFilePath.contentEquals("")) {
                    hasVideo= true;
                }
                // Any parse failure here, including the empty string stored after a successful
                // upload, is caught below and leaves contentAnalysisData as the empty array.
                contentAnalysisData = new JSONArray(PrefsHelper.getString(ResultsActivity.this, "content_analysis_data"));
                if (contentAnalysisData.length()==0) {
                    Toast.makeText(this, "No data to show", Toast.LENGTH_SHORT).show();
                    // finish() does not stop onCreate; the rest of the setup still runs on the
                    // empty array before the activity closes.
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!isDemo) {
            uploadBtn.setVisibility(View.VISIBLE);
        }

        // Linear search for the record belonging to this test. Each element holds a
        // "content_analysis" array, and the media_id of its first sample identifies the test it
        // belongs to.
        for (int i=0; i<contentAnalysisData.length(); i++) {
            try {
                JSONArray dataArray= contentAnalysisData.getJSONObject(i).getJSONArray("content_analysis");

                int itemId= dataArray.getJSONObject(0).getInt("media_id");
                if (itemId==testId) {

                    // Every sample becomes one x step, so a record of 60 samples gives x values 0
                    // through 59 on each series, which the chart labels as seconds.
                    for (int j = 0; j < dataArray.length(); j++) {
                        try {
                            JSONObject jsonObject = dataArray.getJSONObject(j);

                            // A missing or non-numeric key throws at that key, so for that sample
                            // the series added before it keep the point and the rest skip it.
                            attentionEntries.add(new Entry(j, (float) jsonObject.getDouble("attention")));
                            meditationEntries.add(new Entry(j, (float) jsonObject.getDouble("meditation")));
                            engagementEntries.add(new Entry(j, (float) jsonObject.getDouble("ME")));
                            valenceEntries.add(new Entry(j, (float) jsonObject.getDouble("YY")));
                            enjoyabilityEntries.add(new Entry(j, (float) jsonObject.getDouble("AP")));
                            activationEntries.add(new Entry(j, (float) jsonObject.getDouble("ET")));
                            alertnessEntries.add(new Entry(j, (float) jsonObject.getDouble("AL")));
                            familiarityEntries.add(new Entry(j, (float) jsonObject.getDouble("YF")));
                            creativityEntries.add(new Entry(j, (float) jsonObject.getDouble("CR")));
                            preparednessEntries.add(new Entry(j, (float) jsonObject.getDouble("CP")));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Stops at the first match; later records with the same media_id are ignored.
                    break;
                } else {
                    // Reached only when the last record does not match either. For example, with
                    // three records and none matching, the toast and finish come at i equal to 2.
                    if (i==contentAnalysisData.length()-1) {
                        Toast.makeText(this, "No valid data", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // All ten series share the same style: smooth cubic curves with no point markers or value
        // labels; only colour and name differ.
        LineDataSet attentionLineDataSet= new LineDataSet(attentionEntries, "Attention");
        attentionLineDataSet.setDrawCircles(false);
        attentionLineDataSet.setDrawValues(false);
        attentionLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        LineDataSet meditationLineDataSet= new LineDataSet(meditationEntries, "Meditation");
        meditationLineDataSet.setDrawCircles(false);
        meditationLineDataSet.setDrawValues(false);
        meditationLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        LineDataSet engagementLineDataSet= new LineDataSet(engagementEntries, "Engagement");
        engagementLineDataSet.setDrawCircles(false);
        engagementLineDataSet.setDrawValues(false);
        engagementLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        LineDataSet yyLineDataSet= new LineDataSet(valenceEntries, "Valence");
        yyLineDataSet.setDrawCircles(false);
        yyLineDataSet.setDrawValues(false);
        yyLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        LineDataSet apLineDataSet= new LineDataSet(enjoyabilityEntries, "Enjoyability");
        apLineDataSet.setDrawCircles(false);
        apLineDataSet.setDrawValues(false);
        apLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        LineDataSet etLineDataSet= new LineDataSet(activationEntries, "Activation");
        etLineDataSet.setDrawCircles(false);
        etLineDataSet.setDrawValues(false);
        etLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        LineDataSet alLineDataSet= new LineDataSet(alertnessEntries, "Alertness");
        alLineDataSet.setDrawCircles(false);
        alLineDataSet.setDrawValues(false);
        alLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        LineDataSet yfLineDataSet= new LineDataSet(familiarityEntries, "Familiarity");
        yfLineDataSet.setDrawCircles(false);
        yfLineDataSet.setDrawValues(false);
        yfLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        LineDataSet crLineDataSet= new LineDataSet(creativityEntries, "Creativity");
        crLineDataSet.setDrawCircles(false);
        crLineDataSet.setDrawValues(false);
        crLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        LineDataSet cpLineDataSet= new LineDataSet(preparednessEntries, "Preparedness");
        cpLineDataSet.setDrawCircles(false);
        cpLineDataSet.setDrawValues(false);
        cpLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        attentionLineDataSet.setColor(Color.parseColor("#51D5E6"));
        attentionLineDataSet.setLineWidth(2f);
        meditationLineDataSet.setColor(Color.parseColor("#00FF00"));
        meditationLineDataSet.setLineWidth(2f);
        engagementLineDataSet.setColor(Color.parseColor("#77FCB2"));
        engagementLineDataSet.setLineWidth(2f);
        yyLineDataSet.setColor(Color.parseColor("#A48D21"));
        yyLineDataSet.setLineWidth(2f);
        apLineDataSet.setColor(Color.parseColor("#8781bd"));
        apLineDataSet.setLineWidth(2f);
        etLineDataSet.setColor(Color.parseColor("#F26D7D"));
        etLineDataSet.setLineWidth(2f);
        alLineDataSet.setColor(Color.parseColor("#FF3198"));
        alLineDataSet.setLineWidth(2f);
        yfLineDataSet.setColor(Color.parseColor("#45FFE1"));
        yfLineDataSet.setLineWidth(2f);
        crLineDataSet.setColor(Color.parseColor("#A83F67"));
        crLineDataSet.setLineWidth(2f);
        cpLineDataSet.setColor(Color.parseColor("#0E220E"));
        cpLineDataSet.setLineWidth(2f);

        // Only attention is shown at launch; the other nine appear only through their checkboxes.
        dataSets.add(attentionLineDataSet);
        LineData data= new LineData(dataSets);

        lineChart.setData(data);
        // The left axis is fixed to 0 through 100, so values outside that range are cut off rather
        // than rescaling the axis.
        lineChart.getAxisLeft().setAxisMaximum(100f);
        lineChart.getAxisLeft().setAxisMinimum(0f);

        lineChart.getAxisRight().setEnabled(false);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        lineChart.getDescription().setText("Seconds");
        lineChart.invalidate();

        // Each listener adds or removes its own series object in dataSets, then
        // notifyDataSetChanged makes the chart recompute its bounds before invalidate redraws it.
        // Removal matches by object identity, so the final variables captured here must be the
        // same objects built above.
        attentionCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dataSets.add(attentionLineDataSet);
                } else {
                    dataSets.remove(attentionLineDataSet);
                }

                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            }
        });

        meditationCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dataSets.add(meditationLineDataSet);
                } else {
                    dataSets.remove(meditationLineDataSet);
                }

                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            }
        });

        // This box toggles the series read from key ME, labelled Engagement.
        complexityCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dataSets.add(engagementLineDataSet);
                } else {
                    dataSets.remove(engagementLineDataSet);
                }

                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            }
        });

        valenceCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dataSets.add(yyLineDataSet);
                } else {
                    dataSets.remove(yyLineDataSet);
                }

                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            }
        });

        // This box toggles the series read from key AP, labelled Enjoyability.
        appreciationCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dataSets.add(apLineDataSet);
                } else {
                    dataSets.remove(apLineDataSet);
                }

                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            }
        });

        activationCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dataSets.add(etLineDataSet);
                } else {
                    dataSets.remove(etLineDataSet);
                }

                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            }
        });

        alertnessCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dataSets.add(alLineDataSet);
                } else {
                    dataSets.remove(alLineDataSet);
                }

                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            }
        });

        familiarityCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dataSets.add(yfLineDataSet);
                } else {
                    dataSets.remove(yfLineDataSet);
                }

                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            }
        });

        creativityCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dataSets.add(crLineDataSet);
                } else {
                    dataSets.remove(crLineDataSet);
                }

                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            }
        });

        preparednessCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dataSets.add(cpLineDataSet);
                } else {
                    dataSets.remove(cpLineDataSet);
                }

                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            }
        });
    }

    private void uploadContentAnalysis() {
        // Hiding the button blocks a second tap while the post is in flight and also makes back
        // exit without the confirmation prompt.
        uploadBtn.setVisibility(View.INVISIBLE);
        LoadingDialog.show(this);

        // A dedicated client with 300-second limits, so a slow server is given five minutes per
        // phase before onError is called.
        OkHttpClient httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        // The body is the full stored array, every record and not just the one charted.
        AndroidNetworking.post("https://api.service.example/dashboard/contentanalysis/")
                .addJSONArrayBody(contentAnalysisData)
                .setTag("upload")
                .setPriority(Priority.HIGH)
                .setOkHttpClient(httpClient)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        System.out.println("" + response.toString());
                        LoadingDialog.dismiss();
                        uploaded= true;
                        Toast.makeText(ResultsActivity.this, "Data uploaded successfully", Toast.LENGTH_LONG).show();
                        // Emptying the stored data means a later visit parses an empty string,
                        // fails, and shows an empty chart.
                        PrefsHelper.putString(ResultsActivity.this, "content_analysis_data", "");
                        if (!hasVideo) {
                            // CLEAR_TOP brings back an existing TestsActivity and drops the
                            // screens above it, this one included.
                            Intent intent= new Intent(ResultsActivity.this, TestsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            // Cleared so that a later retry from the button only concerns the
                            // video.
                            contentAnalysisData= new JSONArray();
                            try {
                                JSONObject jsonObject= new JSONObject();
                                jsonObject.put("user_id", PrefsHelper.getInt(ResultsActivity.this, "user_id"));
                                jsonObject.put("filepath", videoFilePath);
                                jsonObject.put("testid", testId);

                                new VideoUploadTask().execute(jsonObject);
                            } catch (Exception e) {
                                // The button returns so the user can retry; since uploaded is
                                // already true, that tap goes straight to the video branch.
                                uploadBtn.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                                Toast.makeText(ResultsActivity.this, "Unable to upload video", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Toast.makeText(ResultsActivity.this, "Sorry! something went wrong. Please check your internet connectivity", Toast.LENGTH_LONG).show();
                        // uploaded stays false, so the next tap repeats the full content-analysis
                        // post.
                        uploadBtn.setVisibility(View.VISIBLE);
                        LoadingDialog.dismiss();
                        Log.e(TAG, anError.getMessage());
                    }
                });
    }

    /**
     * Sends each given JSON object's file as one multipart/form-data POST off the UI thread,
     * reports percentage progress to a horizontal dialog, and returns the body of the last 200
     * response for onPostExecute to parse. Each object must hold user_id, filepath and testid.
     */
    private class VideoUploadTask extends AsyncTask<JSONObject, Integer, String> {

        @Override
        protected String doInBackground(JSONObject... params) {

            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*******";
            DataOutputStream outputStream;

            StringBuilder sb = new StringBuilder();
            URL url;
            // sb keeps the body of the most recent successful response, so with several params the
            // returned string belongs to the last one that got a 200.
            for (int j = 0; j < params.length; j++) {
                // each upload is handled on its own; a failure does not stop the rest
                try {

                    int user_id = params[j].getInt("user_id");
                    String filePath = params[j].getString("filepath");
                    int testid = params[j].getInt("testid");


                    File uploadFile = new File(filePath);

                    // Read file
                    FileInputStream fileInputStream = new FileInputStream(uploadFile);
                    // The file is sent as it is read, one 1024-byte chunk at a time, so only one
                    // chunk is held in memory whatever the file's size.
                    long fileSize = uploadFile.length();

                    byte[] buffer = new byte[1024];

                    String filename = uploadFile.getName();
                    System.out.println("FILENAME::" + filename);
                    url = new URL("https://api.service.example/facialemotion/screenrecordingvideoupload/");

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    // Chunked mode lets HttpURLConnection stream the body without first buffering
                    // all of it to compute a total Content-Length.
                    connection.setChunkedStreamingMode(1024);

                    connection.setRequestMethod("POST");
                    // Both limits are in milliseconds: 220000 gives 220 seconds.
                    connection.setReadTimeout(220000);
                    connection.setConnectTimeout(220000);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    // The boundary declared here must match the one written between parts below,
                    // or the server cannot split the body.
                    connection.setRequestProperty(
                            "Content-Type", "multipart/form-data;boundary=" + boundary);

                    outputStream = new DataOutputStream(connection.getOutputStream());
                    // Each part starts with "--" plus the boundary, then its headers, a blank
                    // line, the value and a line end.
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    outputStream.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
                    // The length is that of the decimal text, so a user_id of 42 gives a
                    // Content-Length of 2.
                    outputStream.writeBytes("Content-Length: " + String.valueOf(user_id).length() + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(String.valueOf(user_id));

                    outputStream.writeBytes(lineEnd);

                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    outputStream.writeBytes("Content-Disposition: form-data; name=\"test_id\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
                    outputStream.writeBytes("Content-Length: " + String.valueOf(testid).length() + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(String.valueOf(testid));

                    outputStream.writeBytes(lineEnd);

                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    // The file part carries the file's own name, while the Content-Type is always
                    // video/mp4 whatever the file holds.
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + filename + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: video/mp4" + lineEnd);

                    outputStream.writeBytes("Content-Length: " + uploadFile.length() + lineEnd);
                    outputStream.writeBytes(lineEnd);

                    float totalsize = fileSize;
                    long i = 0;
                    int read;
                    // Progress is published before each chunk is written, from the bytes already
                    // sent. For a 2560-byte file the chunks start at 0, 1024 and 2048, giving 0,
                    // 40 and 80 percent, then 100 after the loop.
                    for (i = 0; i < fileSize && (read = fileInputStream.read(buffer)) > 0; i += read) {
                        publishProgress((int) (((float) i / totalsize) * 100));

                        outputStream.write(buffer, 0, read);

                    }
                    fileInputStream.close();
                    publishProgress(100);

                    outputStream.writeBytes(lineEnd);

                    // The closing boundary has "--" on both sides; without it the server treats
                    // the body as unfinished.
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    outputStream.flush();
                    outputStream.close();
                    // Reading the response code is what completes the request and waits for the
                    // server's answer.
                    int resCode = connection.getResponseCode();
                    Log.e("response code = " + resCode, "");
                    // Only a 200 replaces sb with the response body; any other code leaves sb as
                    // it was, empty for a single upload, so onPostExecute fails to parse it and
                    // reports failure.
                    if (resCode == HttpURLConnection.HTTP_OK) {
                        sb = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        System.out.println("" + sb.toString());

                    } else {
                        System.out.println("" + connection.getResponseMessage());
                    }

                } catch (UnknownHostException e) {
                    // Toasts and view changes must run on the UI thread, so failures are posted
                    // there; onPostExecute still runs afterwards with whatever sb holds.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ResultsActivity.this, "Video upload Failed! Unknown host", Toast.LENGTH_SHORT).show();
                            uploadBtn.setVisibility(View.VISIBLE);
                        }
                    });

                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ResultsActivity.this, "Video upload Failed", Toast.LENGTH_SHORT).show();
                            uploadBtn.setVisibility(View.VISIBLE);
                        }
                    });

                } finally {
                    // Disconnects on success and on failure alike, freeing the connection before
                    // the next param or the end of the task.
                    if (connection != null)
                        connection.disconnect();
                }
            }
            return sb.toString();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ResultsActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Uploading recorded video...");
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Only the first value of each publishProgress call is used, and it lies between 0 and
            // 100.
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Any failure here, including an empty or non-JSON result or a missing "status" key,
            // lands in the catch and restores the upload button.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                System.out.println("result:::" + result);
                JSONObject jsonObject = new JSONObject(result);
                // Success requires a JSON body whose "status" is true; only then does the app
                // return to TestsActivity.
                if (jsonObject.getBoolean("status")) {
                    Toast.makeText(ResultsActivity.this, "Video uploaded successfully", Toast.LENGTH_SHORT).show();
                    Intent intent= new Intent(ResultsActivity.this, TestsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(ResultsActivity.this, "Video upload Failed", Toast.LENGTH_SHORT).show();
                    uploadBtn.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Toast.makeText(ResultsActivity.this, "Video upload failed", Toast.LENGTH_SHORT).show();
                uploadBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the toolbar back button: a prompt appears only outside demo mode while the
        // upload button is visible.
        if(isDemo||uploadBtn.getVisibility()!=View.VISIBLE){
            ResultsActivity.this.finish();
        }else {
            AlertDialog.Builder builder= new AlertDialog.Builder(ResultsActivity.this);
            builder.setTitle("Alert");
            builder.setMessage("Are you sure you want to exit with out uploading the data");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ResultsActivity.this.finish();
                }
            });

            builder.setNegativeButton("NO", null);
            builder.show();
        }
    }
}

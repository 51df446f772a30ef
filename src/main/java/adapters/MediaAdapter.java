/*
 * Rows show each Media's name, project name and completion date. A tap passes the item to
 * openTest, which maps its activity type id to one of four test screens. It starts that screen
 * with the media's id, URL, project name and name, and is_demo set to false. Any other type id
 * returns before an Intent is built, so the row ignores the tap.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.oblabex.affectlab.Activities.AudioActivity;
import com.oblabex.affectlab.Activities.NaturalActivity;
import com.oblabex.affectlab.Activities.UiUxActivity;
import com.oblabex.affectlab.Activities.VideoActivity;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Views.CustomTextView;

import java.util.ArrayList;

import models.Media;

/**
 * The user's media list. Tapping a test opens the screen its activity type names, as a real
 * (not demo) run of that test. Tests without an activity type (100) open nothing.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    /**
     * These ids are matched against Media.getActivityTypeId(). A new kind of test needs a constant
     * here, a case in openTest and its screen class.
     */
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_AUDIO = 2;
    private static final int TYPE_NATURAL = 3;
    private static final int TYPE_UI_UX = 4;

    private ArrayList<Media> mediaItems;
    private Context context;

    public MediaAdapter(ArrayList<Media> mediaItems, Context context) {
        this.mediaItems = mediaItems;
        this.context = context;
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        CustomTextView mediaNameText;
        CustomTextView projectNameText;
        CustomTextView completionDateText;

        public MediaViewHolder(View itemView) {
            super(itemView);
            mediaNameText = itemView.findViewById(R.id.media_name_tv);
            projectNameText = itemView.findViewById(R.id.project_name_tv);
            completionDateText = itemView.findViewById(R.id.completion_date_tv);
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        // Final so the listener captures this row's item. The listener is replaced on each bind,
        // so a recycled row opens its current test.
        final Media media = mediaItems.get(position);
        holder.mediaNameText.setText(media.getMediaName());
        holder.projectNameText.setText(media.getProjectName());
        holder.completionDateText.setText(media.getCompletionDate());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTest(media);
            }
        });
    }

    private void openTest(Media media) {
        Class<?> testScreen;
        // Example: type 3 selects NaturalActivity. Type 0 or 100 falls to default and returns
        // without starting anything.
        switch (media.getActivityTypeId()) {
            case TYPE_VIDEO:
                testScreen = VideoActivity.class;
                break;
            case TYPE_AUDIO:
                testScreen = AudioActivity.class;
                break;
            case TYPE_NATURAL:
                testScreen = NaturalActivity.class;
                break;
            case TYPE_UI_UX:
                testScreen = UiUxActivity.class;
                break;
            default:
                return;
        }
        // All five extras are keyed by plain strings. A screen reading them must use exactly these
        // keys.
        Intent intent = new Intent(context, testScreen);
        intent.putExtra("is_demo", false);
        intent.putExtra("test_id", media.getMediaId());
        intent.putExtra("test_url", media.getUrl());
        intent.putExtra("project_name", media.getProjectName());
        intent.putExtra("test_name", media.getMediaName());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }
}

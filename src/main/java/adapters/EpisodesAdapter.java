/*
 * Shows each EpisodeGroup as its episode name plus three fixed scene slots. Slots past the group's
 * scene count are hidden, and scenes beyond the third are never shown. The selection lives on the
 * Scene objects themselves. A tap calls BookViewActivity.selectScene, marks the tapped scene, then
 * redraws every row so the colours follow the flags.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.oblabex.affectlab.Activities.BookViewActivity;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Views.CustomTextView;

import java.util.ArrayList;

import models.EpisodeGroup;
import models.Scene;

/**
 * The scenes menu of a book: one row per episode, with up to three of its scenes under the
 * episode name. The selected scene is highlighted; tapping a scene selects it.
 */
public class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.EpisodeViewHolder> {

    private BookViewActivity activity;
    private ArrayList<EpisodeGroup> episodes;

    public EpisodesAdapter(BookViewActivity activity, ArrayList<EpisodeGroup> episodes) {
        this.activity = activity;
        this.episodes = episodes;
    }

    public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        CustomTextView episodeNameText;
        /**
         * The bind loop runs over this array's length, so a fourth slot needs both a fourth view
         * id in item_episode and a larger array here.
         */
        CustomTextView[] sceneTexts = new CustomTextView[3];

        public EpisodeViewHolder(View itemView) {
            super(itemView);
            episodeNameText = itemView.findViewById(R.id.episode_name_tv);
            sceneTexts[0] = itemView.findViewById(R.id.scene1_tv);
            sceneTexts[1] = itemView.findViewById(R.id.scene2_tv);
            sceneTexts[2] = itemView.findViewById(R.id.scene3_tv);
        }
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        EpisodeGroup group = episodes.get(position);
        holder.episodeNameText.setText(group.getEpisode().getEpisodeName());
        ArrayList<Scene> scenes = group.getScenes();
        for (int i = 0; i < holder.sceneTexts.length; i++) {
            CustomTextView sceneText = holder.sceneTexts[i];
            // Example: a group with 2 scenes fills slots 0 and 1 and hides slot 2. Clearing the
            // listener drops the scene that a recycled row's slot still captured from its previous
            // binding.
            if (i >= scenes.size()) {
                sceneText.setVisibility(View.GONE);
                sceneText.setOnClickListener(null);
                continue;
            }
            final Scene scene = scenes.get(i);
            sceneText.setVisibility(View.VISIBLE);
            sceneText.setText(scene.getTitle());
            // The colour is set on every visible slot each bind: colorPrimaryDark if selected,
            // colorGrey otherwise. This way a recycled row never keeps an old highlight.
            sceneText.setTextColor(activity.getResources().getColor(
                    scene.isSelected() ? R.color.colorPrimaryDark : R.color.colorGrey));
            sceneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectScene clears the old selection, so the new one is marked after it.
                    activity.selectScene(scene);
                    scene.setSelected(true);
                    // All rows are redrawn because the previously selected scene may sit in
                    // another episode's row.
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }
}

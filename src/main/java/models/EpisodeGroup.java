/*
 * Pairs one episode with its scenes for one entry of the scenes menu. It keeps the list it was
 * given rather than a copy, so changes made through getScenes reach the group.
 */
package models;

import java.util.ArrayList;

/**
 * An episode with the scenes listed under it in the scenes menu.
 */
public class EpisodeGroup {
    private Episode episode;
    private ArrayList<Scene> scenes;

    public EpisodeGroup(Episode episode, ArrayList<Scene> scenes) {
        this.episode = episode;
        this.scenes = scenes;
    }

    public Episode getEpisode() {
        return episode;
    }

    public ArrayList<Scene> getScenes() {
        return scenes;
    }
}

/*
 * Holds an episode's number and name, both fixed by the constructor; only the name is read back
 * through a getter.
 */
package models;

/**
 * One episode of a book: its number and name.
 */
public class Episode {
    private int episodeNo;
    private String episodeName;

    public Episode(int episodeNo, String episodeName) {
        this.episodeNo = episodeNo;
        this.episodeName = episodeName;
    }

    public String getEpisodeName() {
        return episodeName;
    }
}

/*
 * Holds one book's details, all set once by the constructor, with getters only for the id, title
 * and author name. The cover, author id, summary, last-read text and read flag are stored as
 * given.
 */
package models;

/**
 * One book (season) of the e-reader's recommended list.
 */
public class Season {
    private int seasonId;
    private String title;
    private String coverImage;
    private int authorId;
    private String authorName;
    private String aboutSeason;
    private String lastRead;
    private boolean isRead;

    public Season(int seasonId, String title, String coverImage, int authorId, String authorName,
                  String aboutSeason, String lastRead, boolean isRead) {
        this.seasonId = seasonId;
        this.title = title;
        this.coverImage = coverImage;
        this.authorId = authorId;
        this.authorName = authorName;
        this.aboutSeason = aboutSeason;
        this.lastRead = lastRead;
        this.isRead = isRead;
    }

    public int getSeasonId() {
        return seasonId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthorName() {
        return authorName;
    }
}

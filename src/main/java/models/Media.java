/*
 * Carries one test entry as values fixed by the constructor, each exposed by a getter except the
 * image URL. Nothing here checks or converts them, so the completion date stays the text it
 * arrived as.
 */
package models;

/**
 * One test of the user's media list, as the testermedialist answer gives it. activityTypeId names
 * the test screen that opens it.
 */
public class Media {
    private int mediaId;
    private String mediaName;
    private String imageUrl;
    private String projectName;
    private String completionDate;
    /**
     * The caller picks which test screen to open from this number; nothing in this class limits
     * its range.
     */
    private int activityTypeId;
    private String url;

    public Media(int mediaId, String mediaName, String imageUrl, String projectName,
                 String completionDate, int activityTypeId, String url) {
        this.mediaId = mediaId;
        this.mediaName = mediaName;
        this.imageUrl = imageUrl;
        this.projectName = projectName;
        this.completionDate = completionDate;
        this.activityTypeId = activityTypeId;
        this.url = url;
    }

    public int getMediaId() {
        return mediaId;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public int getActivityTypeId() {
        return activityTypeId;
    }

    public String getUrl() {
        return url;
    }
}

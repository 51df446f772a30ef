/*
 * Holds a scene's id and title, fixed at construction, plus a selected flag. The flag starts false
 * as Java's default and is the only value that changes later, through setSelected.
 */
package models;

/**
 * One scene of an episode. The selected scene is the one whose text is shown.
 */
public class Scene {
    private int id;
    private String title;
    private boolean selected;

    public Scene(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

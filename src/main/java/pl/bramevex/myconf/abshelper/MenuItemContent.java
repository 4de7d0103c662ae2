/*
 * Immutable holder for one menu entry, pairing its item id, title and icon resource with an int
 * that selects the action to run.
 */
package pl.bramevex.myconf.abshelper;

public class MenuItemContent {
    private int itemId;
    private String title;
    private int iconRes;
    /**
     * Set once in the constructor, since the class has no setters.
     */
    private int actionEnum;

    public MenuItemContent(int itemId, String title, int iconRes, int actionEnum) {
        super();
        this.itemId = itemId;
        this.title = title;
        this.iconRes = iconRes;
        this.actionEnum = actionEnum;
    }

    public int getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getActionEnum() {
        return actionEnum;
    }
}

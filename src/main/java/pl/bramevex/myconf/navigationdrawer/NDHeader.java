/*
 * Holds a drawer header's title and image, both set once by the constructor and only read
 * afterwards through getters.
 */
package pl.bramevex.myconf.navigationdrawer;

import android.graphics.drawable.Drawable;

/**
 * Drawer header: congress name and logo.
 */
public class NDHeader
{
    private String title;
    private Drawable image;

    public NDHeader(String title, Drawable image)
    {
        this.title = title;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getImage() {
        return image;
    }
}

/*
 * Describes one drawer row as a title, an int image value, a class reference and an order number.
 * The order number has no getter and is read only by compareTo, which decides where the row sorts
 * among the others.
 */
package pl.bramevex.myconf.navigationdrawer;

/**
 * One drawer row. Items are ordered by their order number; equal order means the same item.
 */
public class NDItem implements Comparable<NDItem>
{
    private String title;
    private int imageRes;
    private Class<?> activity;
    private int order;

    /**
     * Stores all four values as given, with no null or range checks.
     */
    public NDItem(String title, int imageRes, Class<?> activity, int order)
    {
        this.title = title;
        this.imageRes = imageRes;
        this.activity = activity;
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public int getImageRes() {
        return imageRes;
    }

    public Class<?> getActivity() {
        return activity;
    }

    @Override
    public int compareTo(NDItem another) {
        // Compares with explicit tests rather than subtraction, so extreme order values cannot
        // overflow the sign; for example order 2 against 5 gives -1, and 5 against 5 gives 0.
        return order < another.order ? -1 : (order == another.order ? 0 : 1);
    }
}

/*
 * Feeds a navigation drawer list in which position 0 shows a single header and each later position
 * shows one menu item from the list. The view type reported for a position decides whether getView
 * fills a header row or an item row, and each kind reuses recycled views of its own type.
 */
package pl.bramevex.myconf.navigationdrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.bramevex.myconf.R;

public class NDAdapter extends BaseAdapter
{
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_COUNT = 2;

    private LayoutInflater inflater;
    private ArrayList<NDItem> array;
    private NDHeader header;

    public NDAdapter(LayoutInflater inflater, ArrayList<NDItem> array, NDHeader header)
    {
        this.inflater = inflater;
        this.array = array;
        this.header = header;
    }

    @Override
    public int getCount() {
        // Counts the header plus every item; with no item list the drawer shows nothing, not even
        // the header.
        return array != null ? array.size() + 1 : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the row's data.
        return i;
    }

    @Override
    public int getViewTypeCount()
    {
        // Two types make the list recycle header and item rows separately, so a recycled view
        // handed back matches the layout being filled.
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        if(position == 0)
        {
            type = TYPE_HEADER;
        }
        return type;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        int type = getItemViewType(i);
        View returnView = null;
        switch(type)
        {
            case TYPE_HEADER:
            {
                returnView = getMenuHeaderView(view);
                break;
            }
            case TYPE_ITEM:
            {
                returnView = getMenuItemView(i,view);
                break;
            }
        }

        return returnView;
    }

    private View getMenuItemView(int position, View convertV)
    {
        View elemView = convertV;
        // Shifts past the header row: list position 3 reads array index 2.
        position--;
        if( convertV == null )
            elemView = inflater.inflate(R.layout.drawer_list_item, null);
        ImageView icon = (ImageView)elemView.findViewById(R.id.nd_icon);
        TextView title = (TextView)elemView.findViewById(R.id.nd_title);
        NDItem item = array.get(position);
        icon.setImageResource(item.getImageRes());
        title.setText(item.getTitle());

        return elemView;
    }

    private View getMenuHeaderView( View convertV )
    {
        View elemView = convertV;
        if( convertV == null )
            elemView = inflater.inflate(R.layout.drawer_header_item, null);
        ImageView icon = (ImageView)elemView.findViewById(R.id.nd_icon);
        TextView title = (TextView)elemView.findViewById(R.id.nd_title);
        icon.setImageDrawable(header.getImage());
        title.setText(header.getTitle());

        return elemView;
    }
}

// Stand-in for the unserved QuickAction library (net.londatiga.android): a small PopupWindow with a row of ActionItems.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup of action items shown under an anchor view. The orientation is a LinearLayout orientation
 * (0 horizontal, 1 vertical). A click calls the listener with the item's position and id, then
 * dismisses the popup.
 */
public class QuickAction extends PopupWindow {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context context;
	private LinearLayout track;
	private OnActionItemClickListener listener;
	private int count;

	public QuickAction(Context context, int orientation) {
		super(context);
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation);
		track.setBackgroundColor(Color.DKGRAY);
		setContentView(track);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		final int pos = count++;
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		TextView view = new TextView(context);
		view.setText(item.getTitle());
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setPadding(pad, pad, pad, pad);
		view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, item.getActionId());
				// This stub dismisses the popup after every click; the QuickAction library keeps
				// it open when the clicked item is sticky.
				dismiss();
			}
		});
		track.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		// This stub always shows the popup below the anchor; the library may show it above when
		// space is short, and draws an arrow.
		showAsDropDown(anchor);
	}
}

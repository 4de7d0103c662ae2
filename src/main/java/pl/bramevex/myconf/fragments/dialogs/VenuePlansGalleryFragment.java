/*
 * Shows a venue's floor plans in a dialog, with a spinner of map names above a WebView that
 * displays the chosen map image from a local file, and opens a list of stands when the user taps a
 * map. onActivityCreated either reuses maps restored from saved state or starts a background
 * thread that reads them from the database. Both paths post a message to one UI handler, which
 * attaches the spinner adapter and selection listener and reveals the views. The same handler
 * receives touch messages from the WebView. The fields venueMaps and venueMapId are written by the
 * loader thread, the spinner listener and state restore, and read by the handler.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockDialogFragmentMy;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.WebViewExtended;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.SimpleStandModel;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueMapsModel;

public class VenuePlansGalleryFragment extends SherlockDialogFragmentMy {
	
	/**
	 * Stays 0 when the arguments carry no id, because newInstance stores only positive ids.
	 */
	private int venueInfoId;
	private ArrayList<VenueMapsModel> venueMaps;
	
	private WebViewExtended mWebView;
	private Spinner gallery;
	private ProgressBar prb;
	private TextView mLabelForGallery;
	
	/**
	 * Spinner position of the displayed map, not a map id; it is used directly as an index into
	 * venueMaps and survives through saved state.
	 */
	private int venueMapId;
	
	private AddImgAdp addImgAdp;
	
	/**
	 * Public so the WebView can tag its touch messages; it must stay distinct from the private
	 * codes 1 and 3 handled by the same handler.
	 */
	public static final int WEBVIEW_ON_TOUCH = 2;
	
	private final int DB_PREPARED_HANDLER = 1;
	private final int RETAINED_FRAGMENT = 3;
	
	public static VenuePlansGalleryFragment newInstance(int venueinfoId) {
		VenuePlansGalleryFragment fragment = new VenuePlansGalleryFragment();
		// The retained instance keeps its fields, including venueMaps, across configuration
		// changes.
		fragment.setRetainInstance(true);
		
		Bundle args = new Bundle();
		if (venueinfoId > 0) {
			args.putInt("venueinfoId", venueinfoId);
		}
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.venue_plans_gallery, container);
		
		//setup webview settings
		mWebView = (WebViewExtended) view.findViewById(R.id.venue_plans_wv);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// Touches on the plan come back to activityUIHandler as WEBVIEW_ON_TOUCH messages carrying
		// tap, scroll and scale values.
		mWebView.setHandler(this.activityUIHandler);
		
		mLabelForGallery = (TextView) view.findViewById(R.id.venue_plans_gallery_label);
		
		gallery = (Spinner) view.findViewById(R.id.venue_plans_gallery);
		
		prb = (ProgressBar) view.findViewById(R.id.venu_plans_progress_large);
		
		return view;
	}
	
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		// The style must be set here in onCreate, before the dialog is built, to drop the title
		// bar.
		int style = STYLE_NO_TITLE, theme = android.R.style.Theme_Holo_Light_Dialog;
		setStyle(style, theme); 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		if(args != null && !args.isEmpty() && args.containsKey("venueinfoId")) {
			venueInfoId = args.getInt("venueinfoId");
		}
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("maps")) {
				venueMaps = savedInstanceState.getParcelableArrayList("maps");
			}
			
			// Restores any page history the WebView saved, so in the retained path the map image
			// reappears without being reloaded.
			mWebView.restoreState(savedInstanceState);
			
			if (savedInstanceState.containsKey("venueMapId")) {
				venueMapId = savedInstanceState.getInt("venueMapId");
			}
		}
		
		// The database is skipped only when both saved state and maps exist; otherwise maps are
		// reloaded while a restored venueMapId is still used as the index.
		if (savedInstanceState != null && venueMaps != null) {
			Message dbmsg = this.activityUIHandler.obtainMessage();
			dbmsg.what = this.RETAINED_FRAGMENT;
			this.activityUIHandler.sendMessage(dbmsg);
		} else {
			Thread dbThread = new Thread(getDataFromDB);
			dbThread.start();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("isDialogOpened", getDialog().isShowing());
		if (mWebView != null) {
			mWebView.saveState(outState);
		}
		outState.putInt("venueMapId", venueMapId);
		// Saving the maps as parcelables lets a recreated dialog skip the database read.
		outState.putParcelableArrayList("maps", venueMaps);
	}
	
	public class AddImgAdp extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context cont;
		public AddImgAdp(Context c)	{
			cont = c;
			mInflater =  LayoutInflater.from(cont);
		}

		@Override
		public int getCount() {
			// Requires venueMaps to be non-null; both places that create this adapter check that
			// first.
			return venueMaps.size();
		}

		@Override
		public Object getItem(int position) {
			return venueMaps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses the recycled row when given one and inflates the platform dropdown row only
			// when none is available.
			if(convertView == null) {
				convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
			}
			
			TextView name = (TextView) convertView.findViewById(android.R.id.text1);
			name.setText(venueMaps.get(position).getName());
			
			return convertView;
		}
	}
	
	/**
	 * Falls back to the bundled unknown drawable when the file cannot be decoded (null result) or
	 * decoding throws.
	 */
	public Drawable getImage(String source)	{
		Drawable drawable;
		try {
			drawable = Drawable.createFromPath(source);
				if(drawable!=null)
					return drawable; 
		} catch (Exception excGetImg) {
			excGetImg.printStackTrace();
		}
		drawable = getResources().getDrawable(R.drawable.unknown);
		return drawable;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		// The activity flag is cleared only once the dialog is really no longer showing.
		if (this.getDialog() != null && !this.getDialog().isShowing()) {
			((SherlockFragmentActivityMy)getActivity()).isShowingDialog = false;
		}
		
		super.onDismiss(dialog);
	}
	
	Runnable getDataFromDB = new Runnable() {

		@Override
		public void run() {
			
			// The read lock, keyed by congress name, is held while the database is open and is
			// released only after it is closed.
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
			readLock.lock();
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(getActivity(), currentCongress.getCongressObject().getName());
			SQLiteDatabase db = dbHelper.openDatabase();

			// Assigned on this worker thread; the UI thread reads it only after the message below
			// arrives.
			venueMaps = VenueActivityProvider.getVenueMaps(getActivity(), venueInfoId, db);
			
			dbHelper.closeDatabase();
			readLock.unlock();

			// Hands control back to the handler so that views are touched only from the handler's
			// thread.
			Message dbmsg = activityUIHandler.obtainMessage();
			dbmsg.what = DB_PREPARED_HANDLER;
			activityUIHandler.sendMessage(dbmsg);
		}
	};
	
	AdapterView.OnItemSelectedListener onMapSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View selectedView,
				int position, long id) {
			
			// Remembering the position lets a recreated dialog select the same map again.
			venueMapId = position;
			
			String path = MemoryAccess.getImagePath(venueMaps.get(position).getImageLocation(), getActivity());
			if(path != null){
				String imgUrl = "file:///" + path;
				mWebView.loadUrl(imgUrl);
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	private Handler activityUIHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
				case DB_PREPARED_HANDLER:
					Context ctx = getActivity();
					if (ctx != null) {
						
						// With no maps, nothing is loaded or wired, but the progress bar is still
						// replaced by the empty views.
						if (venueMaps != null && venueMaps.size() > 0) {
							
							// venueMapId is 0 on a fresh start, so the first map is shown unless
							// saved state chose another.
							String path = MemoryAccess.getImagePath(venueMaps.get(venueMapId).getImageLocation(), ctx);
							if (path != null) {
								String imgUrl = "file:///" + path;
								mWebView.loadUrl(imgUrl);
							}
							addImgAdp = new AddImgAdp(ctx);
							gallery.setAdapter(addImgAdp);
							gallery.setSelection(venueMapId, true);
							gallery.setOnItemSelectedListener(onMapSelected);
						}
						
						prb.setVisibility(View.GONE);
						mWebView.setVisibility(View.VISIBLE);
						mLabelForGallery.setVisibility(View.VISIBLE);
						gallery.setVisibility(View.VISIBLE);
					}
					break;
			
				case WEBVIEW_ON_TOUCH:
					if (addImgAdp != null && addImgAdp.getCount() > 0) {
						
						// When the spinner reports INVALID_POSITION, the first map is used
						// instead.
						Integer currMapId = ((VenueMapsModel) addImgAdp.getItem(gallery.getSelectedItemPosition() == AdapterView.INVALID_POSITION ? 0 : gallery.getSelectedItemPosition())).getMapId();
						VenueMapsModel vmmTmp = (VenueMapsModel) addImgAdp.getItem(gallery.getSelectedItemPosition() == AdapterView.INVALID_POSITION ? 0 : gallery.getSelectedItemPosition());
						
						if (venueMaps != null && venueMaps.size() > 0 && currMapId != null && vmmTmp.getMapStands() != null) {
							
							float xVal = msg.getData().getFloat("x");
							float yVal = msg.getData().getFloat("y");
							
							int xScrl = msg.getData().getInt("scrlx");
							int yScrl = msg.getData().getInt("scrly");
							
							float scaleVal = msg.getData().getFloat("scale");
							
							// Converts the tap from screen to image coordinates, e.g. a tap at x
							// 100 with scroll 50 and scale 2.0 gives (50 + 100) / 2 = 75.
							int x = (int) ((xScrl + xVal) / scaleVal);
							int y = (int) ((yScrl + yVal) / scaleVal);
							
							Point tappedPoint = new Point(x, y);
							
							ArrayList<String> selectedStands = new ArrayList<String>();
							// Stops at the first map whose id equals the selected map's id; the
							// stands tested always come from the selected map, whatever index
							// matched.
							for (int i = 0; i < venueMaps.size(); i++) {
								
								Integer mapId = venueMaps.get(i).getMapId();
								if (mapId != null && mapId.equals(currMapId)) {
									
									ArrayList<SimpleStandModel> msTmp = vmmTmp.getMapStands();
									if (msTmp != null && msTmp.size() > 0) {
										for (SimpleStandModel ssm : msTmp) {
											if (ssm.getCoordContainer() != null && ssm.getCoordContainer().isPointInside(tappedPoint)) {
												// Each entry reads "exhibitionId,standId;standName",
												// e.g. 4, 17 and "Hall A" give "4,17;Hall A".
												selectedStands.add(ssm.getExhibitionId() + "," + ssm.getStandId() + ";" + ssm.getStandName());
											}
										}
									}
									// Places on one map share its stands, so they are listed once.
									break;
								}
							}
							
							// The stands dialog opens only when at least one stand contains the
							// tapped point.
							if (selectedStands.size() > 0) {
								SelectedStandsFragment ssf = SelectedStandsFragment.newInstance(selectedStands);
								ssf.show(getFragmentManager(), "DialogStands");
							}
						}
					}
					break;
					
				// In this path the maps are already in memory, so only the spinner is rebuilt and
				// the views are revealed; no image URL is loaded here.
				case RETAINED_FRAGMENT:
					ctx = getActivity();
					if (ctx != null) {
						addImgAdp = new AddImgAdp(ctx);
						gallery.setAdapter(addImgAdp);
						gallery.setSelection(venueMapId, true);
						gallery.setOnItemSelectedListener(onMapSelected);
						
						prb.setVisibility(View.GONE);
						mWebView.setVisibility(View.VISIBLE);
						mLabelForGallery.setVisibility(View.VISIBLE);
						gallery.setVisibility(View.VISIBLE);
					}
					break;
			}
		}
	};
}

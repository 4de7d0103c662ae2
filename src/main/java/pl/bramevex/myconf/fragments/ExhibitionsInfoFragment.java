/*
 * Lists the congress's exhibitions with their HTML descriptions and place map images. A button
 * that opens a venue floor-plan gallery is shown when the venue has at least one map. A worker
 * thread loads the data: it starts in onActivityCreated, and again in onResume when the static
 * update flag is set. Under the congress read lock, the worker reads the venue info, checks for
 * venue maps and loads the exhibitions. It then passes the list to the UI handler in the message
 * object, and the handler stores it, reveals the button and binds the adapter.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.data.VenueInfo;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.exhibition.model.ExhibitionActivityProvider;
import pl.bramevex.myconf.exhibition.model.ExhibitionModel;
import pl.bramevex.myconf.fragments.dialogs.VenuePlansGalleryFragment;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueMapsModel;

/**
 * Displays the list of exhibitions of the congress, with their place maps
 * and an optional button opening the venue floor plans.
 */
public class ExhibitionsInfoFragment extends SherlockFragmentActionTab {

	/**
	 * Shared by all instances. When it is true, the next onResume reloads the data and clears the
	 * flag, but only if the database is not blocked at that moment.
	 */
	public static boolean update = false;
	ArrayList<ExhibitionModel> exhibitions;
	private ProgressBar prb;
	private EfficientAdapter eAdapter;
	private ListView lv;
	private Button map;
	private VenueInfo venueInfo;
	
	/**
	 * Written only by the loader, which sets it to true when the venue map query returns at least
	 * one entry.
	 */
	private boolean hasFloorPlans;

	private final int DB_PREPARED_HANDLER =1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.exhibitions_view, container, false);
		lv = (ListView) v.findViewById(R.id.exhibitionslist);
		prb=(ProgressBar) v.findViewById(R.id.exhibitions_progress_large);
		map=(Button) v.findViewById(R.id.exhibition_venue_map_button);
		AnimationManager.setAnimationOnObject(lv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		

		return v;
	}

	View.OnClickListener onLocationButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// venueInfo is non-null here, because this listener is attached only when the loader
			// found venue info.
			VenuePlansGalleryFragment vpgf = VenuePlansGalleryFragment.newInstance(venueInfo.getId());
			vpgf.show(getFragmentManager(), "Dialog");
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isBlockDatabase()) {
				new Thread(getDataFromDB).start();
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eAdapter = new EfficientAdapter(getActivity());
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		if (update &&!isBlockDatabase()) {
				new Thread(getDataFromDB).start();
				update = false;
		}	
	}
	private class EfficientAdapter extends BaseAdapter {
		float scale;
		float dips;
		int pixels;
		private LayoutInflater mInflater;
		private Context cont;

		public EfficientAdapter(Context context) {
			cont = context;
			mInflater = LayoutInflater.from(context);
			// Map images get a fixed height of 200 dp in pixels; at a density of 2.0 that is 400
			// px.
			scale = cont.getResources().getDisplayMetrics().density;
			dips = 200;
			pixels = Math.round(dips*scale);
		}

		@Override
		public int getCount() {

			return exhibitions != null ? exhibitions.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return exhibitions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.exhibition_descr_list_elem, null);
			}
			TextView name = (TextView) convertView
					.findViewById(R.id.exhibition_name);
			TextView description = (TextView) convertView
					.findViewById(R.id.exhibition_descr);
			LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.exhibition_linearlayout);
			// A recycled row still holds the previous exhibition's map images.
			ll.removeAllViews();
			
			ExhibitionModel em = exhibitions.get(position);
			if (em.getName() != null) {
				// The name is uppercased for display, and the description is rendered as HTML.
				name.setText(em.getName().toUpperCase());
			}
			if (em.getDescription() != null)
				description.setText(Html.fromHtml(em.getDescription()));
			if (em.getExhibitionPlaces() != null){
				for(int i=0;i<em.getExhibitionPlaces().size();i++){
					// Only places whose map image loads get an ImageView. Each image has a fixed
					// height, a wrapped width and is scaled to fit, and the rows are stacked in
					// the row's layout.
					if(MemoryAccess.getImage(em.getExhibitionPlaces().get(i).getMapLocation(), getActivity()) != null){
		    			ImageView iv = new ImageView(getActivity());
		    			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, pixels,Gravity.CENTER);
		    			iv.setLayoutParams(lp);
		    			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    			iv.setImageDrawable(MemoryAccess.getImage(em.getExhibitionPlaces().get(i).getMapLocation(), getActivity()));
		    			ll.addView(iv);
		    		}
				}
			}
			return convertView;
		}

	}


	/**
	 * Does nothing if the fragment has been detached. The database is opened and closed while the
	 * per-congress read lock is held.
	 */
	Runnable getDataFromDB = new Runnable() {
		@Override
		public void run() {
			Context ctx = getActivity();										
			if (ctx != null) {
				ReentrantReadWriteLock.ReadLock readLock = LockMultiton
						.getInstance(
								currentCongress.getCongressObject()
										.getName()).readLock();
				readLock.lock();
				DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,
						currentCongress
								.getCongressObject().getName());
				SQLiteDatabase db = dbHelper.openDatabase();
				int congressId = currentCongress
						.getCongressObject().getLocalId();
				venueInfo=VenueActivityProvider.getVenueInfo(ctx,
						congressId, db);
				if(venueInfo!=null){
				// This list is used only to decide whether the floor-plan button is shown.
				ArrayList<VenueMapsModel> onlyForCheckiFMapsExists=VenueActivityProvider.getVenueMaps
					(ctx, venueInfo.getId(), db);
				if(onlyForCheckiFMapsExists!=null && onlyForCheckiFMapsExists.size()>0) hasFloorPlans=true;
				}
				ArrayList<ExhibitionModel> loadedExhibitions = ExhibitionActivityProvider.getExhibitions(ctx,
						congressId, db);
				dbHelper.closeDatabase();
				readLock.unlock();
				Message dbmsg = activityUIHandler.obtainMessage();
				dbmsg.what = DB_PREPARED_HANDLER;
				// The list travels in the message object and is assigned to the field on the UI
				// thread, where the adapter reads it.
				dbmsg.obj = loadedExhibitions;
				activityUIHandler.sendMessage(dbmsg);
			}

		}
	};

	Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DB_PREPARED_HANDLER:
				// A null list is safe here, because getCount treats null as zero rows.
				exhibitions = (ArrayList<ExhibitionModel>) msg.obj;
				// The button is wired and shown only when both the venue info and at least one map
				// exist; otherwise its visibility is left as the layout sets it.
				if (venueInfo!=null && hasFloorPlans) {
					map.setOnClickListener(onLocationButtonClick);
					map.setVisibility(View.VISIBLE);
				}
				lv.setAdapter(eAdapter);
				eAdapter.notifyDataSetChanged();
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				break;
			}

		};
	};
}

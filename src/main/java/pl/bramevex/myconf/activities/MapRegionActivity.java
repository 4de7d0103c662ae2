package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.opengl.GLES11;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;

/**
 * 
 * Class responsible for displaying map resources with specified region/section marked  
 *
 */
public class MapRegionActivity extends Activity {
	
	private static final String TAG = "MapRegionActivity";
	
	Button buttonReset;
	ImageView view;
	Bitmap img;
	Bitmap bmp;
	Drawable imgPointer;
	ZoomControls zoomControls;
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	
	Point pointerDelta;
	// UI mode variables
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	/** Current zoom value */
	float currentZoom = 1f;
	PointF midPoint = new PointF();
	
	/** Point representing region in the image */
	Point regionPoint = null;
	/** List of points representing such regions */
	ArrayList<Point> regionPoints = null;
	
	/**
	 * Shows a message and finishes the activity when the given object is null
	 */
	private void checkForNulls(Object o){
		if ((null==o)){
			Toast.makeText(getApplicationContext(),
					getString(R.string.your_device_doesn_t_support_this_fuction),
					Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}
	
	/**
	 * If received some points, center to the first of them.
	 * Put appropriate image and modes of zoom controls
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is only logged, so the activity stays open with whatever was
		// set up before the failure.
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.map_region);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.FILL_PARENT;
			getWindow().setAttributes(params);

			// Passed Objects by the intent
			Bundle b = getIntent().getExtras();
			if (null != b && !b.isEmpty()) {
				// Try to get point from parameters
				if (b.containsKey("regions")) {
					// Get string of a point
					ArrayList<String> centerPointsS = b
							.getStringArrayList("regions");
					if (centerPointsS != null) {
						// The list is created even when no regions are passed; regionPoint then
						// stays null and the map is not centred.
						regionPoints = new ArrayList<Point>();
						// If there are marked points to be displayed
						if (centerPointsS.size() > 0) {
							for (int i = 0; i < centerPointsS.size(); i++) {
								// Coordinates are delimited by comma
								String[] coordS = centerPointsS.get(i).split(
										",");
								// Each entry must be "x,y" with integer parts; any other form
								// throws here and the outer catch skips the rest of onCreate.
								int x = Integer.parseInt(coordS[0]);
								int y = Integer.parseInt(coordS[1]);
								regionPoints.add(new Point(x, y));
							}
							// to center to the first region
							regionPoint = regionPoints.get(0);
						}
					}
				}
				// Try to get the map_path parameter
				if (b.containsKey("map_path")) {
					String mapPath = b.getString("map_path");
					img = MemoryAccess.getBitmap(mapPath, getApplicationContext());
					// finish() returns at once, so onCreate carries on after a missing bitmap;
					// putPointer then fails on the null image inside the outer catch.
					checkForNulls(img);
				}

			}

			Display display = getWindowManager().getDefaultDisplay();
			int midW = display.getWidth();
			int midH = display.getHeight();
			// Screen centre, for example (240, 400) on a 480x800 display; it is the pivot for the
			// zoom buttons and the target for centring.
			midPoint.set(midW / 2, midH / 2);

			view = (ImageView) findViewById(R.id.imageView);
			view.setOnTouchListener(otl);

			// create pointer drawable
			imgPointer = getResources().getDrawable(R.drawable.pointer_big);
			// Subtracted from each pointer's drawing position in putPointer; centring subtracts
			// twice this value.
			pointerDelta = new Point(6, 45);

			// create image with the pointer
			putPointer(view, img, imgPointer, regionPoints, pointerDelta);
			if (regionPoint != null) {
				centerToPoint(view, regionPoint);
			}

			zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
			zoomControls.setZoomSpeed(300);

			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The two buttons do not cancel out: 1.2 * 0.8 = 0.96, so zooming in and then
					// out leaves the map slightly smaller.
					matrix.postScale(1.2f, 1.2f, midPoint.x, midPoint.y);
					view.setImageMatrix(matrix);
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					matrix.postScale(0.8f, 0.8f, midPoint.x, midPoint.y);
					view.setImageMatrix(matrix);
				}
			});
			buttonReset = (Button) findViewById(R.id.buttonReset);
			buttonReset.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reset drops all zoom and drag and then repeats the centring done in
					// onCreate.
					matrix.setScale(1.0f, 1.0f);
					if (regionPoint != null) {
						matrix.postTranslate(-regionPoint.x-pointerDelta.x*2 + midPoint.x,
								-regionPoint.y-pointerDelta.y*2 + midPoint.y);
					}
					view.setImageMatrix(matrix);
				}
			});
		}
		catch(Exception e){
			Log.e(TAG, e.toString());
		}
	}
	
	
	/**
	 * Put pointers in the certain places of a given bitmap background.<br>
	 * It wraps the background, so the coordinates should not be out of
	 * background's bounds.
	 * 
	 * @param imgv Input <code>ImageView</code> to show the bitmap
	 * @param background Input Bitmap to put pointer on
	 * @param pointer Pointer as a drawable
	 * @param places List of points where to put pointers
	 * @param pointerDelta In real bitmap, shifts drawn image left and up
	 */
	private void putPointer(ImageView imgv, Bitmap background, Drawable pointer,
			ArrayList<Point> places, Point pointerDelta) {
		int pointerWidth = pointer.getIntrinsicWidth();
		int pointerHeight = pointer.getIntrinsicHeight();
		// to prevent rendering outside screen, but not everything dissapears
		int newBitmapWidth = background.getWidth() + pointerWidth * 2; 
		int newBitmapHeight = background.getHeight() + pointerHeight * 2;

		// One retry after an OutOfMemoryError; after the second one the view is tagged "BUG" and
		// gets no bitmap.
		int attemptsNo = 2;
		// OutOfMemory catching
		while (attemptsNo > 0) {
			try {
				Bitmap bitmapResult = Bitmap.createBitmap(newBitmapWidth,
						newBitmapHeight, Bitmap.Config.RGB_565);
				Canvas c1 = new Canvas();
				c1.setBitmap(bitmapResult);
				c1.drawBitmap(background, pointerWidth, pointerHeight,new Paint());

				// The pointer drawable must be a BitmapDrawable, or this cast throws.
				bmp = ((android.graphics.drawable.BitmapDrawable) pointer)
						.getBitmap();

				if (places != null) {
					for (Point p : places) {
						// Pointer top-left is the region point plus the padding minus
						// pointerDelta: p=(100,200), pointer 40x60, delta (6,45) gives (134,215).
						c1.drawBitmap(bmp, p.x + pointerWidth
								- pointerDelta.x, p.y + pointerHeight
								- pointerDelta.y, new Paint());
					}
				}

				int[] maxSize = new int[1];
				// The GL maximum texture size is read with GLES11 on API 7 and lower, and with
				// GLES20 on newer versions.
				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				if (currentapiVersion <= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
					new GLES11();
					GLES11.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
				} else {
					new GLES20();
					GLES20.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
				}
				int h = c1.getHeight();
				int w = c1.getWidth();

				if ((h > maxSize[0]) || (w > maxSize[0])) {
					// A bitmap larger than the texture limit is shown on a software layer, so it
					// is not drawn as a GL texture; setLayerType exists only from Honeycomb on.
					if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						imgv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}

					imgv.setImageBitmap(bitmapResult);
				}
				if ((h <= maxSize[0]) && (w <= maxSize[0])) {
					imgv.setImageBitmap(bitmapResult);
				}
				// Success ends the retry loop.
				break;
			} catch (OutOfMemoryError e) {
				attemptsNo--;
				if(attemptsNo == 0) {
					// last resort
					imgv.setTag("BUG");
				}
				Log.e(TAG, "OutOfMemoryException catched");
			}
			catch(Exception e){
			}
		}
	}

	View.OnTouchListener otl = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent rawEvent) {
			ImageView view = (ImageView) v;
			// Masking removes the pointer index bits, so the POINTER_DOWN and POINTER_UP cases
			// match for any finger.
			switch (rawEvent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Each move is applied to this snapshot rather than to the live matrix, so the
				// offset is measured from the touch-down point and does not accumulate.
				savedMatrix.set(matrix);
				start.set(rawEvent.getX(), rawEvent.getY());
				Log.d(TAG, "mode=DRAG");
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(rawEvent);
				Log.d(TAG, "oldDist=" + oldDist);
				// Fingers closer than 10 px do not start a zoom; oldDist later becomes the divisor
				// of the scale.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, rawEvent);
					mode = ZOOM;
					Log.d(TAG, "mode=ZOOM");
				}
				break;
			case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture; a remaining finger does nothing until the next
			// ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				Log.d(TAG, "mode=NONE");
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					matrix.postTranslate(rawEvent.getX() - start.x,
							rawEvent.getY() - start.y); // create the transformation in the matrix of points
				} else if (mode == ZOOM) {
					// pinch zooming
					float newDist = spacing(rawEvent);
					Log.d(TAG, "newDist=" + newDist);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// Scale relative to the pinch start: fingers moving from 100 px to 150 px
						// apart give 1.5 around their first midpoint.
						float tempZoom = newDist / oldDist;
						Log.d("Zoom: ", String.valueOf(tempZoom));						
						matrix.postScale(tempZoom, tempZoom, mid.x, mid.y); // create the transformation in the matrix of points
					}
				}
				break;
			}
			view.setImageMatrix(matrix); // display the transformation on screen
			return true;
		}
	};

	/**
	 *  Translates the image so that the given point lands in the middle of the screen
	 * @param mPoint Point where to center the image
	 */
	private void centerToPoint(ImageView imgv, Point mPoint) {
		// translate to it
		matrix.postTranslate(-mPoint.x-pointerDelta.x*2 + midPoint.x, 
				-mPoint.y-pointerDelta.y*2 + midPoint.y);
		imgv.setImageMatrix(matrix);
	}


	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		// Needs at least two pointers; it is only called after POINTER_DOWN and while in ZOOM
		// mode.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** 
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

}

/*
 * Web view that turns a short single-finger tap into a delayed message to a caller-supplied
 * Handler. onTouchEvent times each touch-down and lift, and a short tap posts a Runnable that 250
 * ms later sends message 2 with the tap position, scroll offsets and scale. A second tap within
 * 200 ms cancels the pending message. Every touch is still passed on to normal WebView handling.
 */
package pl.bramevex.myconf.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Date;

public class WebViewExtended extends WebView
{

	// constructors
	public WebViewExtended (Context context)
	{
		super(context);
	}
	
	public WebViewExtended (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}
	
	public WebViewExtended (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
	}
	
	private Handler handler;
	
	public void setHandler (Handler handler)
	{
		this.handler=handler;
	}
	
	private long lastClickTime = 0;
	private static final long minIntervalMs = 200;
	private static final long intervalDownUplMs = 150;
	
	final Handler mPrivateHandler = new Handler();

	private class RunStandDescription implements Runnable
	{
		public float x;
		public float y;
		public int scrlX;
		public int scrlY;
		public float scale;
		
		public void run()
		{
			Message msg = handler.obtainMessage (2);
			Bundle bnd = new Bundle();
			bnd.putFloat("x", x);
			bnd.putFloat("y", y);
			bnd.putInt("scrlx", scrlX);
			bnd.putInt("scrly", scrlY);
			bnd.putFloat("scale", scale);
			msg.setData(bnd);
			msg.sendToTarget();
		};
	}
	
	RunStandDescription runStandDescription = new RunStandDescription();
	
	long lastDownTime;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// With multi-touch, or when no handler has been set, nothing is sent.
		if ( (ev.getPointerCount() == 1) && (handler != null))
		{
			if (ev.getAction() == MotionEvent.ACTION_UP)
			{
				// click
				long currentTime = new Date().getTime();
				// A lift within 200 ms of the last accepted tap cancels the pending message and is
				// not itself counted as a tap.
				if ( (currentTime - lastClickTime) < minIntervalMs) mPrivateHandler.removeCallbacks(runStandDescription);
				else if ( (currentTime - intervalDownUplMs) < lastDownTime)
				{
					lastClickTime = currentTime;
					mPrivateHandler.removeCallbacks(runStandDescription);
					runStandDescription.x = ev.getX();
					runStandDescription.y = ev.getY();
					runStandDescription.scrlX = getScrollX();
					runStandDescription.scrlY = getScrollY();
					runStandDescription.scale = getScale();
					mPrivateHandler.postDelayed(runStandDescription, 250);
				}
			}
			else if(ev.getAction() == MotionEvent.ACTION_DOWN) lastDownTime = new Date().getTime();
		}
		return super.onTouchEvent(ev);
	}
}

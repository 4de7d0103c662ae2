/*
 * Hosts a stack of child activities inside one tab through LocalActivityManager, keeping their ids
 * in mIdList in the order they were started. startChildActivity pushes a child and shows its
 * window. Back finishes the top child, and finishFromChild then pops it and restarts the child
 * below; at the root, back is passed on to the parent. A receiver registered in onCreate and
 * removed in onDestroy listens for myconference_home_activities and unwinds the stack to the first
 * child.
 */
package pl.bramevex.myconf.common;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class TabGroupActivity extends ActivityGroup {

	private ArrayList<String> mIdList;
	
	private MyListener listener=null;
	
	private Boolean MyListenerIsRegistered=false;
	
	private String childClassName;
	
	public TabGroupActivity()
	{
		setChildClassName(getClass().getName());
	}
	
	protected void setChildClassName(String chClName)
	{
		childClassName = chClName;
	}
	
	@Override
	public boolean onSearchRequested()
	{
	    // Returning true without starting anything swallows the search key.
	    return true;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (mIdList == null) mIdList = new ArrayList<String>();
		listener = new MyListener(childClassName);
		// The flag lets onDestroy unregister only a receiver that was actually registered.
		if(!MyListenerIsRegistered)
		{
			registerReceiver(listener,new IntentFilter("myconference_home_activities"));
			MyListenerIsRegistered=true;
	    }
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(MyListenerIsRegistered)
		{
			unregisterReceiver(listener);
			MyListenerIsRegistered=false;
		}
	}
	
	public void backToHomeActivity()
	{
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size()-1;
		// Index 0 is the home child, so with one child or none there is nothing to unwind.
		// Example: for ids [a,b,c], the loop destroys c and then b, leaving lastId a, which is
		// restarted and shown.
		if(index>=1)
		{
			String lastId="";
			while(index>=1)
			{
				destroy(mIdList.get(index));
				mIdList.remove(index);
				index = index-1;
				lastId = mIdList.get(index);
			}
			Intent lastIntent = manager.getActivity(lastId).getIntent();
			Window newWindow = manager.startActivity(lastId, lastIntent);
			setContentView(newWindow.getDecorView());
		}
	}
    
	@Override
	public void finishFromChild(Activity child)
	{
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size()-1;
		// With only the root child left, the child is not removed; the finish is turned into a
		// back press on the parent.
		if (index < 1) getParent().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		else
		{
			destroy(mIdList.get(index));
			mIdList.remove(index);
		    index = index - 1;
		    String lastId = mIdList.get(index);
		    Intent lastIntent = manager.getActivity(lastId).getIntent();
		    Window newWindow = manager.startActivity(lastId, lastIntent);
		    setContentView(newWindow.getDecorView());
		}
	}
	
	public void startChildActivity(String Id, Intent intent)
	{
		Window window = getLocalActivityManager().startActivity(Id, intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		// The id is recorded and the view switched only when the manager returns a window.
		if (window != null)
		{
			mIdList.add(Id);
			setContentView(window.getDecorView());
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
	    // Back is handled on key down, so the matching key up is consumed here.
	    if (keyCode == KeyEvent.KEYCODE_BACK) return true;
	    else return super.onKeyUp(keyCode, event);
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	        onBackPressed();
	        return true;
	    }
	    else return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
	    int length = mIdList.size();
	    if (length > 1)
	    {
	        Activity current = getLocalActivityManager().getActivity(mIdList.get(length - 1));
	        // Finishing a child of an ActivityGroup calls finishFromChild, which pops it from
	        // mIdList and shows the previous child.
	        current.finish();
	    }
	    else getParent().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.KEYCODE_BACK, 0));
	}

	// Destroys the child activity and also drops it from the manager's internal collections via reflection
	public boolean destroy(String Id)
	{
		boolean result = true;
		LocalActivityManager activityManager = getLocalActivityManager();
		if(activityManager != null)
		{
		    activityManager.destroyActivity(Id, false);
		    try
		    {
			     // These are private LocalActivityManager fields. If looking one up or reading it
			     // fails, the exception is printed and the method still returns true.
			     Field mActivitiesField = LocalActivityManager.class.getDeclaredField("mActivities");
			     if(mActivitiesField != null)
			     {
				     mActivitiesField.setAccessible(true);
					 @SuppressWarnings("unchecked")
					 Map<String, Object> mActivities = (Map<String, Object>) mActivitiesField.get(activityManager);
					 if(mActivities != null) mActivities.remove(Id);
					 Field mActivityArrayField = LocalActivityManager.class.getDeclaredField("mActivityArray");
					 if(mActivityArrayField != null)
					 {
					     mActivityArrayField.setAccessible(true);
					     @SuppressWarnings("unchecked")
					     ArrayList<Object> mActivityArray = (ArrayList<Object>) mActivityArrayField.get(activityManager);
					     if(mActivityArray != null)
					     {
					         for (Object record : mActivityArray)
					         {
					             Field idField = record.getClass().getDeclaredField("id");
					             if(idField != null)
					             {
					                 idField.setAccessible(true);
					                 String _id = (String) idField.get(record);
					                 if (Id.equals(_id))
					                 {
					                     mActivityArray.remove(record);
					                     // Stopping right after the removal avoids continuing to
					                     // iterate over the list that was just modified.
					                     break;
					                 }
					             }
					         }
					     }
				     }
			     }
		    }
		    catch(Exception e)
		    {
		    	e.printStackTrace();
		    }
		}
		else result = false;
		// False only when there is no activity manager.
		return result;
	}
	
	protected class MyListener extends BroadcastReceiver
	{
		private String className;
		
		public MyListener(String clName)
		{
			className = clName;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
	        // Every registered tab group receives this broadcast, so each one unwinds to its first
	        // child.
	        if (intent.getAction().equals("myconference_home_activities")) backToHomeActivity();
	    }
	}
}

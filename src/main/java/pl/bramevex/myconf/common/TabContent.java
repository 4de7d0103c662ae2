/*
 * Holds what a tab needs: the activity class to launch, its header text and an optional drawable
 * id, which is 0 when none is given.
 */
package pl.bramevex.myconf.common;

public class TabContent
{
	public Class intentClass;
	public String header;
	public int drawableId=0;
	
	public TabContent(Class cn, String hn)
	{
		intentClass=cn;
		header=hn;
	}
	
	public TabContent(Class cn, String hn, int di)
	{
		intentClass=cn;
		header=hn;
		drawableId=di;
	}
}

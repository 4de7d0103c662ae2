/*
 * Holds a congress's string id alongside its AvailableCongresses object, ordered by that id.
 */
package pl.bramevex.myconf.user.settings;

import pl.bramevex.myconf.congresses.AvailableCongresses;

public class LoadedCongress implements Comparable<Object>
{
    private String congressId;
	private AvailableCongresses congressObject;

	public String getCongressId()
	{
		return this.congressId;
	}

	public void setCongressId(String congressId)
	{
		this.congressId = congressId;
	}

	public AvailableCongresses getCongressObject()
	{
		return this.congressObject;
	}

	public void setCongressObject(AvailableCongresses congressObject)
	{
		this.congressObject = congressObject;
	}

	@Override
	public int compareTo(Object another)
	{
		// Ordering is lexical, comparing the string id with the argument's toString, so "10" sorts
		// before "9".
		return congressId.compareTo(another.toString());
	}

}

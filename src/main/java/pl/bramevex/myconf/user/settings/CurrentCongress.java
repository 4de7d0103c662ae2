/*
 * Serializable holder pairing a selected congress's numeric id with its AvailableCongresses
 * object; the two are set through separate setters, so the class never checks that they match.
 */
package pl.bramevex.myconf.user.settings;

import java.io.Serializable;

import pl.bramevex.myconf.congresses.AvailableCongresses;

public class CurrentCongress implements Serializable
{
    private int congressId;
	private AvailableCongresses congressObject;

	public int getCongressId()
	{
		return congressId;
	}

	public void setCongressId(int congressId)
	{
		this.congressId = congressId;
	}

	public AvailableCongresses getCongressObject()
	{
		return congressObject;
	}

	public void setCongressObject(AvailableCongresses congressObject)
	{
		this.congressObject = congressObject;
	}
}

/*
 * Describes one congress as a Serializable value, so it can travel through Java serialization, for
 * example inside a Bundle. Every field except the andP map is fixed at construction.
 */
package pl.bramevex.myconf.congresses;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * One congress row of the master server (or of loaded_congresses): id is the global id, localId
 * the congress id inside its database, name the database file name.
 */
public class AvailableCongresses implements Serializable
{
	private Date startDate;
	private Date endDate;
	private String path;
	private int id;
	private int localId;
	private String name;
	private String longname;
	private String place;
	/**
	 * Null when the object was built with the eight-argument constructor.
	 */
	private String version;
	/**
	 * A string map filled after construction; null until setAndP is called. Being a HashMap, it
	 * keeps the object serializable.
	 */
	private HashMap<String, String> andP;

	public AvailableCongresses(Date startDate, Date endDate, String path, int id, int localId, String name, String longname, String place)
	{
		// Delegates with a null version.
		this(startDate, endDate, path, id, localId, name, longname, place, null);
	}

	public AvailableCongresses(Date startDate, Date endDate, String path, int id, int localId, String name, String longname, String place, String version)
	{
		this.startDate = startDate;
		this.endDate = endDate;
		this.path = path;
		this.id = id;
		this.localId = localId;
		this.name = name;
		this.longname = longname;
		this.place = place;
		this.version = version;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public String getPath()
	{
		return path;
	}

	public int getId()
	{
		return id;
	}

	public int getLocalId()
	{
		return localId;
	}

	public String getName()
	{
		return name;
	}

	public String getLongname()
	{
		return longname;
	}

	public String getPlace()
	{
		return place;
	}

	public String getVersion()
	{
		return version;
	}

	public HashMap<String, String> getAndP()
	{
		return andP;
	}

	/**
	 * Keeps the given map itself, so later changes the caller makes to it show through getAndP.
	 */
	public void setAndP(HashMap<String, String> andP)
	{
		this.andP = andP;
	}
}

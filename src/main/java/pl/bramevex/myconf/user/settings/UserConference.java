/*
 * Holds a followed conference's id and name. compareTo orders by id alone, so two entries with the
 * same id but different names compare as equal, and sorting puts ids in ascending order.
 */
package pl.bramevex.myconf.user.settings;

/**
 * A conference the user follows within a congress; ordered by conference id.
 */
public class UserConference implements Comparable<UserConference>
{
	private int conferenceId;
	private String conferenceName;

	public int getConferenceId()
	{
		return conferenceId;
	}

	public void setConferenceId(int conferenceId)
	{
		this.conferenceId = conferenceId;
	}

	public String getConferenceName()
	{
		return conferenceName;
	}

	public void setConferenceName(String conferenceName)
	{
		this.conferenceName = conferenceName;
	}

	@Override
	public int compareTo(UserConference another)
	{
		return conferenceId < another.conferenceId ? -1 : (conferenceId == another.conferenceId ? 0 : 1);
	}
}

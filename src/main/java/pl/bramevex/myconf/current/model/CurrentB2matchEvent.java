/*
 * Represents a b2match meeting among the current items: only its start and end times reach the
 * CurrentSession base, whose ids are -1 and whose name, place, speaker and track fields are null,
 * while the title and Meeting are kept here.
 */
package pl.bramevex.myconf.current.model;

import pl.bramevex.myconf.b2match.gson.Meeting;

public class CurrentB2matchEvent extends CurrentSession {

	private String b2mSessionTitle;
	private Meeting b2mMeeting;

	public CurrentB2matchEvent(String startTime, String endTime, 
			String b2mSessionTitle, Meeting b2mMeeting) {

		super(-1, -1, null, null, startTime, endTime, null, null, null);
		this.b2mSessionTitle = b2mSessionTitle;
		this.b2mMeeting = b2mMeeting;
	}

	public String getB2mSessionTitle() {
		return b2mSessionTitle;
	}

	public void setB2mSessionTitle(String b2mSessionTitle) {
		this.b2mSessionTitle = b2mSessionTitle;
	}

	public Meeting getB2mMeeting() {
		return b2mMeeting;
	}

	public void setB2mMeeting(Meeting b2mMeeting) {
		this.b2mMeeting = b2mMeeting;
	}
	
	
	
}

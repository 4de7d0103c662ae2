/*
 * Groups a conference name with the agenda entries shown under it; both fields are public and set
 * once by the constructor.
 */
package pl.bramevex.myconf.data;

import java.util.ArrayList;

public class TEMPAgendaGroupListElem
{
	public String conferenceNam;
	public ArrayList<TEMPAgendaListElem> sessionList;

	public TEMPAgendaGroupListElem(String confN, ArrayList<TEMPAgendaListElem> sessL)
	{
		this.conferenceNam = confN;
		this.sessionList = sessL;
	}
}

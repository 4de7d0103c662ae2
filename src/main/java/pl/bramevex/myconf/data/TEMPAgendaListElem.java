/*
 * Builds one agenda row from four strings: a start timestamp, a subject, a speaker and a place.
 */
package pl.bramevex.myconf.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TEMPAgendaListElem
{
	public String hour;
	public String subject;
	public String speaker;
	public String place;
	public long godzEpoch;

	public TEMPAgendaListElem(String g, String t, String p, String m)
	{
		DateFormat formatter;
		Date startDate;
		formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		try {
			startDate = formatter.parse(g);
			this.godzEpoch = startDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Keeps only the text after the last space, so an input ending in " 09:30" gives hour
		// "09:30"; input with no space gives lastIndexOf -1, so the whole string is kept.
		this.hour = g.substring(g.lastIndexOf(" ")+1);
		this.subject = t;
		this.speaker = p;
		this.place = m;
	}
	
}

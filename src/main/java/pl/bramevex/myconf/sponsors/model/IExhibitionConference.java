/*
 * Common view of a conference or exhibition: its id, name and sponsor categories.
 */
package pl.bramevex.myconf.sponsors.model;

import java.util.ArrayList;

public interface IExhibitionConference {
	int getId();
	ArrayList<SponsorType> getList();
	String getName();
}

/*
 * A presentation as listed inside a session: id, times, title, people, a sort index and a rating.
 */
package pl.bramevex.myconf.agenda.model;

import java.util.ArrayList;

import pl.bramevex.myconf.stand.model.PersonModel;

public class SimpleEventModel {

	private int id;
	private String startTime;
	private String endTime;
	private String title;
	private ArrayList<PersonModel> eventPersons;
	/**
	 * The sort index, rating and people are stored but have no getters, so only the id, times and
	 * title reach callers.
	 */
	private int sortIndex;
	private float rating;

	public SimpleEventModel(int id, String startTime, String endTime, String title, ArrayList<PersonModel> eventPersons,
			int sortIndex, float rating) {
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.title = title;
		this.eventPersons = eventPersons;
		this.sortIndex = sortIndex;
		this.rating = rating;
	}

	/**
	 * SessionEventListFragment stores this id in a row button's tag and parses it back when the
	 * row is tapped.
	 */
	public int getId() {
		return id;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getTitle() {
		return title;
	}
}

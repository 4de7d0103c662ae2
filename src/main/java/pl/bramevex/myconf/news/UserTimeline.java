/*
 * Holds the tweet list of one reply, which stays null when the reply carries no statuses.
 */
package pl.bramevex.myconf.news;

import java.util.List;

/**
 * The reply of the tweet search, which wraps the tweets in "statuses".
 */
public class UserTimeline
{
	private List<Tweet> statuses;

	public List<Tweet> getStatuses() {
		return statuses;
	}
}

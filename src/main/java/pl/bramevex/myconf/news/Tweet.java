/*
 * Holds the fields read from one tweet; having no constructor or setters, they are filled only
 * through reflection.
 */
package pl.bramevex.myconf.news;

/**
 * One tweet as the Twitter API returns it; ordered by id, so the newest tweet is the greatest.
 */
public class Tweet implements Comparable<Tweet>
{
	private long id;
	private String text;
	private String created_at;
	private TwitterUser user;
	private TweetEntities entities;

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getCreated_at() {
		return created_at;
	}

	public TwitterUser getUser() {
		return user;
	}

	public TweetEntities getEntities() {
		return entities;
	}

	/**
	 * Explicit comparisons avoid subtracting longs and narrowing the result to int, which could
	 * flip the sign; for example id 10 against 7 returns 1.
	 */
	@Override
	public int compareTo(Tweet another) {
		return id < another.id ? -1 : (id == another.id ? 0 : 1);
	}
}

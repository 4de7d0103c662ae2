/*
 * Wraps the media list of a tweet, which is null when nothing assigns it.
 */
package pl.bramevex.myconf.news;

import java.util.List;

public class TweetEntities
{
	private List<SocialMedia> media;

	public List<SocialMedia> getMedia() {
		return media;
	}
}

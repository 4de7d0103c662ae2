/*
 * Carries a single media_url string, which no constructor or setter assigns, so it stays null
 * unless set by reflection.
 */
package pl.bramevex.myconf.news;

public class SocialMedia
{
	private String media_url;

	public String getMedia_url() {
		return media_url;
	}
}

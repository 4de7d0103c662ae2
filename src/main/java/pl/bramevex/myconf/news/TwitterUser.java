/*
 * Holds a tweet author's screen_name and profile_image_url, assigned only through reflection.
 */
package pl.bramevex.myconf.news;

public class TwitterUser
{
	private String screen_name;
	private String profile_image_url;

	public String getScreen_name() {
		return screen_name;
	}

	public String getProfile_image_url() {
		return profile_image_url;
	}
}

/*
 * Holds one congress's Twitter feed settings (name, enabled flag, type) together with its posts
 * and a last id derived from them.
 */
package pl.bramevex.myconf.news;

import java.util.Collections;
import java.util.List;

public class TWMetadata
{
	private int congressId;
	private String name;
	private boolean enabled;
	private List<Tweet> posts;
	private long lastId;
	private TwitterType type;
	
	public TWMetadata( int congressId, String name, boolean enabled, List<Tweet> posts, long lastId, TwitterType type )
	{
		this.congressId = congressId;
		this.name = name;
		this.enabled = enabled;
		this.posts = posts;
		this.lastId = lastId;
		this.type = type;
	}
	
	public TwitterType getType() {
		return type;
	}
	
	public void setType(TwitterType type) {
		this.type = type;
	}
	
	public int getCongressId() {
		return congressId;
	}
	
	public void setCongressId(int congressId) {
		this.congressId = congressId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public boolean isEnabled() {
		return enabled;
	}	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}	
	public List<Tweet> getPosts() {
		return posts;
	}	
	public void setPosts(List<Tweet> posts) {
		this.posts = posts;
	}
	public long getLastId() 
	{
		// With posts present, the stored lastId is replaced: the list is sorted in place by
		// Tweet's natural ordering, and the id of its greatest element is cached and returned.
		// With null or no posts, the value set earlier is returned unchanged.
		if( posts != null && posts.size() > 0)
		{
			Collections.sort( posts );
			lastId = Collections.max(posts).getId();
		}
		return lastId;
	}	
	public void setLastId(long lastId) {
		this.lastId = lastId;
	}
	
	
	
	
}

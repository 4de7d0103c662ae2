/*
 * Plain bean that pairs a map id with one ImageData reference.
 */
package pl.bramevex.myconf.data;

public class Map {
	private int id;
	private ImageData imageDataId;
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setImageDataId(ImageData imageDataId) {
		this.imageDataId = imageDataId;
	}
	
	public ImageData getImageDataId() {
		return this.imageDataId;
	}
}

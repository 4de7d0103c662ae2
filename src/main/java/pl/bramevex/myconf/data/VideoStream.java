/*
 * Declares nothing; the agenda package's Videostream holds the id and address.
 */
package pl.bramevex.myconf.data;

public class VideoStream {
}

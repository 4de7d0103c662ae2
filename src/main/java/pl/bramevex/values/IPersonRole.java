/*
 * Person role labels as string constants: speaker and author.
 */
package pl.bramevex.values;

public interface IPersonRole {

	String SPEAKER = "speaker";
	String AUTHOR = "author";
}

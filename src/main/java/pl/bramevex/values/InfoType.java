/*
 * Single string constant for the info type value other.
 */
package pl.bramevex.values;

public interface InfoType {
	String OTHER = "other";
}

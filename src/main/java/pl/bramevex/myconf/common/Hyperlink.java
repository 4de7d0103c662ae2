/*
 * Plain holder tying a text fragment and its start/end range to an InternalURLSpan.
 */
package pl.bramevex.myconf.common;

public class Hyperlink {
	public CharSequence textSpan;
	public int start;
	public int end;
	public InternalURLSpan span;
}

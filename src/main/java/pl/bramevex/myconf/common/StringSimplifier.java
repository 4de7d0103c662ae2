/*
 * Removes accents from text; 'Łódź' becomes 'Lodz'. Ł has no decomposed form, so it is replaced by
 * hand.
 */
package pl.bramevex.myconf.common;

import java.text.Normalizer;

public class StringSimplifier {

	public static String stripDiacritics(String s) {
		s = Normalizer.normalize(s, Normalizer.Form.NFD);
		s = s.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return s.replace('ł', 'l').replace('Ł', 'L');
	}
}

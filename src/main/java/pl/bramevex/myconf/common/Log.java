/*
 * Wrapper over android.util.Log whose methods forward only when DEBUG is true. With DEBUG a
 * constant false, every call through it writes nothing.
 */
package pl.bramevex.myconf.common;

public class Log {

	public static final boolean DEBUG =  false;

	public static void i(String tag, String string) {
		if (DEBUG) android.util.Log.i(tag, string);
	}

	public static void e(String tag, String string) {
		if (DEBUG) android.util.Log.e(tag, string);
	}

	public static void d(String tag, String string) {
		if (DEBUG) android.util.Log.d(tag, string);
	}

	public static void v(String tag, String string) {
		if (DEBUG) android.util.Log.v(tag, string);
	}

	public static void w(String tag, String string) {
		if (DEBUG) android.util.Log.w(tag, string);
	}
	
}

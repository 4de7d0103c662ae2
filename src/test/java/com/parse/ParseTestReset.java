/*
 * Clears Parse's static set-up, the eventually queue and both plugin registries, so the next
 * application onCreate starts from an empty state.
 */
package com.parse;

/** Parse keeps its set-up in static fields; Robolectric creates the application anew for each test. */
public final class ParseTestReset {
	public static void reset() {
		Parse.eventuallyQueue = null;
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}

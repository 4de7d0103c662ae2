package pl.bramevex.myconf.common;

import pl.bramevex.myconf.user.settings.CurrentCongress;

/**
 * Common interface of data structure used for downloading, parsing and updating
 * congress files (programs, b2match, quests, etc.) - it can watch congresses currently selected by
 * the user in congresses spinner.
 *
 *
 */
public interface CongressViewer {

	/**
	 * Implementors return the congress currently selected in the spinner. Congress files are then
	 * handled for that congress.
	 */
	public CurrentCongress getCurrentCongress();

}

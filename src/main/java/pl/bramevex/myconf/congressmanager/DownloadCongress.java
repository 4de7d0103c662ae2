/*
 * Declares an empty public class with no fields or methods.
 */
package pl.bramevex.myconf.congressmanager;

public class DownloadCongress {
}

/*
 * Kinds of Twitter source: an account timeline or a hashtag search.
 */
package pl.bramevex.myconf.news;

public enum TwitterType {
    CHANNEL, TAG
}

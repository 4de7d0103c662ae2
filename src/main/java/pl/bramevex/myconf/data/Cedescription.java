/*
 * Declares no fields or methods, so it carries no data.
 */
package pl.bramevex.myconf.data;

public class Cedescription {
}

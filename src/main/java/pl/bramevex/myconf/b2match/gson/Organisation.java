/*
 * Declares no fields or methods, so it holds no data.
 */
package pl.bramevex.myconf.b2match.gson;

public class Organisation {

}

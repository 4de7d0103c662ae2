/*
 * An empty class without fields, constructors or methods.
 */
package pl.bramevex.myconf.data;

public class Stand {
}

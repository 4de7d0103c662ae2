/*
 * Mutable holder for an error code and name, filled through setters; toString prints both fields.
 */
package pl.bramevex.myconf.xml;

public class ErrorModel {

	private int code;
	private String name;

	public void setCode(int code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "ErrorModel [code=" + code + ", name=" + name + "]";
	}
}

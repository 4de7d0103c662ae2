/*
 * Mutable holder for a response's email, session id, message and status. It is filled through
 * setters and read out only through toString, which lists all four; ints that were never set print
 * as 0.
 */
package pl.bramevex.myconf.xml;

public class ResponseModel {

	private String email;
	private int session_id;
	private String message;
	private int status;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setSession_id(int session_id) {
		this.session_id = session_id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "ResponseModel [email=" + email + ", session_id=" + session_id
				+ ", message=" + message + ", status=" + status + "]";
	}
}

import java.net.Authenticator;
import java.net.PasswordAuthentication;

// Answers every authentication challenge with the job's upload user and password.
public class HttpAuthenticator extends Authenticator {
	private final String user;
	private final String pass;

	public HttpAuthenticator(String user, String pass) {
		this.user = user;
		this.pass = pass;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, pass.toCharArray());
	}
}

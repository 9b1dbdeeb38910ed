// Stand-in for the SMTP and POP3 servers that the EMAIL settings name, which can't be relied on here.
// SMTP takes mail with or without AUTH (PLAIN, LOGIN, or DIGEST-MD5 through the JDK's SASL server)
// and writes each message to a file of its own in the folder; POP3 checks USER/PASS and APOP.
// Both check the accounts given. Start: java stubs/MailServer.java <smtpPort> <popPort> <folder> <user:password>...
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

public class MailServer {
	private static final Map<String, String> accounts = new HashMap<>();
	private static Path folder;

	interface Session {
		void run(BufferedReader in, PrintStream out) throws Exception;
	}

	public static void main(String[] args) throws IOException {
		folder = Files.createDirectories(Path.of(args[2]));
		for (int i = 3; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		serve(new ServerSocket(Integer.parseInt(args[0])), MailServer::smtp);
		serve(new ServerSocket(Integer.parseInt(args[1])), MailServer::pop);
		System.out.println("mail stand-in: SMTP on " + args[0] + ", POP3 on " + args[1] + ", mail in " + folder);
	}

	private static void serve(ServerSocket server, Session session) {
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> {
						try (socket) {
							session.run(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)),
								new PrintStream(socket.getOutputStream(), true, StandardCharsets.UTF_8));
						} catch (Exception e) {
							// the client went away
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	private static void reply(PrintStream out, String line) {
		out.print(line + "\r\n");
	}

	private static void smtp(BufferedReader in, PrintStream out) throws Exception {
		String from = null;
		List<String> to = new ArrayList<>();
		reply(out, "220 localhost SMTP stand-in");
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.split(" ", 2);
			String arg = words.length > 1 ? words[1] : "";
			switch (words[0].toUpperCase()) {
			case "EHLO", "HELO" -> {
				// HELO gets the same two-line EHLO reply, unlike SMTP servers, which answer HELO
				// with a single line.
				reply(out, "250-localhost");
				reply(out, "250 AUTH PLAIN LOGIN DIGEST-MD5");
			}
			case "AUTH" -> reply(out, auth(arg, in, out));
			case "MAIL" -> {
				from = arg.replaceFirst("(?i)^FROM:", "");
				to.clear();
				reply(out, "250 OK");
			}
			case "RCPT" -> {
				if (from == null) {
					reply(out, "503 MAIL first");
				} else {
					to.add(arg.replaceFirst("(?i)^TO:", ""));
					reply(out, "250 OK");
				}
			}
			// Mail is taken without AUTH, or after a failed one, whereas a server that requires
			// authentication answers 530 here.
			case "DATA" -> {
				if (to.isEmpty()) {
					reply(out, "503 RCPT first");
					continue;
				}
				reply(out, "354 End data with <CR><LF>.<CR><LF>");
				StringBuilder message = new StringBuilder();
				for (String data; !".".equals(data = in.readLine());) {
					message.append(data.startsWith(".") ? data.substring(1) : data).append("\n");
				}
				Path file = Files.createTempFile(folder, "mail-", ".eml");
				Files.writeString(file, message);
				System.out.println("mail from " + from + " to " + String.join(", ", to) + " stored in " + file);
				from = null;
				to.clear();
				reply(out, "250 OK");
			}
			case "RSET" -> {
				from = null;
				to.clear();
				reply(out, "250 OK");
			}
			case "NOOP" -> reply(out, "250 OK");
			case "QUIT" -> {
				reply(out, "221 Bye");
				return;
			}
			default -> reply(out, "500 unknown command");
			}
		}
	}

	private static String auth(String arg, BufferedReader in, PrintStream out) throws IOException {
		String[] words = arg.split(" ");
		try {
			switch (words[0].toUpperCase()) {
			case "PLAIN":
				// authorization id, user and password, each ended by a NUL but the last
				String[] fields = decode(words.length > 1 ? words[1] : "").split("\0", -1);
				return check(fields.length == 3 && fields[2].equals(accounts.get(fields[1])));
			case "LOGIN":
				reply(out, "334 " + Base64.getEncoder().encodeToString("Username:".getBytes()));
				String user = decode(in.readLine());
				reply(out, "334 " + Base64.getEncoder().encodeToString("Password:".getBytes()));
				return check(decode(in.readLine()).equals(accounts.get(user)));
			case "DIGEST-MD5":
				SaslServer sasl = Sasl.createSaslServer("DIGEST-MD5", "smtp", "localhost", null, MailServer::saslCallbacks);
				reply(out, "334 " + Base64.getEncoder().encodeToString(sasl.evaluateResponse(new byte[0])));
				byte[] rspauth = sasl.evaluateResponse(Base64.getDecoder().decode(in.readLine()));
				reply(out, "334 " + Base64.getEncoder().encodeToString(rspauth));
				in.readLine();
				return check(sasl.isComplete());
			default:
				return "504 unrecognized authentication type";
			}
		} catch (SaslException e) {
			return check(false);
		} catch (IllegalArgumentException e) {
			return "501 not base64";
		}
	}

	private static String check(boolean passed) {
		return passed ? "235 Authentication successful" : "535 Authentication credentials invalid";
	}

	private static String decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static void saslCallbacks(Callback[] callbacks) {
		String user = null;
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback name) {
				user = name.getDefaultName();
			} else if (callback instanceof PasswordCallback password) {
				String known = accounts.get(user);
				password.setPassword(known == null ? null : known.toCharArray());
			} else if (callback instanceof RealmCallback realm) {
				realm.setText(realm.getDefaultText());
			} else if (callback instanceof AuthorizeCallback authorize) {
				authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
			}
		}
	}

	private static void pop(BufferedReader in, PrintStream out) throws Exception {
		String timestamp = "<" + new SecureRandom().nextLong() + "." + System.currentTimeMillis() + "@localhost>";
		String user = null;
		boolean loggedIn = false;
		reply(out, "+OK POP3 stand-in ready " + timestamp);
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split(" ");
			String arg = words.length > 1 ? words[1] : "";
			switch (words[0].toUpperCase()) {
			case "USER" -> {
				user = arg;
				reply(out, "+OK");
			}
			case "PASS" -> {
				loggedIn = user != null && arg.equals(accounts.get(user));
				reply(out, loggedIn ? "+OK logged in" : "-ERR invalid user or password");
			}
			case "APOP" -> {
				String password = accounts.get(arg);
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				loggedIn = password != null && words.length > 2
					&& HexFormat.of().formatHex(md5.digest((timestamp + password).getBytes(StandardCharsets.UTF_8))).equals(words[2]);
				reply(out, loggedIn ? "+OK logged in" : "-ERR invalid user or digest");
			}
			// STAT always reports an empty mailbox, and there is no LIST or RETR. A POP3 server
			// reports and serves the mailbox's messages, but mail stored through SMTP is never
			// offered here.
			case "STAT" -> reply(out, loggedIn ? "+OK 0 0" : "-ERR not logged in");
			case "NOOP" -> reply(out, loggedIn ? "+OK" : "-ERR not logged in");
			case "QUIT" -> {
				reply(out, "+OK Bye");
				return;
			}
			default -> reply(out, "-ERR unknown command");
			}
		}
	}
}

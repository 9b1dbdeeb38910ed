import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailClientTest {
	@TempDir
	static Path folder;
	static int smtpPort;
	static int popPort;
	static String ip;

	@BeforeAll
	static void startMailServer() throws Exception {
		// Port 0 lets the OS pick a free port. Each probing socket is closed before returning, so
		// MailServer can bind that port next.
		smtpPort = freePort();
		popPort = freePort();
		MailServer.main(new String[] { "" + smtpPort, "" + popPort, folder.toString(), "mailer:secret" });
		// The first IPv4 address of the interface named by MailClient.dev is the one the mails'
		// links are expected to carry, so NETWORK IP_ADDRESS is set to it below.
		ip = NetworkInterface.getByName(MailClient.dev).inetAddresses()
			.filter(a -> a instanceof Inet4Address).findFirst().orElseThrow().getHostAddress();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeEach
	void pointTheSettingsAtTheStandIn() throws Exception {
		TestSupport.resetDatabase();
		TestSupport.set("EMAIL", "SMTP_SERVER_ADDRESS", "localhost");
		TestSupport.set("EMAIL", "SMTP_SERVER_PORT", "" + smtpPort);
		TestSupport.set("EMAIL", "POP_SERVER_ADDRESS", "localhost");
		TestSupport.set("EMAIL", "POP_SERVER_PORT", "" + popPort);
		TestSupport.set("EMAIL", "AUTHENTICATION_USER", "mailer");
		TestSupport.set("EMAIL", "AUTHENTICATION_PASSWORD", "secret");
		TestSupport.set("NETWORK", "IP_ADDRESS", ip);
		TestSupport.set("DEVICE", "NAME", "Disc Robot");
		String insert = "INSERT INTO users VALUES (?, ?, ?, ?, ?, ?, ?)";
		TestSupport.update(insert, 1, "alice", "ALICE", "Alice Adams", "alice@localhost", "1", 0);
		TestSupport.update(insert, 2, "bob", "BOB", "Bob Brown", "bob@localhost", "2", 0);
		TestSupport.update(insert, 3, "carol", "CAROL", "Carol Cook", "carol@localhost", "3", 0);
		// Dan has 1 in the last column and the others 0. The administrator test expects mail to
		// Alice and Carol only.
		TestSupport.update(insert, 4, "dan", "DAN", "Dan Dale", "dan@localhost", "1", 1);
		// Discards mail left over from an earlier test, so sendOne's count of exactly one holds.
		stored();
	}

	@AfterAll
	static void resetDatabase() throws Exception {
		TestSupport.resetDatabase();
	}

	// The messages that the stand-in stored since the last call; they are taken away.
	private static List<String> stored() throws IOException {
		List<String> messages = new ArrayList<>();
		try (Stream<Path> files = Files.list(folder)) {
			for (Path file : files.toList()) {
				messages.add(Files.readString(file));
				Files.delete(file);
			}
		}
		return messages;
	}

	// What MailClient prints last; the stand-in prints to the same output.
	private static String send(String... args) {
		String[] lines = TestSupport.run(MailClient::main, args).split("\n");
		return lines[lines.length - 1];
	}

	// Sends a mail that must print 0 and store one message, which it returns.
	private static String sendOne(String... args) throws IOException {
		assertEquals("0", send(args));
		List<String> messages = stored();
		assertEquals(1, messages.size());
		return messages.get(0);
	}

	@Test
	void mailsOneUser() throws Exception {
		String message = sendOne("2", "JOB_END", "job_end", "cacert");
		assertTrue(message.contains("To: Bob Brown <bob@localhost>\n"), message);
		assertTrue(message.contains("Subject: [Disc Robot] Job finished\n"), message);
		assertTrue(message.contains("A job of cacert has finished.\n"), message);
		assertTrue(message.contains("http://" + ip + "/webapp/"), message);
		assertFalse(message.contains("secure connection"), message);
	}

	@Test
	void mailsTheLiveAdministrators() throws Exception {
		// Under MODE 8 the test expects an https link and the secure-connection sentence, which
		// mailsOneUser, on the reloaded defaults, must not get.
		TestSupport.set("PUBLISH_MODE", "MODE", "8");
		// The fourth and fifth arguments are looked up as user ids. 2 gives bob with Bob Brown,
		// and 1 gives ALICE, the third column, with Alice Adams.
		String message = sendOne("-1", "JOB_END", "job_end", "2", "1");
		assertTrue(message.contains("To: Alice Adams <alice@localhost>, Carol Cook <carol@localhost>\n"), message);
		assertTrue(message.contains("A job of bob(Bob Brown) has finished.\n"), message);
		assertTrue(message.contains("It was published by ALICE(Alice Adams).\n"), message);
		assertTrue(message.contains("https://" + ip + "/webapp/"), message);
		assertTrue(message.contains("The device publishes over a secure connection.\n"), message);
		// With all ten parameters the last one has no following slot.
		message = sendOne("-1", "JOB_END", "job_end", "2", "1", "1", "1", "1", "1", "1", "1", "1", "3");
		// Here the publisher is shown by the second column, alice, instead of the third, ALICE.
		assertTrue(message.contains("It was published by alice(Alice Adams).\n"), message);
	}

	@Test
	void authenticatesAsEmailAuthenticationSays() throws Exception {
		// With the right password, every EMAIL_AUTHENTICATION value from 1 to 5 must deliver one
		// message.
		for (int mode = 1; mode <= 5; mode++) {
			TestSupport.set("EMAIL", "EMAIL_AUTHENTICATION", "" + mode);
			sendOne("2", "JOB_END", "job_end", "cacert");
		}
		TestSupport.set("EMAIL", "AUTHENTICATION_PASSWORD", "wrong");
		// With a wrong password, modes 3 to 5 must each print 1 and leave nothing stored.
		for (int mode = 3; mode <= 5; mode++) {
			TestSupport.set("EMAIL", "EMAIL_AUTHENTICATION", "" + mode);
			assertEquals("1", send("2", "JOB_END", "job_end", "cacert"), "mode " + mode);
			assertEquals(0, stored().size(), "mode " + mode);
		}
		// Mode 1 must also refuse to send once the password is wrong.
		TestSupport.set("EMAIL", "EMAIL_AUTHENTICATION", "1");
		assertEquals("1", send("2", "JOB_END", "job_end", "cacert"));
		assertEquals(0, stored().size());
	}

	@Test
	void sendsNothingWhenMailIsOff() throws Exception {
		// Turning SEND_EMAIL JOB_END off, or emptying the SMTP address, must each print 1. The
		// single stored() check covers both sends, since neither may leave mail.
		TestSupport.set("SEND_EMAIL", "JOB_END", "0");
		assertEquals("1", send("2", "JOB_END", "job_end", "cacert"));
		TestSupport.set("SEND_EMAIL", "JOB_END", "1");
		TestSupport.set("EMAIL", "SMTP_SERVER_ADDRESS", "");
		assertEquals("1", send("2", "JOB_END", "job_end", "cacert"));
		assertEquals(0, stored().size());
	}
}

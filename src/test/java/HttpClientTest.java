import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClientTest {
	@TempDir
	static Path jobs;

	@BeforeAll
	static void startWebApp() throws Exception {
		WebApp.main(new String[] { jobs.toString() });
	}

	@AfterAll
	static void resetDatabase() throws Exception {
		TestSupport.resetDatabase();
	}

	// Publishes a job and returns the folder that the stand-in started it with.
	private static Path publish(String jobName, String files) {
		String out = TestSupport.run(HttpClient::main, jobName);
		Matcher started = Pattern.compile("job (\\p{XDigit}{8}) started with " + files + "\n0\n$").matcher(out);
		assertTrue(started.find(), out);
		return jobs.resolve(started.group(1));
	}

	@Test
	void publishesCacert() throws Exception {
		TestSupport.set("DEVICE", "LANGUAGE", "1");
		TestSupport.set("PUBLISH_MODE", "MODE", "0");
		Path job = publish("cacert", "DiscImage_cacert.iso, PrnData_000.prn");
		assertTrue(Files.exists(job.resolve("DiscImage_cacert.iso")));
		assertTrue(Files.exists(job.resolve("PrnData_000.prn")));
	}

	@Test
	void languageAndModePickTheJobFile() throws Exception {
		TestSupport.set("DEVICE", "LANGUAGE", "7");
		TestSupport.set("PUBLISH_MODE", "MODE", "4");
		assertTrue(Files.exists(publish("special", "PrnData_Special.prn").resolve("PrnData_Special.prn")));

		// With LANGUAGE back at 1 but MODE still 4, publishing the same job name must fail and
		// print 1.
		TestSupport.set("DEVICE", "LANGUAGE", "1");
		assertEquals("1\n", TestSupport.run(HttpClient::main, "special"));
	}

	@Test
	void wrongArgumentCountPrintsOne() {
		assertEquals("1\n", TestSupport.run(HttpClient::main));
	}
}

/*
 * Every helper opens its own connection, using the user and password from the database resource
 * bundle, and closes it when done. run swaps System.out for a buffer only while the given main
 * runs.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.function.Consumer;

// Shared by the tests: lantana_db as the programs reach it, and what a program's main prints.
class TestSupport {
	static Connection connect() throws SQLException {
		ResourceBundle database = ResourceBundle.getBundle("database");
		return DriverManager.getConnection("jdbc:postgresql:lantana_db", database.getString("user"), database.getString("password"));
	}

	static void update(String sql, Object... values) throws SQLException {
		try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC placeholders are numbered from 1, so values[i] fills placeholder i + 1.
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	static void set(String section, String key, String value) throws SQLException {
		// A section and key with no row in settings leave the table unchanged. The UPDATE then
		// affects no rows, and nothing checks the count.
		update("UPDATE settings SET value=? WHERE section_name=? AND key_name=?", value, section, key);
	}

	// Loads sql/schema.sql again, so that the tests leave the defaults behind them.
	static void resetDatabase() throws Exception {
		try (Connection con = connect()) {
			con.createStatement().execute(Files.readString(Path.of("sql/schema.sql")));
		}
	}

	static String run(Consumer<String[]> main, String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on. The finally restores the real System.out even if main throws. Anything
		// other threads print meanwhile lands in the buffer too.
		System.setOut(new PrintStream(printed, true));
		try {
			main.accept(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}
}

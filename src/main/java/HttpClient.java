/*
 * Publishes a named job to a web application on localhost and prints 0 when every step completes,
 * or 1 when the argument count is wrong or any step throws. publishJob reads the DEVICE and
 * PUBLISH_MODE rows of a PostgreSQL settings table to choose a language suffix and a job folder.
 * It then posts the bundled job file to get a server job id, fetches the upload password for that
 * id, creates the upload folder with MKCOL, uploads the print data with PUT and posts a start
 * action. Each request needs the id or password from an earlier reply, so the steps must run in
 * this order.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class HttpClient {
	/**
	 * The digit on standard output is the result. publishJob either returns 1 or throws, so apart
	 * from a wrong argument count, 1 is printed only through the catch below.
	 */
	public static void main(String[] args) {
		String jobName;
		int ret = 0;
		try {
			if(args.length != 1){
				System.out.println(1);
				return;
			}

			jobName = args[0];
			ret = publishJob(jobName);
		} catch (Exception e) {
			System.out.println(1);
			return;
		}

		if (ret > 0){
			System.out.println(0);
		} else {
			System.out.println(1);
		}
	}


	public static int publishJob(String jobName) throws MalformedURLException, ProtocolException, IOException {
		byte[] ba = null;
		byte[] ua = null;

		String languageStr = "";
		Hashtable deviceSettingsTable = new Hashtable();
		Hashtable publishModeSettingsTable = new Hashtable();

		// settingsテーブル(lantana_db)から言語設定と公開モードを取得
		try {
			// A database error is only printed. The tables then stay empty, the LANGUAGE lookup
			// yields null, parseInt throws and main prints 1.
			Class.forName("org.postgresql.Driver");
			ResourceBundle database = ResourceBundle.getBundle("database");
			Connection con = DriverManager.getConnection("jdbc:postgresql:lantana_db", database.getString("user"), database.getString("password"));
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM settings WHERE section_name='DEVICE'");
			while(rs.next()) {
				deviceSettingsTable.put(rs.getString("key_name"), rs.getString("value"));
			}
			rs.close();
			ResultSet rs2 = stmt.executeQuery("SELECT * FROM settings WHERE section_name='PUBLISH_MODE'");
			while(rs2.next()) {
				publishModeSettingsTable.put(rs2.getString("key_name"), rs2.getString("value"));
			}
			rs2.close();
			stmt.close();
			con.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 言語選択
		switch (Integer.parseInt((String)deviceSettingsTable.get("LANGUAGE"))) {
		// Codes 0 to 7 select a file suffix and any other value selects the file without one. For
		// example, LANGUAGE "1", standard mode and job "x" load job/standard/x_en.epj.
		case 0:
			languageStr = "_de";
			break;
		case 1:
			languageStr = "_en";
			break;
		case 2:
			languageStr = "_es";
			break;
		case 3:
			languageStr = "_fr";
			break;
		case 4:
			languageStr = "_it";
			break;
		case 5:
			languageStr = "_nl";
			break;
		case 6:
			languageStr = "_pt";
			break;
		case 7:
			languageStr = "_ja";
			break;
		default:
			languageStr = "";
			break;
		}

		// 公開モード設定
		String directory = "";
		// Only MODE 4 picks the batch folder; 0 and every other number pick standard.
		switch (Integer.parseInt((String)publishModeSettingsTable.get("MODE"))) {
		case 4:
			directory = "batch/";
			break;
		case 0:
		default:
			directory = "standard/";
			break;
		}        

		// The path is resolved by Class.getResource relative to this class on the classpath.
		ba = httpPOSTFile("http://localhost/webapp/SpecialJobSetter", "job/" + directory + jobName + languageStr + ".epj");
		// Bytes 3 to 6 of the reply hold the job id, most significant first, and the 0xFF masks
		// stop negative bytes from sign-extending. For example, 00 00 01 2A gives 298, written as
		// 0000012a in the later URLs.
		int spcId = (ba[3]&0xFF)<<24 | (ba[4]&0xFF)<<16 | (ba[5]&0xFF)<<8 | (ba[6]&0xFF);
		ua = httpGET(String.format("http://localhost/webapp/UploadInfoGetter?serverjobid=%08x", spcId));
		// Make Directory
		String user = String.format("%08x", spcId);
		// Byte 2 of the info reply gives the password length, and the password follows from byte
		// 3, decoded with the platform charset. The eight-digit hex id serves as the user name.
		String pass = new String(ua, 3, ua[2]);
		// The folder has to exist before the PUTs below store files in it. Only a path is passed
		// because the request is written to a raw socket on localhost.
		httpMKCOL(String.format("/uploads/%08x/", spcId), user, pass);
		// Put Files
		if (jobName.equals("cacert")) {
			httpPUT(String.format("http://localhost/uploads/%08x/DiscImage_%s", spcId, jobName + ".iso"), "job/" + jobName + ".iso", user, pass);
			httpPUT(String.format("http://localhost/uploads/%08x/PrnData_000.prn", spcId), "job/" + jobName + ".prn", user, pass);
		} else {
			httpPUT(String.format("http://localhost/uploads/%08x/PrnData_Special.prn", spcId), "job/" + jobName + ".prn", user, pass);
		}

		httpPOSTValues("http://localhost/webapp/JobController", String.format("action=0&serverjobid=%08x", spcId));
		return 1;
	}


	/**
	 * Sends a classpath resource as the POST body in 8 KB chunks and returns the reply body,
	 * without following redirects. A missing resource makes getResource return null, which throws
	 * NullPointerException.
	 */
	private static byte[] httpPOSTFile(String url, String fileName) throws MalformedURLException, ProtocolException, IOException {
		HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setInstanceFollowRedirects(false);
		con.setDoOutput(true);
		con.connect();

		InputStream in = HttpClient.class.getResource(fileName).openStream();
		OutputStream out = con.getOutputStream();
		int len = 0;
		byte[] buff = new byte[8192];
		while ((len = in.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
		out.flush();
		out.close();
		in.close();	

		byte[] b = getBytes(con.getInputStream());

		con.disconnect();
		return b;
	}


	private static byte[] httpPOSTValues(String url, String args) throws MalformedURLException, ProtocolException, IOException {
		HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setInstanceFollowRedirects(false);
		con.setDoOutput(true);
		con.connect();

		OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
		writer.write(args);
		writer.flush();
		writer.close();

		byte[] b = getBytes(con.getInputStream());

		con.disconnect();
		return b;
	}


	private static byte[] httpGET(String url) throws MalformedURLException, ProtocolException, IOException {
		HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
		con.setRequestMethod("GET");
		con.setInstanceFollowRedirects(false);
		con.connect();

		byte[] b = getBytes(con.getInputStream());

		con.disconnect();
		return b;
	}


	private static byte[] httpPUT(String url, String fileName, String user, String pass) throws MalformedURLException, ProtocolException, IOException {
		URL u = new URL(url);

		// The default Authenticator is process-wide and stays set after this call, so the one
		// built from the latest user and pass serves any later challenged request.
		Authenticator.setDefault(new HttpAuthenticator(user, pass));

		HttpURLConnection con = (HttpURLConnection)u.openConnection();
		con.setRequestMethod("PUT");
		con.setInstanceFollowRedirects(false);
		con.setDoOutput(true);
		con.connect();

		InputStream in = HttpClient.class.getResource(fileName).openStream();
		OutputStream out = con.getOutputStream();
		int len = 0;
		byte[] buff = new byte[8192];
		while ((len = in.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
		out.flush();
		out.close();
		in.close();	

		byte[] b = getBytes(con.getInputStream());

		con.disconnect();
		return b;
	}


	/**
	 * HttpURLConnection does not accept MKCOL as a request method, so the request is written by
	 * hand with Basic credentials. HTTP/1.0 makes the server close the connection after replying.
	 * Errors are only printed and the reply is ignored, so publishJob goes on to the uploads
	 * either way.
	 */
	private static void httpMKCOL(String directory, String user, String pass){
		String enc = Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());

		try{
			Socket sock = new Socket("localhost", 80);

			BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
			writer.write("MKCOL " + directory + " HTTP/1.0\r\n");
			writer.write("Host: localhost\r\n");
			writer.write("Authorization: Basic " + enc + "\r\n");
			writer.write("\r\n");
			writer.flush();

			// Drains the reply until the server closes the socket.
			while(reader.readLine() != null)
				;

			reader.close();
			writer.close();
			sock.close();
		}catch(UnknownHostException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
	}


	/**
	 * A read error is printed and thrown, so a partial reply is never returned. The input stream
	 * is left open.
	 */
	private static byte[] getBytes(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Bytes pass through a buffer before reaching baos, so the flush in finally must run
		// before toByteArray or the last bytes would be missing.
		OutputStream os = new BufferedOutputStream(baos);
		try{
			int i;
			while((i = in.read()) != -1){
				os.write(i);
			}
		}catch(IOException e){
			e.printStackTrace();
			throw e;
		}finally{
			if(os != null){
				try{
					os.flush();
					os.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return baos.toByteArray();
	}
}

/*
 * Sends a templated notification email to one user or to every administrator, and prints 0 only
 * when it was sent to at least one address. sendMail reads settings from a PostgreSQL table and
 * stops early when sending is unconfigured or disabled for the mail type. It also waits for eth0
 * to carry the configured address. It builds the subject and body from the mail.resource bundle in
 * the chosen locale, fills in parameters and the link host, and collects recipients from the users
 * table. Depending on the auth type it may run a POP check first, then authenticates to SMTP by
 * hand and sends. It returns the recipient count, 0 when nothing is sent, or -1 on failure.
 */
import com.sun.mail.smtp.DigestMD5;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.ASCIIUtility;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

// メール送信クラス
public class MailClient {

	// 使用するネットワークインターフェース
	public static final String dev = "eth0";

    /**
     * Number of parameter slots and of body lines tried. Unused slots are padded with "NOPARAM",
     * so String.format always receives ten arguments.
     */
    public final static int maxParam = 10;

	// -------------------------------------------------------------
	// メール送信本体
	// -------------------------------------------------------------
	public static void main(String[] args) {
		int ret = 0;
		int userId = -1;
		String[] params = new String[maxParam];

		try {
			// Arguments are userId, mailType, mailId and up to ten parameters. For example, "5 T M
			// a b" gives params a and b followed by eight "NOPARAM", and a userId of -1 addresses
			// all administrators.
			if(args.length < 3 || args.length > 13){
				System.out.println(1);
				return;
			}

			// 引数をInt型へ変換
			try {
				userId = Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
				System.out.println(1);
				return;
			}

			// 引数(params)の生成
			int i = 0;
			for(; i < args.length-3; i++){
				params[i] = args[i+3];
			}
			for(; i < maxParam; i++){
				params[i] = "NOPARAM";
			}

			ret = sendMail(userId,args[1],args[2],params);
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

	// -------------------------------------------------------------
	// メール送信
	// -------------------------------------------------------------
	public static int sendMail(
		int userId,
		String mailType,
		String mailId,
		String[] paramArray
	) {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		// サーバー情報
		Hashtable emailSettingsTable = new Hashtable();
		// 送信先設定
		Hashtable sendEmailSettingsTable = new Hashtable();
		// デバイス情報
		Hashtable deviceSettingsTable = new Hashtable();
		// IPアドレス
		Hashtable networkSettingsTable = new Hashtable();
		int sendNum = 0;
		int devFlg = 0;
		int publishMode = 0;

		try {
			// サーバー情報取得
			Class.forName("org.postgresql.Driver");
			ResourceBundle database = ResourceBundle.getBundle("database");
			con = DriverManager.getConnection("jdbc:postgresql:lantana_db", database.getString("user"), database.getString("password"));
			stmt = con.createStatement();
			rs = stmt.executeQuery("SELECT * FROM settings WHERE section_name='EMAIL';");

			while(rs.next()) {
				emailSettingsTable.put(rs.getString("key_name"), rs.getString("value"));
			}
			// If either SMTP_SERVER_ADDRESS or SENDER_EMAIL_ADDRESS is empty, nothing is sent and
			// 0 is returned; a missing key throws and gives -1.
			rs.close();

			// サーバーアドレスと送信元アドレスが定義されていなければ、そのまま終了。
			if((((String)emailSettingsTable.get("SMTP_SERVER_ADDRESS")).length() != 0) && (((String)emailSettingsTable.get("SENDER_EMAIL_ADDRESS")).length() != 0) ){

				// 送信先設定取得
				rs = stmt.executeQuery("SELECT * FROM settings WHERE section_name='SEND_EMAIL';");
				while(rs.next()) {
					sendEmailSettingsTable.put(rs.getString("key_name"), rs.getString("value"));
				}
				rs.close();

				// 未送信に設定されている場合、そのまま終了
				if(((String)sendEmailSettingsTable.get(mailType)).equals("0")){
					// A value of "0" for the mail type disables it and returns 0. A mail type with
					// no row throws and gives -1.
					stmt.close();
					con.close();
					return sendNum;
				}

				int chkCnt = 0;
				// Checks up to five times whether eth0 holds IP_ADDRESS, rereading the NETWORK
				// rows on each pass. There are 5 s pauses between checks and none after the last,
				// so at most 20 s of waiting. If no match is found, devFlg stays 0 and 0 is
				// returned.
				while(chkCnt < 5){
					rs = stmt.executeQuery("SELECT * FROM settings WHERE section_name='NETWORK';");
					networkSettingsTable.clear();
					while (rs.next()) {
						networkSettingsTable.put(rs.getString("key_name"), rs.getString("value"));
					}
					rs.close();

					// 設定IPアドレス取得
					String ipAdd = (String)networkSettingsTable.get("IP_ADDRESS");

					NetworkInterface intf = NetworkInterface.getByName(dev);
					if(intf != null){
						for (Enumeration eAdd=intf.getInetAddresses(); eAdd.hasMoreElements();) {
							InetAddress inetaddr = (InetAddress) eAdd.nextElement();
							if(inetaddr != null){
								if(inetaddr.getHostAddress().equals(ipAdd)){
									devFlg = 1;
									break;
								}
							}
						}
					}
					// IPアドレスが確認できたら再試行しない
					if(devFlg == 1){
						break;
					}
			
					if(++chkCnt < 5){
						Thread.sleep(5000);
					}
				}

				// 指定したIPアドレスが取得出来なかった場合は、そのまま終了。
				if(devFlg == 1){

					// デバイス設定情報取得
					rs = stmt.executeQuery("SELECT * FROM settings WHERE section_name='DEVICE';");
					while (rs.next()) {
						deviceSettingsTable.put(rs.getString("key_name"), rs.getString("value"));
					}
					rs.close();

					// publishMode stays 0 when MODE is absent. Below 8, "$$" lines are dropped and
					// links use http; at 8 or more they are kept and links use https.
					rs = stmt.executeQuery("SELECT * FROM settings WHERE section_name='PUBLISH_MODE' AND key_name='MODE';");
					if (rs.next()) {
						publishMode = rs.getInt("value");
					}
					rs.close();

					// Indexed by SEND_EMAIL_LANGUAGE: 0 and 2 both give en, 1 gives ja and 9 gives
					// zh_CN. A value outside 0 to 9 throws and gives -1.
					String[][] locales = {
						{ "en",""},
						{ "ja",""},
						{ "en",""},
						{ "de",""},
						{ "fr",""},
						{ "it",""},
						{ "es",""},
						{ "nl",""},
						{ "pt",""},
						{ "zh","CN"}};

					int language = Integer.parseInt((String)emailSettingsTable.get("SEND_EMAIL_LANGUAGE"));
					ResourceBundle resource = ResourceBundle.getBundle("mail.resource", new Locale( locales[language][0], locales[language][1]));
					// The subject is the device NAME in brackets plus the mailId.subject text,
					// MIME-encoded as UTF-8 so non-ASCII text survives in the header.
					String subject = MimeUtility.encodeText("["+deviceSettingsTable.get("NAME")+"] "+resource.getString(mailId + ".subject"),"UTF-8",null);
					String bodys = "";
					String body  = "";
					String bodyline = "";

					try{
						// Reads mailId.body0 upward and stops at the first missing key, keeping
						// the lines already read. A line starting with "@@" becomes the text of
						// the key left after removing every "@@". A "$$" line, checked after that
						// lookup, loses its markers when publishMode is 8 or more. Otherwise it
						// becomes empty but still adds a newline.
						for(int l=0;l<maxParam;l++){
							bodyline = resource.getString(mailId + ".body" + l);
							if (bodyline.startsWith("@@"))
								bodyline = resource.getString(bodyline.replaceAll("@@", ""));
							if (bodyline.startsWith("$$")) {
								if (publishMode < 8) {
									bodyline = "";
								} else {
									bodyline = bodyline.replaceAll("\\$\\$", "");
								}
							}
							bodys = bodys + bodyline + "\n";
						}
					} catch (MissingResourceException mre) {
					}

					// A parameter that is a resource key becomes its text. Otherwise, when sending
					// to all admins, it is treated as a user_id and replaced by the login name
					// plus "(full name)". ad_login_name is used when the following slot is
					// "NOPARAM" or this is the last slot.
					for(int i = 0; i < maxParam; i++){
						try{
							paramArray[i] = resource.getString(paramArray[i]);

						} catch (MissingResourceException mre) {
							if(userId == -1){
								// ユーザー名取得
								String authStr = "login_name";
								if (i + 1 == maxParam || paramArray[i+1].equals("NOPARAM")){
									authStr = "ad_login_name";
								}
								PreparedStatement pstmt = con.prepareStatement("SELECT * FROM users WHERE user_id=?;");
								// When no user row matches, the slot keeps its text.
								pstmt.setObject(1, paramArray[i], Types.OTHER);
								rs = pstmt.executeQuery();
									
								while (rs.next()) {
									paramArray[i] = rs.getString(authStr);
									if (rs.getString("full_name").length() > 0){
										paramArray[i] = paramArray[i] + "(" + rs.getString("full_name") + ")";
									}
								}
								rs.close();
								pstmt.close();
							}
						}
					}

					// The assembled lines form a format string, so its specifiers take the ten
					// slots in order and a literal percent sign must be written as %%.
					body = String.format(bodys,paramArray[0],paramArray[1],paramArray[2],paramArray[3],paramArray[4],paramArray[5],paramArray[6],paramArray[7],paramArray[8],paramArray[9]);

					String ipString = "";
					if (((String)networkSettingsTable.get("IP_ADDRESS_SETTING")).equals("0")) {
						ipString = (String)networkSettingsTable.get("IP_ADDRESS");
					} else {
						ipString = networkSettingsTable.get("HOST_NAME") + "." + networkSettingsTable.get("DOMAIN_NAME");
					}

					if (publishMode < 8) {
						body = body.replaceAll("http://xxxxxx", "http://" + ipString);
					} else {
						body = body.replaceAll("http://xxxxxx", "https://" + ipString);
					}

					String sendAddressQuery = "";
					// 送信先アドレスの検索
					// userIdが-1の場合は管理者全員、それ以外は指定ユーザー
					if(userId == -1){
						sendAddressQuery = "SELECT * FROM users WHERE flg_delete=0 AND (authority='1' or authority='3');";
					} else {
						sendAddressQuery = String.format("SELECT * FROM users WHERE user_id='%d';",userId);
					}
		
					ResultSet adrs = stmt.executeQuery(sendAddressQuery);

					// 送信するアドレスが存在する場合、送信を実行。
					String eMail   = (String)emailSettingsTable.get("SENDER_EMAIL_ADDRESS");
					String eMailName = MimeUtility.encodeText((String)emailSettingsTable.get("SENDER_NAME"),"UTF-8",null);
					InternetAddress fromAddress = new InternetAddress(eMail,eMailName);
					List toAddresses = new ArrayList();
					// Users with an empty email_address are skipped, so sendNum counts only
					// addresses that are sent to.
					while (adrs.next()) {
						String toAdrs = adrs.getString("email_address");
						String toName = MimeUtility.encodeText(adrs.getString("full_name"),"UTF-8",null);
						if(toAdrs.length() > 0){
							toAddresses.add(new InternetAddress(toAdrs,toName));
							sendNum++;
						}
					}

					if(!toAddresses.isEmpty()){
						Properties prop = new Properties();

						// mail.smtp.localhost is the name JavaMail announces in EHLO/HELO:
						// HOST_NAME.DOMAIN_NAME, or HOST_NAME alone when the domain is empty.
						String domainName = (String)networkSettingsTable.get("DOMAIN_NAME");
						if(!domainName.equals("")){
							domainName = networkSettingsTable.get("HOST_NAME") + "." + networkSettingsTable.get("DOMAIN_NAME");
							prop.put("mail.smtp.localhost",domainName);
						}else{
							prop.put("mail.smtp.localhost",networkSettingsTable.get("HOST_NAME"));
						}
						prop.put("mail.smtp.connectiontimeout", "30000");
						prop.put("mail.smtp.timeout", "30000");

						// authType 1 and 2 run a POP check (2 with APOP), and 3 to 5 use SMTP AUTH
						// PLAIN, LOGIN and DIGEST-MD5. Any other value sends without
						// authentication.
						int authType = Integer.parseInt((String)emailSettingsTable.get("EMAIL_AUTHENTICATION"));
						String user = (String)emailSettingsTable.get("AUTHENTICATION_USER");
						String pass = (String)emailSettingsTable.get("AUTHENTICATION_PASSWORD");

						// 認証無しでのSMTPを許可
						prop.put("mail.smtp.auth", false);
						prop.put("mail.pop3.connectiontimeout", "30000");
						prop.put("mail.pop3.timeout", "30000");
						if (authType == 2 ) {// APOP
							prop.put("mail.pop3.apop.enable", "true");
						} else {// POP
							prop.put("mail.pop3.apop.enable", "false");
						}

						Session session = Session.getInstance(prop,null);
						boolean popCheck = true;
						// A raw socket first reads the POP greeting to look for an APOP timestamp,
						// then sends quit. A JavaMail pop3 Store then logs in, and the code waits
						// 5 s before SMTP.
						if(authType == 1 || authType == 2){
							InetSocketAddress server = new InetSocketAddress((String)emailSettingsTable.get("POP_SERVER_ADDRESS"), Integer.parseInt((String)emailSettingsTable.get("POP_SERVER_PORT")));
							Socket socket = new Socket();
							socket.connect(server,30000);
							PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
							BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

							String inLine = in.readLine();
							int msgstart, msgend;
							// A greeting such as "+OK ready <1.2@h>" has '<' and a later '>' and
							// passes. Without '<', msgstart is -1 and APOP is treated as rejected.
							msgstart = inLine.indexOf('<');
							msgend = inLine.indexOf('>', msgstart);
							// If the greeting line is null, an exception follows and the result is
							// -1. When APOP is rejected no message is sent and the result is -1.
							if (authType == 2 && (msgstart == -1 || msgend == -1)) {// APOP時は、<～メッセージ～>の形をしていなければ rejectされたものとみなす。
								popCheck = false;
							}
			
							out.println("quit\r");
							inLine = in.readLine();

							socket.shutdownInput();
							socket.shutdownOutput();
							out.close();
							in.close();
							socket.close();

							// pop成功時
							if (popCheck) {
								Store store = session.getStore("pop3");
								// A failed login throws outside the inner try and reaches the
								// outer catch, giving -1.
								store.connect((String)emailSettingsTable.get("POP_SERVER_ADDRESS"), Integer.parseInt((String)emailSettingsTable.get("POP_SERVER_PORT")), user, pass);
								store.close();
								Thread.sleep(5000);
							} else {
								sendNum = -1;
							}
						}

						try{
							if(popCheck){
								// メッセージの作成
								Message msg = new MimeMessage(session);
								// 送信元を設定
								msg.setFrom(fromAddress);
								// 送信先を設定
								msg.setRecipients(Message.RecipientType.TO, (Address[])toAddresses.toArray(new InternetAddress[0]));
								// 送信日付を設定
								msg.setSentDate(new Date());
								// 件名を設定
								msg.setSubject(subject);
								// メッセージ本文を設定
								msg.setContent(body,"text/plain; charset=UTF-8");

								// 認証データのBase64エンコード用
								ByteArrayOutputStream bout = new ByteArrayOutputStream();
								// An unlimited line length keeps each encoded credential on one
								// line.
								OutputStream           output = new BASE64EncoderStream( bout , Integer.MAX_VALUE) ;

								// 235 is the SMTP code for successful authentication, so types
								// without SMTP AUTH go straight to sending.
								int resultcode = 235;
								// 送信トランスポートにメール送信
								SMTPTransport tr = (SMTPTransport) session.getTransport("smtp");
								tr.connect((String)emailSettingsTable.get("SMTP_SERVER_ADDRESS"), Integer.parseInt((String)emailSettingsTable.get("SMTP_SERVER_PORT")), null, null);

								if (authType == 3 ) {// PLAIN
									// PLAIN認証のフォーマットでデータ作成
									output.write( ASCIIUtility.getBytes( user ) ) ;
									output.write( 0 ) ;
									output.write( ASCIIUtility.getBytes( user ) ) ;
									output.write( 0 ) ;
									output.write( ASCIIUtility.getBytes( pass ) ) ;
									output.flush() ;
									resultcode = tr.simpleCommand("AUTH PLAIN "+bout.toString()) ;
								}

								if (authType == 4 ) {// LOGIN
									// コマンド送信
									resultcode = tr.simpleCommand("AUTH LOGIN") ;
	
									// ユーザ名の送信
									if(resultcode == 334){
										output.write( ASCIIUtility.getBytes( user ) ) ;
										output.flush() ;
										resultcode = tr.simpleCommand( bout.toString() ) ;
										bout.reset() ;
									}
									// パスワードの送信
									if(resultcode == 334){
										output.write(ASCIIUtility.getBytes(pass));
										output.flush() ;
										resultcode = tr.simpleCommand( bout.toString() ) ;
										bout.reset() ;
									}
								}

								if (authType == 5 ) {// DIGEST-MD5
									DigestMD5 md5 = new DigestMD5(null);
									// authClient answers the server challenge. If the server
									// replies 334 and authServer accepts its response, an empty
									// line ends the exchange and its code becomes resultcode;
									// otherwise the last failing code is kept.
									resultcode = tr.simpleCommand("AUTH DIGEST-MD5");
									if(resultcode == 334 &&
										(resultcode = tr.simpleCommand(new String(md5.authClient((String)emailSettingsTable.get("SMTP_SERVER_ADDRESS"),
											user, pass, null,tr.getLastServerResponse()))))== 334 &&
										(md5.authServer(tr.getLastServerResponse())) ){
										resultcode = tr.simpleCommand("");

									}
								}

								if(resultcode == 235){
									// メッセージの送信
									tr.sendMessage(msg, msg.getAllRecipients());
								} else {
									// A refused SMTP AUTH sends nothing, so the result is -1.
									sendNum = -1;
								}

								// トランスポートのクローズ
								tr.close();
							}
						} catch (Exception e) {
							// Any error while building or sending gives -1 even after recipients
							// were counted.
							sendNum = -1;
						}
					}
				}
			}
			stmt.close();
			con.close();
		} catch (Exception e) {
			// Database errors, missing or malformed settings and POP failures end here with -1.
			sendNum = -1;
		}
		return sendNum;
	}
}

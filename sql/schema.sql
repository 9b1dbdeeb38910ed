-- lantana_db: the settings and users that HttpClient and MailClient read.
DROP TABLE IF EXISTS settings, users;

CREATE TABLE settings (
	section_name text NOT NULL,
	key_name     text NOT NULL,
	value        text NOT NULL DEFAULT '',
	PRIMARY KEY (section_name, key_name)
);

-- authority '1' and '3' are administrators; flg_delete 0 is a live user.
CREATE TABLE users (
	user_id       integer PRIMARY KEY,
	login_name    text NOT NULL DEFAULT '',
	ad_login_name text NOT NULL DEFAULT '',
	full_name     text NOT NULL DEFAULT '',
	email_address text NOT NULL DEFAULT '',
	authority     text NOT NULL DEFAULT '',
	flg_delete    integer NOT NULL DEFAULT 0
);

INSERT INTO settings (section_name, key_name, value) VALUES
	('DEVICE', 'LANGUAGE', '1'),
	('DEVICE', 'NAME', 'Publisher'),
	('PUBLISH_MODE', 'MODE', '0'),
	('EMAIL', 'SMTP_SERVER_ADDRESS', ''),
	('EMAIL', 'SMTP_SERVER_PORT', '25'),
	('EMAIL', 'SENDER_EMAIL_ADDRESS', 'publisher@localhost'),
	('EMAIL', 'SENDER_NAME', 'Publisher'),
	('EMAIL', 'SEND_EMAIL_LANGUAGE', '0'),
	('EMAIL', 'EMAIL_AUTHENTICATION', '0'),
	('EMAIL', 'AUTHENTICATION_USER', ''),
	('EMAIL', 'AUTHENTICATION_PASSWORD', ''),
	('EMAIL', 'POP_SERVER_ADDRESS', ''),
	('EMAIL', 'POP_SERVER_PORT', '110'),
	('SEND_EMAIL', 'JOB_END', '1'),
	('NETWORK', 'IP_ADDRESS', ''),
	('NETWORK', 'IP_ADDRESS_SETTING', '0'),
	('NETWORK', 'HOST_NAME', 'publisher'),
	('NETWORK', 'DOMAIN_NAME', '');

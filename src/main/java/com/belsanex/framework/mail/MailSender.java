/*
 * Holds SMTP settings and a default sender and copies them into each new MailImpl; the defaults
 * are localhost, port 25, no login, no SSL and no STARTTLS. Values are copied at createMail time,
 * so later setter calls affect only mails created afterward.
 */
package com.belsanex.framework.mail;

public class MailSender implements IMailSender {
	private boolean needAuth;
	private String SMTPHost;
	private String userName;
	private String password;
	private int SMTPPort;
	private boolean SMTPEnableSSL;
	private boolean SMTPEnableStartTLS;
	private String sender;

	public MailSender() {
		SMTPHost = "localhost";
		SMTPPort = 25;
	}

	public void setSMTPPort(int port) {
		SMTPPort = port;
	}

	public void setSMTPEnableSSL(boolean SMTPEnableSSL) {
		this.SMTPEnableSSL = SMTPEnableSSL;
	}

	public void setSMTPEnableStartTLS(boolean SMTPEnableStartTLS) {
		this.SMTPEnableStartTLS = SMTPEnableStartTLS;
	}

	public void setSMTPHost(String host) {
		SMTPHost = host;
	}

	public void setSMTPAuth(boolean auth) {
		needAuth = auth;
	}

	public void setSMTPUserName(String name) {
		userName = name;
	}

	public void setSMTPPassword(String password) {
		this.password = password;
	}

	public IMail createMail() {
		MailImpl impl = new MailImpl();
		// A MailAuthenticator is made for each mail only when setSMTPAuth(true) was called, using
		// whatever name and password are set at that moment.
		impl.setSMTPAuth(needAuth ? new MailAuthenticator(userName, password) : null);
		impl.setSMTPHost(SMTPHost);
		impl.setSMTPPort(SMTPPort);
		impl.setSMTPEnableSSL(SMTPEnableSSL);
		impl.setSMTPEnableStartTLS(SMTPEnableStartTLS);
		impl.setSender(sender);
		return impl;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
}

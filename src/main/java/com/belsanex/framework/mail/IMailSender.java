/*
 * Defines a factory for IMail messages, with setters for the SMTP host, port, SSL, STARTTLS, login
 * credentials and a default sender address.
 */
package com.belsanex.framework.mail;

public interface IMailSender {
	public abstract IMail createMail();

	public abstract void setSMTPPort(int port);

	public abstract void setSMTPEnableSSL(boolean flag);

	public abstract void setSMTPEnableStartTLS(boolean flag);

	public abstract void setSMTPHost(String host);

	public abstract void setSMTPAuth(boolean flag);

	public abstract void setSMTPUserName(String name);

	public abstract void setSMTPPassword(String password);

	public abstract void setSender(String sender);
}

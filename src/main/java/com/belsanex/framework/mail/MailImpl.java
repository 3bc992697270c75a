/*
 * Builds a JavaMail MIME message from state gathered by setters and delivers it over SMTP. The
 * constructor is package-private, and MailSender.createMail copies in the SMTP host, port, SSL and
 * STARTTLS flags, authenticator and default sender. Callers then add recipients, subject, body and
 * extra parts through IMail. The recipient lists and the extra part list stay null until the first
 * add, and the clear methods set them back to null. send reads every field at call time and resets
 * nothing, so calling it twice delivers the same message twice.
 */
package com.belsanex.framework.mail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

class MailImpl implements IMail {
	private String sender;
	private List<String> TOs;
	private List<String> CCs;
	private List<String> BCCs;
	private String contentText;
	private boolean isHTML;
	private String subject;
	/**
	 * A non-null authenticator both sets mail.smtp.auth to true and is handed to the Session; null
	 * means no SMTP login.
	 */
	private MailAuthenticator authenticator;
	private String SMTPHost;
	private String contentCharset;
	/**
	 * Extra parts are attached only on the HTML path of send; plain text bodies and mails without
	 * content text leave them out.
	 */
	private List<BodyPart> extraBodyParts;
	private int SMTPPort = 25;
	private boolean SMTPEnableSSL;
	private boolean SMTPEnableStartTLS;

	MailImpl() {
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

	/**
	 * Null parts are dropped, and the list is created on the first real part.
	 */
	public void addPart(BodyPart part) {
		if (part == null) {
			return;
		}
		if (extraBodyParts == null) {
			extraBodyParts = new ArrayList<BodyPart>();
		}
		extraBodyParts.add(part);
	}

	public void setSMTPHost(String host) {
		SMTPHost = host;
	}

	public void setSMTPAuth(MailAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	public void setContentText(String contentText, boolean isHTML) {
		this.contentText = contentText;
		this.isHTML = isHTML;
	}

	public void setContentCharset(String charset) {
		contentCharset = charset;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void addTO(String r) {
		if (TOs == null) {
			TOs = new ArrayList<String>();
		}
		TOs.add(r);
	}

	/**
	 * A null array is ignored; each element goes through addTO, so duplicates and order are kept,
	 * and the CC and BCC variants work the same way.
	 */
	public void addTOs(String[] rs) {
		if (rs != null) {
			String items[] = rs;
			int i = rs.length;
			for (int j = 0; j < i; j++) {
				String r = items[j];
				addTO(r);
			}

		}
	}

	public void addCC(String cc) {
		if (CCs == null) {
			CCs = new ArrayList<String>();
		}
		CCs.add(cc);
	}

	public void addCCs(String[] cc) {
		if (cc != null) {
			String items[] = cc;
			int i = cc.length;
			for (int j = 0; j < i; j++) {
				String c = items[j];
				addCC(c);
			}

		}
	}

	public void addBCC(String bcc) {
		if (BCCs == null) {
			BCCs = new ArrayList<String>();
		}
		BCCs.add(bcc);
	}

	public void addBCCs(String[] bcc) {
		if (bcc != null) {
			String items[] = bcc;
			int i = bcc.length;
			for (int j = 0; j < i; j++) {
				String c = items[j];
				addBCC(c);
			}

		}
	}

	/**
	 * Only the TO list is cleared; CC and BCC have their own clear methods.
	 */
	public void clearReceivers() {
		TOs = null;
	}

	public void clearCCs() {
		CCs = null;
	}

	public void clearBCCs() {
		BCCs = null;
	}

	public void send() throws Exception {
		// A new Properties and Session are built on every send, so each mail uses only its own
		// SMTP settings rather than a shared default session.
		Properties props = new Properties();
		props.put("mail.smtp.host", SMTPHost);
		props.put("mail.smtp.port", Integer.toString(SMTPPort));
		props.put("mail.smtp.auth", authenticator != null ? "true" : "false");
		props.put("mail.smtp.ssl.enable", Boolean.toString(SMTPEnableSSL));
		props.put("mail.smtp.starttls.enable", Boolean.toString(SMTPEnableStartTLS));
		Session sendMailSession = Session.getInstance(props, authenticator);
		MimeMessage message = new MimeMessage(sendMailSession);
		if (sender != null) {
			message.setFrom(new InternetAddress(sender));
		}
		if (subject != null) {
			message.setSubject(subject);
		}
		if (TOs != null) {
			String to;
			// The update clause runs after the body has fetched the next address, so each address
			// is added once in list order; an unparsable address makes InternetAddress throw, and
			// send stops before delivery.
			for (Iterator<String> it = TOs.iterator(); it.hasNext(); message.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to))) {
				to = it.next();
			}

		}
		if (CCs != null) {
			String cc;
			for (Iterator<String> it = CCs.iterator(); it.hasNext(); message.addRecipient(javax.mail.Message.RecipientType.CC, new InternetAddress(cc))) {
				cc = it.next();
			}

		}
		if (BCCs != null) {
			String bcc;
			for (Iterator<String> it = BCCs.iterator(); it.hasNext(); message.addRecipient(javax.mail.Message.RecipientType.BCC, new InternetAddress(bcc))) {
				bcc = it.next();
			}

		}
		if (contentText != null) {
			// With no charset set, UTF-8 is used; with ISO-8859-1 set, the HTML part's type
			// becomes text/html; charset=ISO-8859-1.
			String charset = contentCharset == null ? "UTF-8" : contentCharset;
			if (isHTML) {
				// The HTML text is always the first multipart part, followed by the extra parts in
				// the order they were added.
				Multipart allParts = new MimeMultipart();
				BodyPart htmlContent = new MimeBodyPart();
				htmlContent.setContent(contentText, (new StringBuilder()).append("text/html; charset=").append(charset).toString());
				allParts.addBodyPart(htmlContent);
				if (extraBodyParts != null) {
					BodyPart part;
					for (Iterator<BodyPart> it = extraBodyParts.iterator(); it.hasNext(); allParts.addBodyPart(part)) {
						part = it.next();
					}

				}
				message.setContent(allParts);
			} else {
				message.setText(contentText, charset);
			}
		}
		// Transport.send connects through the message's session, so the host, port, TLS flags and
		// authenticator all come from the properties above; connection or delivery failures
		// surface as exceptions from send.
		Transport.send(message);
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}

/*
 * Defines one outgoing mail: callers set the sender, subject, body text and charset, add TO, CC
 * and BCC recipients and extra MIME body parts, then call send, which may throw on delivery
 * failure.
 */
package com.belsanex.framework.mail;

import javax.mail.BodyPart;

public interface IMail {
	public abstract void setContentText(String text, boolean isHTML);

	public abstract void setSender(String sender);

	public abstract void setSubject(String subject);

	public abstract void addTO(String r);

	public abstract void addTOs(String[] rs);

	public abstract void clearReceivers();

	public abstract void addCC(String cc);

	public abstract void addCCs(String[] cc);

	public abstract void clearCCs();

	public abstract void addBCC(String bcc);

	public abstract void addBCCs(String[] bccs);

	public abstract void clearBCCs();

	public abstract void setContentCharset(String charset);

	public abstract void send() throws Exception;

	public abstract void addPart(BodyPart part);
}

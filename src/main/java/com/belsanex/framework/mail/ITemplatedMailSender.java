/*
 * Defines one operation that sends a mail built from a Properties set of values.
 */
package com.belsanex.framework.mail;

import java.util.Properties;

public interface ITemplatedMailSender {
	public abstract void sendMail(Properties properties) throws Exception;
}

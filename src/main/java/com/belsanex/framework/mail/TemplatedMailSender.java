/*
 * Sends a mail whose subject and body are templates, filled from a Properties set by
 * PropertyReplacer and delivered through an injected IMailSender. Templates come either from
 * strings or from files. reloadTempalteFiles rereads a file only when its last-modified time
 * changes, and it checks those times at most once per checkFileUpdatePeriodInSecond seconds.
 * sendMail runs the reload and the substitution, then builds a fresh IMail with the configured
 * recipients, sender, charset and HTML flag and sends it; doAction forwards to sendMail.
 */
package com.belsanex.framework.mail;

import com.belsanex.AssertionFailedException;
import com.belsanex.framework.ITemplatedAction;
import com.belsanex.util.PropertyReplacer;
import com.belsanex.util.StringHelper;

import java.io.File;
import java.util.Properties;

public class TemplatedMailSender implements ITemplatedMailSender, ITemplatedAction {
	private IMailSender mailSender;
	private String TOs[];
	private String CCs[];
	private String BCCs[];
	private String contentTemplate;
	private String subjectTemplate;
	private String sender;
	private String contentCharset;
	// Template files are read as UTF-8 unless setTemplateEncoding names another charset.
	private String templateCharset = "UTF-8";
	private File contentTemplateFile;
	private File subjectTemplateFile;
	/**
	 * -1 means the file has not been read yet; the time gate applies only when both stamps are
	 * set, so with a single file configured the other stamp stays -1 and every call checks the
	 * file's timestamp.
	 */
	private long contentTemplateFileLastModified;
	private long subjectTemplateFileLastModified;
	private boolean isHTML;
	/**
	 * Defaults to 10 seconds; -1 makes noNeedToUpdate always return false, so files are checked on
	 * every send.
	 */
	private int checkFileUpdatePeriodInSecond;
	/**
	 * Zero means no check has happened yet, which forces the first check.
	 */
	private long lastCheckTime;

	public TemplatedMailSender() {
		contentTemplate = "";
		subjectTemplate = "";
		contentTemplateFileLastModified = -1L;
		subjectTemplateFileLastModified = -1L;
		isHTML = true;
		checkFileUpdatePeriodInSecond = 10;
	}

	public void setMailSender(IMailSender mailSender) {
		this.mailSender = mailSender;
	}

	public void setContentEncoding(String contentCharset) {
		this.contentCharset = contentCharset;
	}

	public void setCheckFileUpdatePeriodInSecond(int seconds) {
		this.checkFileUpdatePeriodInSecond = seconds;
	}

	public void setTemplateEncoding(String templateCharset) {
		this.templateCharset = templateCharset;
	}

	/**
	 * The file is stored before the check, so it stays configured even when the exception is
	 * thrown.
	 */
	public void setContentTemplateFile(File f) {
		contentTemplateFile = f;
		if (!f.isFile() || !f.exists()) {
			throw new AssertionFailedException((new StringBuilder()).append("content template file '").append(f.getAbsolutePath()).append("' not found").toString());
		} else {
			return;
		}
	}

	public void setSubjectTemplateFile(File f) {
		subjectTemplateFile = f;
		if (!f.isFile() || !f.exists()) {
			throw new AssertionFailedException((new StringBuilder()).append("subject template file '").append(f.getAbsolutePath()).append("' not found").toString());
		} else {
			return;
		}
	}

	/**
	 * Returns true while still inside the current period and otherwise starts a new one. With a
	 * period of 10 and the last check at 0 ms, a call at 9500 ms gives 9 and skips, while a call
	 * at 10200 ms gives 10, checks, and moves lastCheckTime to 10200.
	 */
	public boolean noNeedToUpdate() {
		if (checkFileUpdatePeriodInSecond == -1) {
			return false;
		}
		long currentTS = System.currentTimeMillis();
		if (lastCheckTime != 0L && (currentTS - lastCheckTime) / 1000L < checkFileUpdatePeriodInSecond) {
			return true;
		} else {
			lastCheckTime = currentTS;
			return false;
		}
	}

	public void reloadTempalteFiles() {
		// noNeedToUpdate runs first and may move lastCheckTime even when unset stamps force a
		// reload.
		if (noNeedToUpdate() && contentTemplateFileLastModified != -1L && subjectTemplateFileLastModified != -1L) {
			return;
		}
		// A template set directly has no file.
		long lastModified = contentTemplateFile == null ? contentTemplateFileLastModified : contentTemplateFile.lastModified();
		if (lastModified != contentTemplateFileLastModified) {
			contentTemplateFileLastModified = lastModified;
			// The file is decoded with templateCharset, so changing that charset has no effect
			// until the file's timestamp changes; a null read becomes an empty template.
			contentTemplate = StringHelper.readFileAsString(contentTemplateFile, templateCharset, 4096);
			if (contentTemplate == null) {
				contentTemplate = "";
			}
		}
		lastModified = subjectTemplateFile == null ? subjectTemplateFileLastModified : subjectTemplateFile.lastModified();
		if (lastModified != subjectTemplateFileLastModified) {
			subjectTemplateFileLastModified = lastModified;
			subjectTemplate = StringHelper.readFileAsString(subjectTemplateFile, templateCharset, 4096);
			if (subjectTemplate == null) {
				subjectTemplate = "";
			}
		}
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setIsHTML(boolean isHTML) {
		this.isHTML = isHTML;
	}

	public void setTO(String TOs[]) {
		this.TOs = TOs;
	}

	public void setCC(String CCs[]) {
		this.CCs = CCs;
	}

	public void setBCC(String BCCs[]) {
		this.BCCs = BCCs;
	}

	/**
	 * A template set here is replaced by the file's text whenever a configured content file is
	 * read, including the first read after the file is set.
	 */
	public void setContentTempalte(String template) {
		contentTemplate = template;
	}

	public void setSubjectTempalte(String template) {
		subjectTemplate = template;
	}

	public void sendMail(Properties props) throws Exception {
		// Without a mail sender, nothing is sent and no error is raised.
		if (mailSender == null) {
			return;
		}
		reloadTempalteFiles();
		String content;
		String subject;
		// With null properties, the templates are sent unchanged.
		if (props == null) {
			content = contentTemplate;
			subject = subjectTemplate;
		} else {
			content = PropertyReplacer.replaceProperties(contentTemplate, props);
			subject = PropertyReplacer.replaceProperties(subjectTemplate, props);
		}
		IMail mail = mailSender.createMail();
		// The charset is passed only when set, which leaves MailImpl's UTF-8 fallback in place
		// otherwise.
		if (contentCharset != null) {
			mail.setContentCharset(contentCharset);
		}
		mail.addTOs(TOs);
		mail.addCCs(CCs);
		mail.addBCCs(BCCs);
		mail.setSubject(subject);
		mail.setContentText(content, isHTML);
		// Without a sender set here, the default copied in by createMail stays.
		if (sender != null) {
			mail.setSender(sender);
		}
		mail.send();
	}

	public void doAction(Properties templateParameters) throws Exception {
		sendMail(templateParameters);
	}
}

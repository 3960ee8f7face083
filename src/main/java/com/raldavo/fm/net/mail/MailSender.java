/*
 * Builds one Spring JavaMailSenderImpl from an EmailSetup and keeps the sender address fixed for
 * every later send. One send overload mails a plain-text report with a file attached. The other
 * mails an HTML body with no attachment. Both copy the message into an SMTPMessage that asks the
 * server for a failure notice before sending.
 */
package com.raldavo.fm.net.mail;

import com.raldavo.fm.model.EmailSetup;
import com.sun.mail.smtp.SMTPMessage;

import java.io.File;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailSender {
	static Logger log = Logger.getLogger("MailSender");
	
	JavaMailSenderImpl sender;
	private String fromEmail;
	
	public MailSender(EmailSetup emailSetup) {	
		sender = new JavaMailSenderImpl();
		sender.setHost(emailSetup.getHost());
		sender.setPort(emailSetup.getPort());
		
		Properties properties = new Properties();
	
		// Credentials and the mail.smtp.auth property are set only when the setup asks for
		// authentication; otherwise the properties stay empty.
		if (emailSetup.isUseAuth()) {
			sender.setUsername(emailSetup.getUserName());
			sender.setPassword(emailSetup.getPassword());
			properties.put("mail.smtp.auth", "true");
		}

		sender.setJavaMailProperties(properties);
		fromEmail = emailSetup.getFromEmailAddress();
		
	}	

	public void send(String to, File reportFile, String reportName, String subject, String content) throws MessagingException {
		MimeMessage message = sender.createMimeMessage();
		// Passing true makes the message multipart, which the attachment added below needs.
		MimeMessageHelper helper = new MimeMessageHelper(message, true);
		
		helper.setTo(to.split(";"));
		helper.setFrom(fromEmail);
		
		String name = reportFile.getName();
		// Every "%rn" in the subject is replaced by the report name, e.g. "Report %rn" with
		// "Weekly" gives "Report Weekly".
		helper.setSubject(subject.replace("%rn", reportName));
		helper.setText(content, false);
		
		FileSystemResource res = new FileSystemResource(reportFile);
		helper.addAttachment(name, res);
		// Copying into an SMTPMessage lets the send ask for a delivery-status notice only when
		// delivery fails.
		SMTPMessage smtpMessage = new SMTPMessage(message);
		smtpMessage.setNotifyOptions(SMTPMessage.NOTIFY_FAILURE);
		sender.send(smtpMessage);
	}
	
	public void send(String to, String subject, String content) throws MessagingException {
		MimeMessage message = sender.createMimeMessage();
		MimeMessageHelper helper = new MimeMessageHelper(message);
		
		// Here the recipient string is used whole, not split on semicolons, and the body below is
		// sent as HTML.
		helper.setTo(to);
		helper.setFrom(fromEmail);
		
		helper.setSubject(subject);
		helper.setText(content, true);
	
		SMTPMessage smtpMessage = new SMTPMessage(message);
		smtpMessage.setNotifyOptions(SMTPMessage.NOTIFY_FAILURE);
		sender.send(smtpMessage);
	}
}

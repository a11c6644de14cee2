/*
 * Emails an exception report as HTML over SMTP with a TLS socket. sendMail builds a JavaMail
 * session from getMailSettings with an authenticator that returns the fixed account, and fills the
 * message body from formatExceptionAsHtml. That body holds the current time, the jar version from
 * getVersion and the full stack trace. Any MessagingException is logged and swallowed, so callers
 * never learn whether the report went out.
 */
package com.obrivex.mapper.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailSender {

    private static final Logger log = LogManager.getLogger(MailSender.class);

    private static final String FROM = "sender@app-mail.example";
    private static final String TO = "reports@report-inbox.example";
    /**
     * The SMTPS server; the system properties mapper.mail.host and mapper.mail.port point the
     * reports at another one.
     */
    private static final String HOST = System.getProperty("mapper.mail.host", "smtp.gmail.com");
    private static final String PORT = System.getProperty("mapper.mail.port", "465");

    private static final String USERNAME = "SMTP_USERNAME_PLACEHOLDER";
    private static final String PASSWORD = "SMTP_PASSWORD_PLACEHOLDER";

    /**
     * Session.getDefaultInstance hands back the JVM-wide default session, so the properties given
     * on the first call are the ones used by later calls too.
     */
    public static void sendMail(Throwable exception) {
        Session session = Session.getDefaultInstance(getMailSettings(), new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Asked for by the transport because mail.smtp.auth is true; the same account is
                // used for every report.
                return new PasswordAuthentication(USERNAME, PASSWORD);
            }
        });

        MimeMessage message = new MimeMessage(session);
        try {
            message.setFrom(new InternetAddress(FROM));
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(TO));
            message.setSubject("Exception logs");
            message.setContent(formatExceptionAsHtml(exception), "text/html");
            // Transport.send opens the connection, sends and closes it on each call, so every
            // exception costs a full SMTP round trip on the calling thread.
            Transport.send(message);
        } catch (MessagingException e) {
            log.error("Failed to send email", e);
        }
    }

    private static Properties getMailSettings() {
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", HOST);
        // The connection goes through an SSL socket on this port, so the server must expect TLS
        // from the first byte, as SMTPS on 465 does, rather than upgrading a plain connection.
        properties.setProperty("mail.smtp.socketFactory.port", PORT);
        properties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        properties.setProperty("mail.smtp.auth", "true");
        return properties;
    }

    private static String formatExceptionAsHtml(Throwable exception) {
        DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE_TIME;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace also writes every chained cause and suppressed exception, so the report
        // holds the whole chain and not just the top frame.
        exception.printStackTrace(pw);
        String stackTrace = sw.toString();

        StringBuilder sb = new StringBuilder();
        sb.append("<h4>Exception stack trace</h4>");
        sb.append("<p>Date: ").append(LocalDateTime.now().format(formatter)).append("</p>");
        sb.append("<p>Version: ").append(getVersion()).append("</p>");
        // The pre element keeps the stack trace's line breaks and indentation, which HTML would
        // otherwise collapse.
        sb.append("<p>").append("<pre>").append(stackTrace).append("</pre>").append("</p>");

        return sb.toString();
    }

    private static String getVersion() {
        // Read from the Implementation-Version entry of the jar manifest; when running from loose
        // class files there is no such entry and the method reports SNAPSHOT.
        String version = MailSender.class.getPackage().getImplementationVersion();
        return version == null ? "SNAPSHOT" : version;
    }

}

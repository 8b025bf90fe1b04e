/*
 * Builds and sends a plain-text SMTP message with JavaMail and acts as its own Authenticator, so
 * the session gets the stored username and password. Callers set host and port, call configure to
 * register MIME handlers and build the session properties, then set the message fields and call
 * send. configure reads host and port once, so later changes are not seen until it runs again.
 */
package com.prilelor.services.mail;

import android.util.Log;

import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SmtpMailer extends Authenticator {

    private String host;
    private String port;
    private String username;
    private String password;
    private String fromAddress;
    private String toAddress;
    private String subject;
    private String body;
    /**
     * Built by configure and passed to Session.getInstance in send, so send needs configure to
     * have run first.
     */
    private Properties properties;
    private String[] ccAddresses;
    private Multipart content;

    public SmtpMailer setHost(String host) {
        this.host = host;
        return this;
    }

    public void configure()
    {
        content = new MimeMultipart();
        // Registers content handlers on the process-wide default CommandMap, which affects every
        // JavaMail use in the app, not only this mailer.
        MailcapCommandMap map = (MailcapCommandMap) CommandMap
                .getDefaultCommandMap();
        map.addMailcap("text/html;; x-java-content-handler="
                + "com.sun.mail.handlers.text_html");
        map.addMailcap("text/xml;; x-java-content-handler="
                + "com.sun.mail.handlers.text_xml");
        map.addMailcap("text/plain;; x-java-content-handler="
                + "com.sun.mail.handlers.text_plain");
        map.addMailcap("multipart/*;; x-java-content-handler="
                + "com.sun.mail.handlers.multipart_mixed");
        map.addMailcap("message/rfc822;; x-java-content-handler="
                + "com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(map);
        // Properties is a Hashtable, which rejects null values, so host and port must be set
        // before configure or put throws NullPointerException.
        properties = new Properties();
        properties.put("mail.smtp.host", host);
        // Turns on SMTP authentication, which makes JavaMail call getPasswordAuthentication below.
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.port", port);
        properties.put("mail.transport.protocol", "smtp");
    }

    public SmtpMailer setPort(String port) {
        this.port = port;
        return this;
    }

    public boolean send() throws MessagingException {
        // An empty required field makes send return false without contacting the server; a null
        // field throws NullPointerException from equals instead.
        if (username.equals("") || password.equals("") || toAddress.equals("")
                || fromAddress.equals("")) {
            return false;
        }
        // Passing this as the Authenticator is what supplies the credentials to the session.
        Session session = Session.getInstance(properties, this);
        Log.d("SendUtil", host+"..."+port+".."+username+"...");
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(fromAddress));
        InternetAddress sendTo = new InternetAddress(toAddress);
        message.setRecipient(Message.RecipientType.TO, sendTo);
        if (ccAddresses != null) {
            InternetAddress[] cc = new InternetAddress[ccAddresses.length];
            for (int i = 0; i < ccAddresses.length; i++) {
                InternetAddress email = new InternetAddress(ccAddresses[i]);
                cc[i] = email;
            }
            message.setRecipients(Message.RecipientType.CC, cc);
        }
        message.setSubject(subject);
        message.setSentDate(new Date());

        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(body);
        // A fresh multipart is built on each call, so the message carries only the current body,
        // and the multipart from configure is replaced.
        content = new MimeMultipart();
        content.addBodyPart(messageBodyPart);
        message.setContent(content);

        // Blocks until the server accepts the message or throws MessagingException, which reaches
        // the caller.
        Transport.send(message);
        return true;
    }

    public SmtpMailer setUsername(String username) {
        this.username = username;
        return this;
    }

    public SmtpMailer setPassword(String password) {
        this.password = password;
        return this;
    }

    public SmtpMailer setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
        return this;
    }

    public SmtpMailer setToAddress(String toAddress) {
        this.toAddress = toAddress;
        return this;
    }

    public SmtpMailer setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }

    public SmtpMailer setBody(String body) {
        this.body = body;
        return this;
    }
}

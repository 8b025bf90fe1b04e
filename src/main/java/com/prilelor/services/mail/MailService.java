/*
 * Sends mail on a background thread through one shared SmtpMailer. configure must run first: it
 * builds a mailer from the account settings in the code and the current smtpHost and smtpPort.
 * sendMail then starts a new thread for each message.
 */
package com.prilelor.services.mail;

public final class MailService {

    private static final MailService INSTANCE = new MailService();
    /**
     * Has no settings until configure replaces it; a send through it throws inside the worker
     * thread, where the exception is only printed.
     */
    private static SmtpMailer mailer = new SmtpMailer();
    /**
     * Read only inside configure, so a change takes effect at the next configure call.
     */
    public static String smtpHost = "smtp.mail.example";
    public static String smtpPort = "25";

    private MailService() { }

    public static MailService configure()
    {
        // 输入用户名和密码
        mailer = new SmtpMailer()
                .setUsername("sender@mail.example")
                .setPassword("YOUR_SMTP_PASSWORD")
                .setFromAddress("sender@mail.example")
                .setToAddress("feedback@inbox.example")
                .setHost(smtpHost)
                .setPort(smtpPort);
        mailer.configure();

        return INSTANCE;
    }

    public void sendMail(final String subject, final String body, final String email)
    {
        // 进行发送邮件的网络操作
        final SmtpMailer m = mailer;
        // The mailer is captured first, so this send uses the instance current at call time even
        // if configure later replaces it. Locking on it keeps two sends from mixing subject, body
        // and recipient. Failures and a false result from send are never reported back.
        new Thread(new Runnable(){
            @Override
            public void run() {
                synchronized (m) {
                    try {
                        m.setSubject(subject);
                        m.setBody(body);
                        m.setToAddress(email);
                        // 发送邮件
                        m.send();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

}

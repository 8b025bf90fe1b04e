/*
 * Sends mail through AppInitializer.mailService to the SMTP port of Host, which StandInTestBase
 * writes into the settings before the services start. It then polls Host.mails until the mail
 * shows up. One test checks that an earlier body does not leak into the next mail; the other
 * checks that two sends in a row keep their own subject and body.
 */
package com.prilelor.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbenor.buddy2.Host;
import com.prilelor.AppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailServiceTest extends StandInTestBase {

    /**
     * Overrides the base port so the SmtpPort setting points at Host. If the port can't be read,
     * setup stops with an IllegalStateException.
     */
    @Override
    protected int smtpPort() {
        try {
            return Host.smtpPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void eachMailCarriesOnlyItsOwnBody() throws Exception {
        AppInitializer.mailService.sendMail("Mail test", "The screen stays dark.", "feedback@mail.example");
        // Arrived mails are found by a "subject: " prefix, so every mail in a test needs a
        // distinct subject.
        String first = arrived("Mail test: ");
        assertTrue(first.contains("The screen stays dark."));
        AppInitializer.mailService.sendMail("Second mail", "The fan keeps running.", "feedback@mail.example");
        String second = arrived("Second mail: ");
        assertTrue(second.contains("The fan keeps running."));
        // The second mail must not carry any of the first mail's body.
        assertFalse(second.contains("The screen stays dark."));
    }

    @Test
    public void mailsSentBackToBackKeepTheirOwnSubjectAndBody() throws Exception {
        AppInitializer.mailService.sendMail("First", "Body one.", "feedback@mail.example");
        AppInitializer.mailService.sendMail("Second", "Body two.", "feedback@mail.example");
        assertTrue(arrived("First: ").contains("Body one."));
        assertTrue(arrived("Second: ").contains("Body two."));
    }

    /**
     * Polls up to 100 times with 100 ms pauses, about 10 seconds, and returns the first mail that
     * starts with subject. If none arrives it fails with the subject in the message.
     */
    private static String arrived(String subject) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (String mail : Host.mails()) if (mail.startsWith(subject)) return mail;
            Thread.sleep(100);
        }
        throw new AssertionError("no mail " + subject);
    }
}

package com.prilelor.services;

import static org.junit.Assert.assertTrue;

import com.jalbenor.buddy2.Host;
import com.prilelor.AppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailServiceTest extends StandInTestBase {

    @Override
    protected int smtpPort() {
        try {
            return Host.smtpPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void mailArrives() throws Exception {
        AppInitializer.reportService.sendMail("Mail test", "The screen stays dark.", "feedback@mail.example");
        boolean arrived = false;
        for (int i = 0; i < 100 && !arrived; i++) {
            Thread.sleep(100);
            for (String mail : Host.mails()) arrived |= mail.startsWith("Mail test: ") && mail.contains("The screen stays dark.");
        }
        assertTrue(arrived);
    }
}

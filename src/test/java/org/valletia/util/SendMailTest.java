/*
 * Checks that SendMail delivers through the SMTP host and port given as command-line settings,
 * using a GreenMail server on a free port. The test puts those settings into RTConfig, switches
 * SendMail between its "current" and "thread" models, and reads delivered messages back from
 * GreenMail. Both settings are static, so restore puts back the "thread" model and empty options
 * after all tests run.
 */
package org.valletia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
*** Mail goes through the SMTP server the settings name (GreenMail on a free port)
**/

public class SendMailTest
{

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @AfterAll
    public static void restore()
    {
        SendMail.SetThreadModel("thread");
        RTConfig.setCommandLineArgs(new String[0]);
    }

    @Test
    public void sendsThroughConfiguredServerAndThrowsWhenItIsDown()
        throws Exception
    {
        // The port is known only once the extension has started the server, so the settings are
        // built from it here.
        int port = greenMail.getSmtp().getPort();
        RTConfig.setCommandLineArgs(new String[] {
            "-smtp.host=127.0.0.1", "-smtp.port=" + port, "-smtp.user.emailAddress=rules@test.local" });

        // "current": sent on the caller's thread, From defaults to smtp.user.emailAddress
        SendMail.SetThreadModel("current");
        assertTrue(SendMail.send(null, "a@test.local, b@test.local", null, null, "Speeding", "Speed 120\nAt 37/-122", null, null));
        MimeMessage m[] = greenMail.getReceivedMessages();
        // The comma-separated To list gives one received copy per address, hence 2.
        assertEquals(2, m.length);
        assertEquals("Speeding", m[0].getSubject());
        assertEquals("rules@test.local", m[0].getFrom()[0].toString());
        assertTrue(GreenMailUtil.getBody(m[0]).contains("At 37/-122"));

        // default model: sent on a background thread
        SendMail.SetThreadModel("thread");
        assertTrue(SendMail.send("ops@test.local", "c@test.local", null, null, "Later", "body", null, null));
        // The count of 3 includes the two earlier messages; waiting is needed because the "thread"
        // model may return before delivery.
        assertTrue(greenMail.waitForIncomingEmail(10000L, 3));

        // no server listening: the failure is thrown, not hidden
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a free port with nothing listening
        // on it.
        try (ServerSocket ss = new ServerSocket(0)) { closedPort = ss.getLocalPort(); }
        RTConfig.setCommandLineArgs(new String[] { "-smtp.host=127.0.0.1", "-smtp.port=" + closedPort });
        // The "current" model makes the send fail on this thread, where assertThrows can catch it.
        SendMail.SetThreadModel("current");
        assertThrows(IllegalStateException.class,
            () -> SendMail.send("ops@test.local", "d@test.local", null, null, "Lost", "body", null, null));
    }

}

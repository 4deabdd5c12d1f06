/*
 * Drives the EventSelector console as a separate program through stdin, checking that /rule sets
 * or clears a RuleTrigger from the rule's selector and that /exerule runs the rule's actions with
 * the canned actions given on its line. The child JVM gets the SMTP server and a local command
 * socket through its arguments. Mail is checked with a wait because it may still be on its way
 * after the program's output is read.
 */
package org.valletia.rule;

import static org.junit.jupiter.api.Assertions.*;
import static org.valletia.rule.RuleTestSupport.*;

import java.net.ServerSocket;
import java.util.List;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import org.valletia.rule.event.EventSelector;

/**
*** The EventSelector console's /rule and /exerule on a stored rule (two evaluations, ~12 s each);
*** 'exit' right after /exerule: the mail still queued in the background must be sent before the program ends
**/
public class RuleConsoleTest
{

    /**
     * Default per-method lifecycle: a fresh server for the single test.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @AfterAll
    public static void cleanup()
        throws Exception
    {
        deleteAccount("t_con");
    }

    @Test
    public void ruleSetsOrClearsTriggerAndExeruleRunsActions()
        throws Exception
    {
        makeAccount("t_con", "acct@t.test", false, "d1", "");
        sql("UPDATE Device SET deviceCode='dcs1' WHERE accountID='t_con'");
        makeRule("t_con", "speed", false, "speed > 40", 0x107, 0L, true);
        // Try-with-resources closes the socket at the end, which stops the recorder thread.
        try (ServerSocket dcs = new ServerSocket(0)) {
            List<String> cmds = recordCommands(dcs);
            // Starting at 10 km/h, the selector speed > 40 is false until /set raises the speed to
            // 45; the output is expected to show the trigger cleared and then updated.
            String out = run("/rule speed\n/set speedKPH=45\n/exerule speed setCorridor:hwy1;sendCommand:locate\nexit\n",
                EventSelector.class, "-account=t_con", "-device=d1", "-kph=10",
                "-smtp.host=127.0.0.1", "-smtp.port=" + greenMail.getSmtp().getPort(),
                "-DCServerFactory.host=127.0.0.1", "-DCServerFactory.port=" + dcs.getLocalPort());
            assertTrue(out.contains("Clearing RuleTrigger for Device/Rule ..."), out);
            assertTrue(out.contains("Updating RuleTrigger for Device/Rule ..."), out);
            assertTrue(out.contains("Executing Rule Actions: actionMask=[0x000107] EMail(Account,Device,Rule) [CRA setCorridor:hwy1;sendCommand:locate]"), out);
            assertEquals("[1]", query("SELECT isActive FROM RuleTrigger WHERE accountID='t_con' AND deviceID='d1' AND ruleID='speed'").toString());
            // the actions: mail to account and rule, device field saved, command sent to the DCS
            assertTrue(greenMail.waitForIncomingEmail(10000L, 2), out);
            assertEquals("[acct@t.test|RULE(speed), rule@t.test|RULE(speed)]", received(greenMail).toString());
            assertEquals("[hwy1]", query("SELECT activeCorridor FROM Device WHERE accountID='t_con'").toString());
            assertEquals(1, cmds.size());
            assertTrue(cmds.get(0).contains("cmdName=locate"), cmds.get(0));
        }
    }

}

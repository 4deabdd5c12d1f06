/*
 * Runs stored rules through EventRuleFactory in three ways: as a separate program for one event,
 * through Device.insertEventData once the rules engine is installed, and in cron mode over an
 * account. init stores one speed rule for t_erf, with a 3600 s minimum notify age and a RuleList
 * row for it. Each event test deletes the account's RuleTrigger rows first, so a trigger left by
 * the other test cannot hold back its mail. Mail is collected by an in-process SMTP server shared
 * by all tests.
 */
package org.valletia.rule;

import static org.junit.jupiter.api.Assertions.*;
import static org.valletia.rule.RuleTestSupport.*;

import java.util.Arrays;
import java.util.Vector;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import org.valletia.db.DBConfig;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.rule.tables.Rule;
import org.valletia.util.DateTime;
import org.valletia.util.GeoPoint;
import org.valletia.util.SendMail;

/**
*** The rules run on events (program and host) and in cron mode.
*** Each selector evaluation waits ~12 s (licence check), so the evaluations are few.
**/
public class EventRuleFactoryTest
{

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

    /**
     * The port is chosen dynamically, so it is read from the running server each time.
     */
    private static String smtpPort()
    {
        return "-smtp.port=" + greenMail.getSmtp().getPort();
    }

    @BeforeAll
    public static void init()
        throws Exception
    {
        DBConfig.cmdLineInit(new String[] { "-smtp.host=127.0.0.1", smtpPort() }, false);
        SendMail.SetThreadModel("current");
        makeAccount("t_erf", "acct@t.test", false, "d1", "dev@t.test");
        makeRule("t_erf", "speed", false, "speed > 40", 0x107, 3600L, true);
        // Lists rule 'speed' for the account with deviceID '*', groupID '-' and status code 0.
        sql("INSERT INTO RuleList (accountID, deviceID, groupID, statusCode, ruleID) VALUES ('t_erf','*','-',0,'speed')");
    }

    @AfterAll
    public static void cleanup()
        throws Exception
    {
        deleteAccount("t_erf");
        deleteAccount("t_cron");
        // The sysadmin copy of t_dup is not among the deleted accounts' rows, so it is removed by
        // ID.
        sql("DELETE FROM Rule WHERE accountID='sysadmin' AND ruleID='t_dup'");
        SendMail.SetThreadModel("thread");
    }

    @Test
    public void programRunsMatchingRuleAndMails()
        throws Exception
    {
        greenMail.purgeEmailFromAllMailboxes();
        sql("DELETE FROM RuleTrigger WHERE accountID='t_erf'");
        // 61472 is 0xF020, the code the output names "Location".
        String out = run(null, EventRuleFactory.class,
            "-account=t_erf", "-device=d1", "-code=61472", "-email=true", "-smtp.host=127.0.0.1", smtpPort());
        assertTrue(out.contains("Code    : 0xF020 - Location"), out);
        assertTrue(out.contains("ExecuteRules: 0x00000107"), out);
        // one mail, to the account, device and rule addresses
        assertEquals(3, greenMail.getReceivedMessages().length, out);
        // The sorted recipient|subject pairs cover the account, device and rule addresses, each
        // with the rule's subject.
        assertEquals("[acct@t.test|RULE(speed), dev@t.test|RULE(speed), rule@t.test|RULE(speed)]", received(greenMail).toString());
    }

    @Test
    public void insertedEventRunsRulesAndMinimumNotifyAgeHoldsBackRepeat()
        throws Exception
    {
        greenMail.purgeEmailFromAllMailboxes();
        sql("DELETE FROM RuleTrigger WHERE accountID='t_erf'");
        Rule.getFactory(); // installs the rules engine on Device
        Device dev = Device.getDevice(Account.getAccount("t_erf"), "d1");
        long now = DateTime.getCurrentTimeSec();
        for (int i = 0; i < 2; i++) {
            // Two events one second apart, a minute in the past.
            EventData ev = new EventData.Key("t_erf", "d1", now - 60 + i, 0xF020).getDBRecord();
            ev.setGeoPoint(new GeoPoint(37.0, -122.0));
            ev.setSpeedKPH(45.0);
            assertTrue(dev.insertEventData(ev));
        }
        assertEquals(2, query("SELECT timestamp FROM EventData WHERE accountID='t_erf'").size());
        // the first event mails the three addresses; the second is within minNotifyAge (3600 s)
        assertEquals(3, greenMail.getReceivedMessages().length);
        assertEquals(Arrays.asList("1"), query("SELECT isActive FROM RuleTrigger WHERE accountID='t_erf' AND deviceID='d1' AND ruleID='speed'"));
    }

    @Test
    public void cronRunsEachActiveCronRuleOnceAndMinimumNotifyAgeHoldsBackRepeat()
        throws Exception
    {
        makeAccount("t_cron", "cron@t.test", false, "d1", "");
        makeRule("t_cron", "t_daily" , true , "1 == 1", 0x605, 3600L, true);  // queue + listener, account and rule recipients
        makeRule("t_cron", "t_dup"   , true , "1 == 1", 0x400, 0L   , true);  // listener
        makeRule("t_cron", "t_server", false, "1 == 1", 0x400, 0L   , true);  // non-cron: skipped
        makeRule("t_cron", "t_off"   , true , "1 == 1", 0x400, 0L   , false); // inactive: skipped
        makeRule("sysadmin", "t_dup" , true , "1 == 1", 0x400, 0L   , true);  // same ID in SysAdmin: not run again
        // Only t_daily gets the tag 'hold', which the tagged pass below uses.
        sql("UPDATE Rule SET ruleTag='hold' WHERE accountID='t_cron' AND ruleID='t_daily'");
        final Vector<String> fired = new Vector<String>();
        // No removal follows the registration, so the listener records only notifications for
        // account t_cron.
        EventRuleAction.addRuleListener(new RuleListener() {
            public void handleRuleNotification(Account a, Device d, EventData ev, boolean isCron, String sel, Rule r) {
                if (a.getAccountID().equals("t_cron")) { fired.add(r.getRuleID() + "|" + isCron + "|" + sel); }
            }
        });

        // The true flag selects cron mode; the one-argument constructor used at the end runs no
        // cron rules.
        EventRuleFactory erf = new EventRuleFactory(new EventRuleAction(), true);
        Account acct = Account.getAccount("t_cron");
        // t_off is left out as inactive, while t_server is listed even though it is not a cron
        // rule.
        assertEquals("[t_daily, t_dup, t_server]", Arrays.toString(erf.getRuleIDs(acct))); // active rules only
        // Matches the masks of the two rules that ran combined: 0x605 from t_daily with 0x400 from
        // t_dup gives 0x605.
        assertEquals(0x605, erf.executeRules(acct));
        assertEquals("[t_daily|true|1 == 1, t_dup|true|1 == 1]", fired.toString());
        // A cron rule runs without a device, and its queue row holds '?' as the deviceID; the
        // recipients are the account and rule addresses.
        assertEquals("[cron@t.test,rule@t.test]", query("SELECT recipients FROM NotifyQueue WHERE accountID='t_cron' AND deviceID='?' AND ruleID='t_daily'").toString());

        // a second pass within minNotifyAge does nothing; a server-mode factory runs no cron rules
        assertEquals(-1, erf.executeRules(acct, "hold"));
        assertEquals(2, fired.size());
        assertEquals(-1, new EventRuleFactory(new EventRuleAction()).executeRules(acct));
    }

}

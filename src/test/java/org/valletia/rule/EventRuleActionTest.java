/*
 * Exercises EventRuleAction's notification path, both directly and as a separate program, and
 * checks what the action-mask bits and canned actions do. An in-process SMTP server collects the
 * outgoing mail, and a recorder thread on a local socket collects the commands that sendCommand
 * sends. init points the configuration at both before any test runs. Each test builds its own
 * account, so rows written by one test do not reach another test's queries.
 */
package org.valletia.rule;

import static org.junit.jupiter.api.Assertions.*;
import static org.valletia.rule.RuleTestSupport.*;

import java.net.ServerSocket;
import java.util.List;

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
*** Notifications by mask bit (mail, SMS, save-last) and the canned actions; no selector evaluation
**/
public class EventRuleActionTest
{

    /**
     * With the per-method lifecycle off, one server and its received mail span all tests of the
     * class, so each test purges the mailboxes before it counts messages.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

    /* the device command server the canned action 'sendCommand' reaches: records each command line */
    private static ServerSocket dcs = null;
    private static List<String> dcsCommands = null;

    /**
     * The socket is opened first because its OS-chosen port goes into the configuration. The tests
     * check mail right after each call without waiting, which relies on the 'current' thread
     * model; cleanup sets 'thread' back.
     */
    @BeforeAll
    public static void init()
        throws Exception
    {
        dcs = new ServerSocket(0);
        dcsCommands = recordCommands(dcs);
        DBConfig.cmdLineInit(new String[] { "-smtp.host=127.0.0.1", "-smtp.port=" + greenMail.getSmtp().getPort(),
            "-DCServerFactory.host=127.0.0.1", "-DCServerFactory.port=" + dcs.getLocalPort() }, false);
        SendMail.SetThreadModel("current");
        EventRuleAction.DebugSetSendNotification(true);
    }

    @AfterAll
    public static void cleanup()
        throws Exception
    {
        // Closing the socket ends the recorder thread's accept loop.
        dcs.close();
        deleteAccount("t_era");
        deleteAccount("t_mask");
        deleteAccount("t_cra");
        SendMail.SetThreadModel("thread");
    }

    /**
     * Builds an unsaved event at the current second with the device attached, a fixed point and 45
     * km/h; the latitude 37.5 is what the park action stores later.
     */
    private static EventData event(String acctID, Device dev, int code)
        throws Exception
    {
        EventData ev = new EventData.Key(acctID, dev.getDeviceID(), DateTime.getCurrentTimeSec(), code).getDBRecord();
        ev.setDevice(dev);
        ev.setGeoPoint(new GeoPoint(37.5, -122.25));
        ev.setSpeedKPH(45.0);
        return ev;
    }

    @Test
    public void programMailsAccountAndDeviceAndSendsSmsThroughGateway()
        throws Exception
    {
        // The account's notify list mixes a mail address with an 'SMS:' entry, and smsEnabled is
        // true, so the SMS entry is kept.
        makeAccount("t_era", "acct@t.test,SMS:+1 555 0100", true, "d1", "dev@t.test");
        greenMail.purgeEmailFromAllMailboxes();
        // The child JVM does not share this JVM's configuration, so the SMTP host and port are
        // passed again on its command line.
        String out = run(null, EventRuleAction.class, "-account=t_era", "-device=d1", "-send=true",
            "-smtp.host=127.0.0.1", "-smtp.port=" + greenMail.getSmtp().getPort());
        assertTrue(out.contains("Email Recipients: "), out);
        assertTrue(out.contains("EMail/SMS sent successfully"), out);
        // the mail to account and device; the SMS text (<= 160 chars) mailed to the gateway address
        String r = received(greenMail).toString();
        // The sorted set puts the gateway address first because '+' sorts before letters; the
        // spaces of "+1 555 0100" are gone, which leaves "+15550100".
        assertTrue(r.startsWith("[+15550100@sms.example.com|"), r);
        assertTrue(r.contains("acct@t.test|Vehicle Dev d1:") && r.contains("dev@t.test|Vehicle Dev d1:"), r);
        // Three deliveries, to the account, the device and the SMS gateway, each counted as a
        // separate received message.
        assertEquals(3, greenMail.getReceivedMessages().length, r);
        assertTrue(greenMail.getReceivedMessagesForDomain("sms.example.com")[0].getContent().toString().trim().length() <= 160);
    }

    @Test
    public void maskBitsChooseRecipientsAndActions()
        throws Exception
    {
        makeAccount("t_mask", "acct@t.test,SMS:5550101", false, "d1", "dev@t.test");
        Account acct = Account.getAccount("t_mask");
        Device  dev  = Device.getDevice(acct, "d1");
        greenMail.purgeEmailFromAllMailboxes();

        // account recipients only; the SMS recipient is dropped (account not SMS-enabled)
        assertTrue(EventRuleAction._sendNotification(true, acct, dev, event("t_mask", dev, 0xF020), false, 0x101, 1, "sel", null));
        // With mask 0x101 only the account address gets mail; the device address does not.
        assertEquals("[acct@t.test|Vehicle Dev d1:]", received(greenMail).toString());

        // recipients without the EMail bit: nothing is sent
        assertTrue(EventRuleAction._sendNotification(true, acct, dev, event("t_mask", dev, 0xF020), false, 0x007, 1, "sel", null));
        // 0x007 lacks the 0x100 bit that 0x101 carries, so the count stays at the single message
        // from the call above.
        assertEquals(1, greenMail.getReceivedMessages().length);

        // SaveLast: the device keeps the time and code of the notification
        EventData ev = event("t_mask", dev, 0xF111);
        assertTrue(EventRuleAction._sendNotification(true, acct, dev, ev, false, 0x10000, 1, "sel", null));
        // 0xF111 is 61713 in decimal, the value lastNotifyCode holds.
        assertEquals("[" + ev.getTimestamp() + "|61713]", query("SELECT CONCAT(lastNotifyTime,'|',lastNotifyCode) FROM Device WHERE accountID='t_mask'").toString());
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    public void cannedActionsChangeDeviceAndEventRows()
        throws Exception
    {
        makeAccount("t_cra", "", false, "d1", "dev@t.test");
        // deviceCode shows up in the command line sent to the server; the odometer of 500 and the
        // ping count of 5 are what resetMaint:0 and resetCommands:device are checked against
        // below.
        sql("UPDATE Device SET deviceCode='dcs1', lastOdometerKM=500, totalPingCount=5 WHERE accountID='t_cra'");
        Account acct = Account.getAccount("t_cra");
        Device  dev  = Device.getDevice(acct, "d1");
        // The rule is built in memory and never stored; 0x400 is its only mask bit.
        Rule rule = new Rule.Key("t_cra", "t_cans").getDBRecord();
        rule.setAccount(acct);
        rule.setActionMask(0x400);
        rule.setCannedActions("save;setCorridor:hwy1;park:100;sendCommand:locate:now;addEvent:3;" +
            "setvar:Device.notifyDescription=late;resetCommands:device;resetMaint:0;resetReminder");
        EventData ev = event("t_cra", dev, 0xF020);
        assertTrue(EventRuleAction._debugSendNotification(ev, rule));
        dev.updateOtherChangedEventFields();
        // Expected: the event time and rule ID as last notify, corridor hwy1, parked at the event
        // latitude 37.5 with radius 100, description 'late', ping count reset from 5 to 0, the
        // maintenance base set to the odometer 500, and a reminder time above 0.
        assertEquals("[" + ev.getTimestamp() + "|t_cans|hwy1|37.5|100|late|0|500|1]", query(
            "SELECT CONCAT_WS('|',lastNotifyTime,lastNotifyRule,activeCorridor,parkedLatitude,parkedRadius,notifyDescription," +
            "totalPingCount,maintOdometerKM0,reminderTime>0) FROM Device WHERE accountID='t_cra'").toString());
        // The only row in EventData is the one added by addEvent:3, stored as 0xFF03 = 65283; the
        // triggering event itself is never inserted.
        assertEquals("[65283]", query("SELECT statusCode FROM EventData WHERE accountID='t_cra'").toString()); // 0xFF03
        assertEquals(1, dcsCommands.size());
        // The line carries the device, its deviceCode, and the name 'locate' with the argument
        // 'now', both split out of sendCommand:locate:now.
        assertTrue(dcsCommands.get(0).contains("device=d1 deviceCode=dcs1 cmdType=config cmdName=locate cmdArgs=now"), dcsCommands.get(0));

        rule.setCannedActions("clearCorridor;clearEMail;unpark");
        assertTrue(EventRuleAction._debugSendNotification(event("t_cra", dev, 0xF020), rule));
        dev.updateOtherChangedEventFields();
        // CONCAT_WS skips only NULLs and keeps empty strings, so '||0' means an empty corridor, an
        // empty email and a radius of 0.
        assertEquals("[||0]", query("SELECT CONCAT_WS('|',activeCorridor,notifyEmail,parkedRadius) FROM Device WHERE accountID='t_cra'").toString());

        // addEvent compares the code it adds (0xFF03), not its argument, with the event's code
        rule.setCannedActions("addEvent:3");
        int codes[] = new int[] { 3, 0xFF03 }; // at +1 and +2 seconds
        for (int i = 0; i < codes.length; i++) {
            EventData e = new EventData.Key("t_cra", "d1", ev.getTimestamp() + 1 + i, codes[i]).getDBRecord();
            e.setDevice(dev);
            assertTrue(EventRuleAction._debugSendNotification(e, rule));
        }
        // The code-3 event at +1 gets an added 0xFF03 row at its own time, and the 0xFF03 event at
        // +2 adds none, so the only later row is at offset 1.
        assertEquals("[1]", query("SELECT timestamp-" + ev.getTimestamp() + " FROM EventData WHERE accountID='t_cra' AND timestamp>" + ev.getTimestamp()).toString());

        // setvar takes the "account." prefix in any case, also on an account rule (no device)
        rule.setCannedActions("setvar:account.displayName=late");
        // With no device and no event, the action runs as an account-level cron call, and the rule
        // carries the setvar.
        assertTrue(EventRuleAction._sendNotification(true, acct, null, null, true, 0x400, 1, "sel", rule));
        assertEquals("[late]", query("SELECT displayName FROM Account WHERE accountID='t_cra'").toString());
    }

}

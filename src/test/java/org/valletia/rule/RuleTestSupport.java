package org.valletia.rule;

import java.io.*;
import java.nio.charset.StandardCharsets;

import org.valletia.db.tables.TablesTestSupport;

/**
*** Rules, received mail and device commands of the rule tests (the rest: TablesTestSupport)
**/
public class RuleTestSupport
    extends TablesTestSupport
{

    /** Makes a rule (notifyEmail, subject and text "RULE(id)", canned actions blank) */
    public static void makeRule(String acctID, String ruleID, boolean cron, String selector, int mask, long minNotifyAge, boolean active)
        throws Exception
    {
        sql("DELETE FROM Rule WHERE accountID='" + acctID + "' AND ruleID='" + ruleID + "'",
            "INSERT INTO Rule (accountID, ruleID, isCronRule, selector, actionMask, minNotifyAge, notifyEmail, emailSubject, emailText, isActive) VALUES ('" +
            acctID + "','" + ruleID + "'," + (cron? 1 : 0) + ",'" + selector + "'," + mask + "," + minNotifyAge + ",'rule@t.test','RULE(" + ruleID + ")','speed ${speed}'," + (active? 1 : 0) + ")");
    }

    /** Every "recipient|subject" of the received mails */
    public static java.util.Set<String> received(com.icegreen.greenmail.junit5.GreenMailExtension gm)
        throws Exception
    {
        java.util.Set<String> r = new java.util.TreeSet<String>();
        for (jakarta.mail.internet.MimeMessage mm : gm.getReceivedMessages()) {
            for (jakarta.mail.Address a : mm.getAllRecipients()) { r.add(a.toString() + "|" + mm.getSubject()); }
        }
        return r;
    }

    /** Answers each command line sent to the socket (a device command server) with "result=ok"; returns the lines received */
    public static java.util.List<String> recordCommands(final java.net.ServerSocket dcs)
    {
        final java.util.List<String> cmds = new java.util.Vector<String>();
        Thread t = new Thread(() -> {
            while (!dcs.isClosed()) {
                try (java.net.Socket s = dcs.accept()) {
                    cmds.add(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
                    s.getOutputStream().write("result=ok\n".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return cmds;
    }

}

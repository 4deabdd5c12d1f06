/*
 * Checks what NotifyQueue's program does for one event: with debug sending on, a notification for
 * device d1 and status 0xF020 lands as a NotifyQueue row. It is read back as a NotificationMessage
 * with subject, body, recipients and ID, then deleted by message ID. The account is removed after
 * all tests.
 */
package org.valletia.rule.tables;

import static org.junit.jupiter.api.Assertions.*;
import static org.valletia.rule.RuleTestSupport.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import org.valletia.db.DBConfig;
import org.valletia.rule.EventRuleAction;
import org.valletia.rule.NotificationMessage;

/**
*** The NotifyQueue program's test notification, read back and deleted by message ID
**/
public class NotifyQueueTest
{

    @AfterAll
    public static void cleanup()
        throws Exception
    {
        deleteAccount("t_nq");
    }

    @Test
    public void queuedNotificationIsReadAndDeleted()
        throws Exception
    {
        DBConfig.cmdLineInit(new String[0], false);
        // The account contacts include an SMS entry next to the e-mail address, and the device has
        // its own e-mail address.
        makeAccount("t_nq", "acct@t.test,SMS:5550102", true, "d1", "dev@t.test");
        EventRuleAction.DebugSetSendNotification(true);

        // what NotifyQueue's main does (for opendmtp/mobile): mask 0x207 queues, sends nothing
        assertTrue(EventRuleAction._debugSendNotification("t_nq", "d1", 0xF020));
        // The rule ID is empty, shown by the empty field between the separators.
        assertEquals("[d1||61472|1]", query("SELECT CONCAT_WS('|',deviceID,ruleID,statusCode,priority) FROM NotifyQueue WHERE accountID='t_nq'").toString());

        NotificationMessage m[] = NotifyQueue.getNotificationMessages("t_nq", "d1", 0, 10);
        assertEquals(1, m.length);
        assertEquals("Vehicle Dev d1: ", m[0].getSubject());
        assertTrue(m[0].getBody().contains("Account   : [t_nq] Acct t_nq"), m[0].getBody());
        // the SMS recipient is not queued
        String rcpt = m[0].getRecipients();
        // The order of the two e-mail recipients is not fixed, so either order is accepted.
        assertTrue(rcpt.equals("acct@t.test,dev@t.test") || rcpt.equals("dev@t.test,acct@t.test"), rcpt);
        assertEquals(16, m[0].getMessageID().length());
        assertEquals("Location report", m[0].getStatusCodeDescription(null)); // built-in, no StatusCode row

        // A lowercased ID still deletes the row; deleting again returns false because the row is
        // gone.
        assertTrue(NotifyQueue.deleteMessageID(m[0].getMessageID().toLowerCase()));
        assertFalse(NotifyQueue.deleteMessageID(m[0].getMessageID()));
        assertEquals(0, query("SELECT messageID FROM NotifyQueue WHERE accountID='t_nq'").size());
    }

}

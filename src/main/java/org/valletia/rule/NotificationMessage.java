/*
 * Exposes one queued notification as read-only getters: identifiers, timestamp, status code,
 * priority, sender, recipients, subject and body.
 */
package org.valletia.rule;

import org.valletia.db.BasicPrivateLabel;

/**
*** A queued notification, as NotifyQueue.getNotificationMessages returns it to the host
**/
public interface NotificationMessage
{

    public String getMessageID();
    public String getAccountID();
    public String getDeviceID();
    public String getRuleID();
    public long getTimestamp();
    public int getStatusCode();
    /**
     * This is the only getter that takes an argument: the private label used to describe the
     * status code.
     */
    public String getStatusCodeDescription(BasicPrivateLabel privLabel);
    public int getPriority();
    public String getSender();
    public String getRecipients();
    public String getSubject();
    public String getBody();

}

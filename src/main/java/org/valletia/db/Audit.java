package org.valletia.db;

import org.valletia.util.Print;

/**
*** The audit trail: each entry is one "AUDIT" line in the log
**/
public class Audit
{

    /**
    *** Records that a rule notification was mailed
    *** @param accountID   The account ID ("?" if unknown)
    *** @param deviceID    The device ID ("?" if unknown)
    *** @param recipients  The recipients notified
    *** @param subject     The notification subject
    *** @param message     The notification body
    **/
    public static void ruleNotification(String accountID, String deviceID, String recipients, String subject, String message)
    {
        Print.logInfo("AUDIT ruleNotification: [" + accountID + "/" + deviceID + "] To: " + recipients + " Subject: " + subject);
    }

}

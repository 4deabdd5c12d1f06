package org.valletia.rule;

import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.rule.tables.Rule;

/**
*** Handles a rule's canned actions ("cmd:arg") before the built-in ones.
*** Installed by class name in the property "rule.predefinedActionClass" (the class needs a
*** public no-argument constructor).
**/
public interface PredefinedActionListener
{

    /**
    *** Handles one canned action
    *** @param rule     The rule
    *** @param cmd      The action command
    *** @param arg      The action argument (may be null)
    *** @param account  The account
    *** @param device   The device (null for account rules)
    *** @param ev       The event (null for cron rules)
    *** @return True if the action was handled (the built-in actions are then skipped)
    **/
    public boolean handlePredefinedAction(Rule rule, String cmd, String arg, Account account, Device device, EventData ev);

}

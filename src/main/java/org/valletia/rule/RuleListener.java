package org.valletia.rule;

import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.rule.tables.Rule;

/**
*** Called for each rule notification with the Listener bit (0x400) set.
*** Installed with EventRuleAction.addRuleListener, or by class name in the property
*** "rule.ruleListenerClass" (the class then needs a public no-argument constructor).
*** An optional public "String getName()" names the listener for EventRuleAction.getRuleListenerByName.
**/
public interface RuleListener
{

    /**
    *** Handles a rule notification
    *** @param account   The account
    *** @param device    The device (null for account rules)
    *** @param ev        The event (null for cron rules)
    *** @param isCron    True when called in cron mode
    *** @param selector  The rule selector (or the notification subject when there is no rule)
    *** @param rule      The rule (null for a device notification selector)
    **/
    public void handleRuleNotification(Account account, Device device, EventData ev, boolean isCron, String selector, Rule rule);

}

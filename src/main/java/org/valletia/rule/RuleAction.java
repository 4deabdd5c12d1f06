package org.valletia.rule;

import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.rule.tables.Rule;

/**
*** The actions run when a rule selector matches (held by EventRuleFactory)
**/
public interface RuleAction
{

    /**
    *** Performs the actions of a fired rule (or of a device notification selector when rule is null)
    *** @param account   The account (may be null if the device or event supplies it)
    *** @param device    The device (null for account rules)
    *** @param ev        The event (null for cron rules)
    *** @param isCron    True when called in cron mode
    *** @param selector  The selector that matched
    *** @param rule      The rule (null for a device notification selector)
    *** @return The action mask performed, or -1 when nothing was done
    **/
    public int performRuleAction(Account account, Device device, EventData ev, boolean isCron, String selector, Rule rule);

}

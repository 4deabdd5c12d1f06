package org.valletia.db;

import java.util.List;

import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;

/**
*** The rules engine as the host sees it (installed with Device.setRuleFactory).
*** All "execute" methods return -1 when nothing was done, otherwise the OR of the action masks
*** of the rules that fired.
**/
public interface RuleFactory
{

    // ------------------------------------------------------------------------

    /**
    *** Action-mask bits (Rule.actionMask, Device.notifyAction)
    **/
    public static enum NotifyAction {
        ACCOUNT     (0x00001L),     // recipient: Account notify email
        DEVICE      (0x00002L),     // recipient: Device notify email
        RULE        (0x00004L),     // recipient: Rule notify email
        EMAIL       (0x00100L),     // send email/SMS to the recipients
        QUEUE       (0x00200L),     // insert into NotifyQueue
        LISTENER    (0x00400L),     // call the RuleListeners
        SAVELAST    (0x10000L);     // save last notification on the Device
        private long   mask = 0L;
        NotifyAction(long m) { this.mask = m; }
        public long getLongValue() { return this.mask; }
    }

    // ------------------------------------------------------------------------

    /* identification */
    public String getName();
    public String getVersion();
    public long getCompileTime();
    public boolean checkRuntime();

    /* predefined actions */
    public PredefinedRuleAction[] getPredefinedRuleActions(BasicPrivateLabel bpl);

    /* selector language help */
    public List<String> getIdentifierNames();
    public String getIdentifierDescription(String name);
    public List<String> getFunctionNames();
    public String getFunctionUsage(String name);
    public String getFunctionDescription(String name);

    /* selector evaluation */
    public boolean checkSelectorSyntax(String selector);
    public boolean isSelectorMatch(String selector, EventData ev);
    public boolean isSelectorMatch(String selector, Device device);
    public boolean isSelectorMatch(String selector, Account acct);
    public Object evaluateSelector(String selector, EventData ev) throws RuleParseException;
    public Object evaluateSelector(String selector, Account acct) throws RuleParseException;

    /* device notification selector (mask/texts from the Device) */
    public int executeSelector(String selector, EventData ev);
    public int executeSelector(String selector, Account acct);
    public int executeSelector(String selector, Device device);

    /* rule catalogue */
    public String getRuleSelector(Account acct, String ruleID);
    public String[] getRuleIDs(Account acct);
    public String getRuleNotifyEmail(Account acct, String ruleID);
    public String getGeoCorridorDescription(Account acct, String corridorID);

    /* rule execution */
    public int executeRule(Account acct, String ruleID);
    public int executeRule(Device device, String ruleID);
    public int executeRule(EventData ev, String ruleID);
    public int executeRule(String ruleID, Account acct);
    public int executeRule(String ruleID, Device device);
    public int executeRule(String ruleID, EventData ev);
    public int executeRules(Account acct);
    public int executeRules(Account acct, String ruleTag);
    public int executeRules(Device device);
    public int executeRules(Device device, String ruleTag);
    public int executeRules(EventData ev);
    public int executeRules(EventData ev, String ruleTag);

}

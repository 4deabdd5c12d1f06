/*
 * Evaluates rule selector expressions against an EventData, a Device or an Account, and runs the
 * configured RuleAction when a selector matches. Selector parsing and matching go through static
 * methods on Rule, while identifier and function registries live in the EventSelector singleton.
 * Rules are looked up by ID, with some paths falling back to the system-admin account. Candidates
 * are filtered by active flag, cron mode and optional tag, and each positive action mask is OR-ed
 * into one result, with -1 meaning nothing ran. The cron mode is held both on the instance and
 * statically in EventSelector, and setCronMode keeps the two in step.
 */
package org.valletia.rule;

import java.util.Collection;
import java.util.List;

import org.valletia.db.BasicPrivateLabel;
import org.valletia.db.DBConfig;
import org.valletia.db.PredefinedRuleAction;
import org.valletia.db.RuleFactoryAdapter;
import org.valletia.db.RuleParseException;
import org.valletia.db.StatusCodes;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.db.tables.Geozone;
import org.valletia.dbtools.DBException;
import org.valletia.rule.event.EventFunctionHandler;
import org.valletia.rule.event.EventIdentifierHandler;
import org.valletia.rule.event.EventSelector;
import org.valletia.rule.selector.FunctionHandler;
import org.valletia.rule.selector.IdentifierHandler;
import org.valletia.rule.selector.ParserException;
import org.valletia.rule.selector.Selector;
import org.valletia.rule.tables.GeoCorridor;
import org.valletia.rule.tables.Rule;
import org.valletia.rule.tables.RuleList;
import org.valletia.rule.tables.RuleTrigger;
import org.valletia.util.DateTime;
import org.valletia.util.GeoPoint;
import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.SendMail;
import org.valletia.util.StringTools;

/**
 * Per-instance state is only the cron flag, the RuleAction and a lazily computed runtime-check
 * flag; identifier and function registries belong to the EventSelector singleton, so anything
 * added through one instance is seen through every instance.
 */
public class EventRuleFactory
    extends RuleFactoryAdapter
{

    // ------------------------------------------------------------------------

    private int    _checkRuntime     = -1;
    /**
     * Instance copy of the mode; executeRule and executeRules compare it with each rule's cron
     * flag to decide whether that rule may run here.
     */
    private boolean       cronMode              = false;
    /**
     * Receives every matched selector; while it is null, every executeSelector overload returns -1
     * before the selector is even evaluated.
     */
    private RuleAction    ruleAction            = null;

    // ------------------------------------------------------------------------

    /**
    *** EventRuleFactory
    *** @param ra        The RuleAction instance
    **/
    public EventRuleFactory(RuleAction ra)
    {
        // Delegates with cron mode false, so rules flagged as cron rules are rejected by the
        // executeRule paths and executeRules(Account/Device) return -1.
        this(ra, false);
    }
    
    /**
    *** EventRuleFactory
    *** @param ra        The RuleAction instance
    *** @param cronMode  True if this instance is in cron mode
    **/
    public EventRuleFactory(RuleAction ra, boolean cronMode)
    {
        // The action is stored before the mode is set; neither step depends on the other.
        this.ruleAction = ra;
        this.setCronMode(cronMode); // also sets static EventSelector cron mode
        // The singleton is initialized only after the static cron mode has been set by the
        // previous line; every registry lookup below goes through getInstance.
        EventSelector.initSingleton();
    }
    
    // ------------------------------------------------------------------------

    public String getName()
    {
        // Fixed engine name, independent of instance state.
        return "GTSRulesEngine";
    }
    
    /**
     * The version string comes from the selector singleton; checkRuntime inspects its first
     * character.
     */
    public String getVersion()
    {
        return EventSelector.getInstance()._getVersion();
    }
    
    public long getCompileTime()
    {
        // Returns a fixed constant value as-is.
        return 1381279040L;
    }
    
    /**
     * Tri-state cache: -1 means not yet computed, 0 means disabled and 1 means enabled, so the
     * version is read only on the first call.
     */
    public boolean checkRuntime()
    {

        /* allows the enabling/disabling of the runtime version check */
        if (_checkRuntime < 0) {
            String version = this.getVersion();  // any '*' at start of version indicates NO runtime check
            // A version such as "*1.0" stores 0 and every later call returns false; any other
            // first character stores 1 and returns true.
            _checkRuntime = (version.startsWith("*"))? 0 : 1;
        }

        /* run tests? */
        return (_checkRuntime == 1);
        
    }

    // ------------------------------------------------------------------------

    public void setCronMode(boolean cronMode)
    {
        // The instance flag and the static selector mode are updated together, so getCronMode and
        // EventSelector agree whenever the mode is changed through this method.
        this.cronMode = cronMode;
        EventSelector.SetCronMode(cronMode);
    }
    
    public boolean getCronMode()
    {
        // Reads only the instance flag, not the static EventSelector mode.
        return this.cronMode;
    }

    // ------------------------------------------------------------------------

    public PredefinedRuleAction[] getPredefinedRuleActions(BasicPrivateLabel bpl)
    {
        // Without a private label, the built-in predefined action list is used.
        if (bpl == null) {
            return EventRuleAction.PredefinedRuleActionList;
        }
        PredefinedRuleAction pra[] = bpl.getPredefinedRulesActions();
        // The label's own list is used only when it is non-empty; a null or empty array falls back
        // to the built-in list.
        return !ListTools.isEmpty(pra)? pra : EventRuleAction.PredefinedRuleActionList;
    }
    
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public List<String> getIdentifierNames()
    {
        // Names come straight from the shared selector singleton.
        return EventSelector.getInstance().getIdentifierNames();
    }
    
    public String getIdentifierDescription(String name)
    {
        IdentifierHandler ih = EventSelector.getInstance().getIdentifier(name);
        // An unknown identifier name yields null rather than an exception.
        return (ih != null)? ih.getDescription() : null;
    }

    public int addIdentifier(EventIdentifierHandler ih)
    {
        // Registers on the singleton and returns whatever int its addIdentifier reports.
        return EventSelector.getInstance().addIdentifier(ih);
    }

    // ------------------------------------------------------------------------
    
    public List<String> getFunctionNames()
    {
        return EventSelector.getInstance().getFunctionNames();
    }
    
    public String getFunctionUsage(String name)
    {
        FunctionHandler fh = EventSelector.getInstance().getFunction(name);
        // An unknown function name yields null.
        return (fh != null)? fh.getUsage() : null;
    }
    
    public String getFunctionDescription(String name)
    {
        FunctionHandler fh = EventSelector.getInstance().getFunction(name);
        // Same lookup as getFunctionUsage, returning the description instead.
        return (fh != null)? fh.getDescription() : null;
    }

    public int addFunction(EventFunctionHandler fh)
    {
        // Registers on the shared singleton, so the function becomes available to every factory
        // instance.
        return EventSelector.getInstance().addFunction(fh);
    }

    // ------------------------------------------------------------------------

    public boolean checkSelectorSyntax(String selector)
    {
        // Syntax-only check delegated to Rule; no record is evaluated.
        return Rule.checkSelectorSyntax(selector);
    }

    public boolean isSelectorMatch(String selector, EventData ev)
    {
        // A null event or a blank selector returns false without parsing; a ParserException is
        // logged as two warnings and also returns false, so parse errors never reach callers.
        if ((ev != null) && !StringTools.isBlank(selector)) {
            try {
                return Rule.isSelectorMatch(selector, ev);
            } catch (ParserException pe) {
                Print.logWarn("Rule selector invalid: " + selector);
                Print.logWarn("Rule selector parser error: " + pe);
            }
        }
        return false;
    }

    public boolean isSelectorMatch(String selector, Device device)
    {
        // Same contract as the EventData variant, evaluated against a device record.
        if ((device != null) && !StringTools.isBlank(selector)) {
            try {
                return Rule.isSelectorMatch(selector, device);
            } catch (ParserException pe) {
                Print.logWarn("Rule selector invalid: " + selector);
                Print.logWarn("Rule selector parser error: " + pe);
            }
        }
        return false;
    }

    public boolean isSelectorMatch(String selector, Account acct)
    {
        // Same contract again, evaluated against an account record.
        if ((acct != null) && !StringTools.isBlank(selector)) {
            try {
                return Rule.isSelectorMatch(selector, acct);
            } catch (ParserException pe) {
                Print.logWarn("Rule selector invalid: " + selector);
                Print.logWarn("Rule selector parser error: " + pe);
            }
        }
        return false;
    }

    public Object evaluateSelector(String selector, EventData ev)
        throws RuleParseException
    {
        // Unlike isSelectorMatch, a parse error is rethrown as RuleParseException wrapping the
        // parser exception. A null event, a blank selector or a null result all return null.
        if ((ev != null) && !StringTools.isBlank(selector)) {
            try {
                Selector.Result result = Rule.getSelectorResult(selector, ev);
                // Only the raw value of the result is exposed; its type depends on the selector
                // expression.
                return (result != null)? result.getValue() : null;
            } catch (ParserException pe) {
                throw new RuleParseException(pe.getMessage(), pe);
            }
        }
        return null;
    }

    public Object evaluateSelector(String selector, Account acct)
        throws RuleParseException
    {
        // Account counterpart of the EventData evaluation, with the same null and exception rules.
        if ((acct != null) && !StringTools.isBlank(selector)) {
            try {
                Selector.Result result = Rule.getSelectorResult(selector, acct);
                return (result != null)? result.getValue() : null;
            } catch (ParserException pe) {
                throw new RuleParseException(pe.getMessage(), pe);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------

    public int executeSelector(Rule rule, EventData ev)
    {
        
        /* no rule specified? */
        if (rule == null) {
            // Guards run in the order rule, action, event, and each failed guard returns -1;
            // callers treat -1 and 0 alike as no action taken.
            Print.logError("Rule not specified");
            return -1;
        }

        /* no rule action? */
        if (this.ruleAction == null) {
            Print.logDebug("No RuleAction for rule: " + rule.getSelector());
            return -1;
        }

        /* no EventData? */
        if (ev == null) {
            Print.logDebug("EventData is null for rule: " + rule.getRuleID());
            return -1;
        }
        
        /* section variables */
        Account acct        = ev.getAccount();
        Device  device      = ev.getDevice();
        String  selector    = rule.getSelector();
        
        /* test rule selector */
        if (this.isSelectorMatch(selector,ev)) {

            /* check exec status */
            if (rule.elapsedMinimumNotifyAge(ev)) {
            } else {
                // The selector matched but the notify-age check failed, so the action is
                // suppressed and the stored trigger state is left untouched.
                Print.logInfo("Rule '" + rule.getAccountID() + "/" + rule.getRuleID() + "' ==> true" + 
                    " [" + ev.getAccountID() + "/" + ev.getDeviceID() + "]: " + 
                    " skipping action due to previous trigger");
                return -1;
            }
            
            /* perform rule actions */
            Print.logInfo("Rule '" + rule.getAccountID() + "/" + rule.getRuleID() + "' ==> true" + 
                " [" + ev.getAccountID() + "/" + ev.getDeviceID() + "]: " + 
                selector +
                " [cron=" + rule.getIsCronRule() + ", action=0x" + StringTools.toHexString(rule.getActionMask(),32) + "]");
            // The action receives the current cron mode and the Rule itself. After it runs, the
            // device/rule trigger time is set to -1L. A non-match instead clears the trigger time,
            // so trigger state is updated on both branches but not on the suppressed one.
            int actionMask = this.ruleAction.performRuleAction(acct, device, ev, this.getCronMode(), selector, rule);
            
            /* clear previous triggered data */
            RuleTrigger.setRuleTriggerTime(device, rule, -1L);
            
            /* return action mask */
            return actionMask;

        } else {

            /* reset exec status OK? */
            RuleTrigger.clearRuleTriggerTime(device, rule);
            // A non-match always yields -1, even after the trigger time has been cleared.
            return -1;

        }

    }

    /**
     * Ad-hoc selector with no Rule: there is no notify-age check and no RuleTrigger update, and a
     * null rule is passed to the action.
     */
    public int executeSelector(String selector, EventData ev)
    {

        /* no rule action? */
        if (this.ruleAction == null) {
            Print.logDebug("No RuleAction for rule selector: " + selector);
            return -1;
        }

        /* no EventData? */
        if (ev == null) {
            Print.logDebug("EventData is null for rule selector: " + selector);
            return -1;
        }
        
        /* test rule selector */
        if (this.isSelectorMatch(selector,ev)) {

            /* perform rule actions */
            Account acct    = ev.getAccount();
            Device  device  = ev.getDevice();
            Print.logInfo("Rule Selector ==> true" + 
                " [" + ev.getAccountID() + "/" + ev.getDeviceID() + "]: " + 
                selector);
            // Whatever mask the action returns is passed through unchanged, including 0.
            int actionMask = this.ruleAction.performRuleAction(acct, device, ev, this.getCronMode(), selector, null);
            return actionMask;

        } else {

            return -1;

        }

    }

    /**
     * Account-level counterpart of the EventData rule path, following the same guard order and the
     * same trigger bookkeeping.
     */
    public int executeSelector(Rule rule, Account acct)
    {
        
        /* no rule specified? */
        if (rule == null) {
            Print.logError("Rule not specified");
            return -1;
        }

        /* no rule action? */
        if (this.ruleAction == null) {
            Print.logDebug("No RuleAction for rule: " + rule.getSelector());
            return -1;
        }

        /* no Account for rule */
        if (acct == null) {
            // A null account stops here, after the rule and action checks.
            Print.logDebug("Account is null for rule: " + rule.getRuleID());
            return -1;
        }
        
        /* section variables */
        String  selector    = rule.getSelector();
        
        /* test rule selector */
        if (this.isSelectorMatch(selector,acct)) {

            /* check exec status */
            if (rule.elapsedMinimumNotifyAge(acct)) {
            } else {
                // The account matched but the notify age has not elapsed, so no action runs and
                // trigger state is unchanged.
                Print.logInfo("Rule '" + rule.getAccountID() + "/" + rule.getRuleID() + "' ==> true" + 
                    " [" + acct.getAccountID() + "]: " + 
                    " skipping action due to previous trigger");
                return -1;
            }

            /* perform rule actions */
            Print.logInfo("Rule '" + rule.getAccountID() + "/" + rule.getRuleID() + "' ==> true " + 
                " [" + acct.getAccountID() + "]: " + 
                selector +
                " [cron=" + rule.getIsCronRule() + ", action=0x" + StringTools.toHexString(rule.getActionMask(),32) + "]");
            // The action runs with no device or event. Trigger state is then set to -1L, or
            // cleared on a non-match, keyed by the account instead of a device.
            int actionMask = this.ruleAction.performRuleAction(acct, null/*device*/, null/*ev*/, this.getCronMode(), selector, rule);

            /* clear previous triggered data */
            RuleTrigger.setRuleTriggerTime(acct, rule, -1L);

            /* return action mask */
            return actionMask;

        } else {

            /* reset exec status OK */
            RuleTrigger.clearRuleTriggerTime(acct, rule);
            return -1;

        }

    }

    /**
     * Ad-hoc account selector: no Rule, no notify-age check and no trigger state.
     */
    public int executeSelector(String selector, Account acct)
    {

        /* no rule action? */
        if (this.ruleAction == null) {
            Print.logDebug("No RuleAction for rule selector: " + selector);
            return -1;
        }

        /* no Account for rule */
        if (acct == null) {
            Print.logDebug("Account is null for rule selector: " + selector);
            return -1;
        }

        /* test rule selector */
        if (this.isSelectorMatch(selector,acct)) {

            /* perform rule actions */
            Print.logInfo("Rule Selector ==> true [" + acct.getAccountID() + "]: " + selector);
            // Both device and event are null for account-level actions.
            int actionMask = this.ruleAction.performRuleAction(acct, null, null, this.getCronMode(), selector, null);
            return actionMask;

        } else {

            return -1;

        }

    }

    /**
     * Device-level rule path: the selector is matched against the device record, and trigger state
     * is keyed by the device.
     */
    public int executeSelector(Rule rule, Device device)
    {
        
        /* no rule specified? */
        if (rule == null) {
            Print.logError("Rule not specified");
            return -1;
        }

        /* no rule action? */
        if (this.ruleAction == null) {
            Print.logDebug("No RuleAction for rule: " + rule.getSelector());
            return -1;
        }

        /* no device for rule */
        if (device == null) {
            Print.logDebug("Device is null for rule: " + rule.getRuleID());
            return -1;
        }
        
        /* section variables */
        Account acct        = device.getAccount();
        String  selector    = rule.getSelector();
        
        /* test rule selector */
        if (this.isSelectorMatch(selector,device)) {

            /* check exec status */
            if (rule.elapsedMinimumNotifyAge(device)) {
            } else {
                Print.logInfo("Rule '" + rule.getAccountID() + "/" + rule.getRuleID() + "' ==> true" + 
                    " [" + device.getAccountID() + "/" + device.getDeviceID() + "]: " + 
                    " skipping action due to previous trigger");
                return -1;
            }

            /* perform rule actions */
            Print.logInfo("Rule '" + rule.getAccountID() + "/" + rule.getRuleID() + "' ==> true" + 
                " [" + device.getAccountID() + "/" + device.getDeviceID() + "]: " + 
                selector +
                " [cron=" + rule.getIsCronRule() + ", action=0x" + StringTools.toHexString(rule.getActionMask(),32) + "]");
            // No event is passed here. On success the device/rule trigger time is reset to -1L,
            // and on a non-match it is cleared below.
            int actionMask = this.ruleAction.performRuleAction(acct, device, null/*ev*/, this.getCronMode(), selector, rule);

            /* clear previous triggered data */
            RuleTrigger.setRuleTriggerTime(device, rule, -1L);

            /* return action mask */
            return actionMask;

        } else {

            /* reset exec status OK */
            RuleTrigger.clearRuleTriggerTime(device, rule);
            return -1;

        }

    }

    /**
     * Ad-hoc device selector, with the same shortcuts as the other String overloads.
     */
    public int executeSelector(String selector, Device device)
    {

        /* no rule action? */
        if (this.ruleAction == null) {
            Print.logDebug("No RuleAction for rule selector: " + selector);
            return -1;
        }

        /* no device for rule */
        if (device == null) {
            Print.logDebug("Device is null for rule selector: " + selector);
            return -1;
        }

        /* test rule selector */
        if (this.isSelectorMatch(selector,device)) {

            /* perform rule actions */
            Account acct    = device.getAccount();
            Print.logInfo("Rule Selector ==> true [" + device.getAccountID() + "/" + device.getDeviceID() + "]: " + selector);
            // The account comes from the device; the event and rule are null.
            int actionMask = this.ruleAction.performRuleAction(acct, device, null, this.getCronMode(), selector, null);
            return actionMask;

        } else {

            return -1;

        }

    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public String getRuleSelector(Account acct, String ruleID)
    {

        /* no Account */
        if (acct == null) {
            // A null account or a blank rule ID returns null before any database access.
            return null;
        }
        String accountID = acct.getAccountID();
        
        /* no ruleID */
        if (StringTools.isBlank(ruleID)) {
            return null;
        }

        /* lookup rule */
        try {
            // Lookup order: the account's own rule first, then a rule with the same ID under the
            // system-admin account. For example, an ID missing for "demo" but defined for the
            // admin account resolves to the admin's rule.
            Rule rule = Rule.getRule(acct, ruleID); // account specific
            if (rule == null) {
                rule = Rule.getRule(Account.getSystemAdminAccountID(), ruleID); // system-wide
                if (rule == null) {
                    Print.logError("Rule not found: " + accountID + "/" + ruleID);
                    return null;
                }
            }
            // System settings are installed before the active check, so both the check and the
            // returned selector reflect them.
            rule.setSystemRuleSettings(); // install system modifications to this rule
            if (!rule.isActive()) {
                Print.logWarn("Rule not active: " + rule.getAccountID() + "/" + ruleID);
                return null;
            } else {
                // Only an active rule yields its selector text; inactive or missing rules yield
                // null.
                return rule.getSelector();
            }
        } catch (DBException dbe) {
            // A database error is logged and reported as null, the same as not found.
            Print.logError("Returning Rule Selector: " + dbe);
            return null;
        }

    }

    // ------------------------------------------------------------------------

    public String[] getRuleIDs(Account acct)
    {

        /* no Account */
        if (acct == null) {
            // A null account returns null rather than an empty array.
            return null;
        }

        /* return enabled rules for this account */
        try {
            // Only active rule IDs of every cron type are requested; the collection is copied into
            // a new String array sized to match.
            Collection<String> ruleIDs = Rule.getRuleIDs(acct.getAccountID(), true/*activeOnly*/, true/*allCronTypes*/, false);
            return ruleIDs.toArray(new String[ruleIDs.size()]);
        } catch (DBException dbe) {
            Print.logError("Returning Rule IDs: " + dbe);
            return null;
        }

    }

    // ------------------------------------------------------------------------

    public String getRuleNotifyEmail(Account acct, String ruleID)
    {

        /* no Account */
        if (acct == null) {
            // Same lookup and fallback as getRuleSelector.
            return null;
        }
        String accountID = acct.getAccountID();
        
        /* no ruleID */
        if (StringTools.isBlank(ruleID)) {
            return null;
        }

        /* lookup rule */
        try {
            Rule rule = Rule.getRule(acct, ruleID); // account specific
            if (rule == null) {
                rule = Rule.getRule(Account.getSystemAdminAccountID(), ruleID); // system-wide
                if (rule == null) {
                    Print.logError("Rule not found: " + accountID + "/" + ruleID);
                    return null;
                }
            }
            rule.setSystemRuleSettings(); // install system modifications to this rule
            // Unlike getRuleSelector, an inactive rule only logs a warning, and its email is still
            // returned.
            if (!rule.isActive()) {
                Print.logWarn("Rule not active: " + rule.getAccountID() + "/" + ruleID);
            }
            return rule.getNotifyEmail();
        } catch (DBException dbe) {
            Print.logError("Returning Rule Notify Email: " + dbe);
            // A database error returns null, which is indistinguishable from a rule without an
            // email.
            return null;
        }

    }

    // ------------------------------------------------------------------------

    public int executeRule(Account acct, String ruleID)
    {

        /* no Account */
        if (acct == null) {
            // Returns -1 for a null account, a blank ID, a missing rule, an inactive rule, a
            // cron-mode mismatch, a rule without a selector, a database error, or an action that
            // returns no positive mask.
            return -1;
        }
        String accountID = acct.getAccountID();
        
        /* no ruleID */
        if (StringTools.isBlank(ruleID)) {
            return -1;
        }
        
        /* accumulated action mask */
        int actionMask = 0;

        /* execute rule */
        try {

            // lookup rule
            Rule rule = Rule.getRule(acct, ruleID); // account specific
            // Falls back to the system-admin rule with the same ID when the account has none.
            if (rule == null) {
                rule = Rule.getRule(Account.getSystemAdminAccountID(), ruleID); // system-wide
                if (rule == null) {
                    Print.logError("Rule not found: " + accountID + "/" + ruleID);
                    return -1;
                }
            }
            rule.setSystemRuleSettings(); // install system modifications to this rule
            String rlAcctID = rule.getAccountID();
            
            // check if selector/rule is active
            if (!rule.isActive()) {
                Print.logWarn("Rule not active: " + rlAcctID + "/" + ruleID);
                return -1;
            }

            // ignore if not matching CronMode
            if (this.cronMode != rule.getIsCronRule()) {
                // A cron rule is refused in server mode and a non-cron rule in cron mode; the log
                // states which way the mismatch went.
                if (this.cronMode) {
                    Print.logError("[CronMode] Invalid NonCronMode rule specified: " + rlAcctID + "/" + ruleID);
                    return -1;
                } else {
                    Print.logError("[NonCronMode] Invalid CronMode rule specified: " + rlAcctID + "/" + ruleID);
                    return -1;
                }
            }

            // check rule selector
            if (!rule.hasSelector()) {
                Print.logError("Rule has no selector: " + rlAcctID + "/" + ruleID);
                return -1;
            }

            // execute rule action (execution processing is handled within 'executeSelector')
            int am = this.executeSelector(rule, acct);
            // The test accepts only values above zero, so -1, 0 and any mask with bit 31 set are
            // all logged as ignored.
            if ((am >= 0) && (am != 0)) {
                Print.logDebug("Rule Action: " + ruleID + " ==> 0x" + StringTools.toHexString(am,32));
                // With a single rule the OR just copies am; for example am = 0x05 returns 0x05,
                // while a mask left at 0 becomes -1 below.
                actionMask |= am;
            } else {
                Print.logDebug("Rule Action: " + ruleID + " ==> (action ignored)");
            }

        } catch (DBException dbe) {
            Print.logError("Executing Rule: " + dbe);
            return -1;
        }

        /* returns the OR'd action bit-mask for all actions exec'd for this rule */
        return (actionMask != 0)? actionMask : -1;

    }

    /**
     * Device counterpart of executeRule(Account, ...): a null device, or a device without a
     * resolvable account, returns -1.
     */
    public int executeRule(Device device, String ruleID)
    {

        /* no Account/device */
        Account acct = (device != null)? device.getAccount() : null;
        if (acct == null) {
            return -1;
        }
        // The device's account ID is used for log messages; the lookup uses the account object.
        String accountID = device.getAccountID();
        
        /* no ruleID */
        if (StringTools.isBlank(ruleID)) {
            return -1;
        }
        
        /* accumulated action mask */
        int actionMask = 0;

        /* execute rule */
        try {

            // lookup rule
            Rule rule = Rule.getRule(acct, ruleID); // account specific
            // Same account-then-system-admin fallback as the account variant.
            if (rule == null) {
                rule = Rule.getRule(Account.getSystemAdminAccountID(), ruleID); // system-wide
                if (rule == null) {
                    Print.logError("Rule not found: " + accountID + "/" + ruleID);
                    return -1;
                }
            }
            rule.setSystemRuleSettings(); // install system modifications to this rule
            String rlAcctID = rule.getAccountID();
            
            // check if selector/rule is active
            if (!rule.isActive()) {
                Print.logWarn("Rule not active: " + rlAcctID + "/" + ruleID);
                return -1;
            }

            // ignore if not matching CronMode
            if (this.cronMode != rule.getIsCronRule()) {
                // Cron mode and rule flag must agree, exactly as in the account variant.
                if (this.cronMode) {
                    Print.logError("[CronMode] Invalid NonCronMode rule specified: " + rlAcctID + "/" + ruleID);
                    return -1;
                } else {
                    Print.logError("[NonCronMode] Invalid CronMode rule specified: " + rlAcctID + "/" + ruleID);
                    return -1;
                }
            }

            // check rule selector
            if (!rule.hasSelector()) {
                Print.logError("Rule has no selector: " + rlAcctID + "/" + ruleID);
                return -1;
            }

            // execute rule action (execution processing is handled within 'executeSelector')
            int am = this.executeSelector(rule, device);
            // Only positive masks are accepted; anything else is logged as ignored.
            if ((am >= 0) && (am != 0)) {
                Print.logDebug("Rule Action: " + ruleID + " ==> 0x" + StringTools.toHexString(am,32));
                actionMask |= am;
            } else {
                Print.logDebug("Rule Action: " + ruleID + " ==> (action ignored)");
            }

        } catch (DBException dbe) {
            Print.logError("Executing Rule: " + dbe);
            return -1;
        }

        /* returns the OR'd action bit-mask for all actions exec'd for this rule */
        return (actionMask != 0)? actionMask : -1;

    }

    /**
     * Event counterpart: both the account and the device must resolve from the event, or -1 is
     * returned with an error log.
     */
    public int executeRule(EventData ev, String ruleID)
    {

        /* no EventData */
        if (ev == null) {
            return -1;
        }
        
        /* no ruleID */
        if (StringTools.isBlank(ruleID)) {
            return -1;
        }

        /* no Account/device */
        String accountID = ev.getAccountID();
        Account acct = ev.getAccount();
        Device  dev  = ev.getDevice();
        if ((acct == null) || (dev == null)) {
            Print.logError("EventData Account/Device not found: " + accountID + "/" + ev.getDeviceID());
            return -1;
        }
        
        /* accumulated action mask */
        int actionMask = 0;

        /* execute rule */
        try {

            // lookup rule
            Rule rule = Rule.getRule(acct, ruleID); // account specific
            // Same account-then-system-admin fallback.
            if (rule == null) {
                rule = Rule.getRule(Account.getSystemAdminAccountID(), ruleID); // system-wide
                if (rule == null) {
                    Print.logError("Rule not found: " + accountID + "/" + ruleID);
                    return -1;
                }
            }
            rule.setSystemRuleSettings(); // install system modifications to this rule
            String rlAcctID = rule.getAccountID();
            
            // check if selector/rule is active
            if (!rule.isActive()) {
                Print.logWarn("Rule not active: " + rlAcctID + "/" + ruleID);
                return -1;
            }

            // ignore if not matching CronMode
            if (this.cronMode != rule.getIsCronRule()) {
                // A mode mismatch is logged as an error and returns -1.
                if (this.cronMode) {
                    Print.logError("[CronMode] Invalid NonCronMode rule specified: " + rlAcctID + "/" + ruleID);
                    return -1;
                } else {
                    Print.logError("[NonCronMode] Invalid CronMode rule specified: " + rlAcctID + "/" + ruleID);
                    return -1;
                }
            }

            // check rule selector
            if (!rule.hasSelector()) {
                Print.logError("Rule has no selector: " + rlAcctID + "/" + ruleID);
                return -1;
            }

            // execute rule action (execution processing is handled within 'executeSelector')
            int am = this.executeSelector(rule, ev);
            if ((am >= 0) && (am != 0)) {
                Print.logDebug("Rule Action: " + ruleID + " ==> 0x" + StringTools.toHexString(am,32));
                actionMask |= am;
            } else {
                Print.logDebug("Rule Action: " + ruleID + " ==> (action ignored)");
            }

        } catch (DBException dbe) {
            Print.logError("Executing Rule: " + dbe);
            return -1;
        }

        /* returns the OR'd action bit-mask for all actions exec'd for this rule */
        return (actionMask != 0)? actionMask : -1;

    }
    
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    
    public int executeRules(Account acct)
    {
        // A null tag disables tag filtering.
        return this.executeRules(acct, null);
    }
    
    /**
     * Runs every active cron rule of the account, optionally only those carrying the given tag.
     */
    public int executeRules(Account acct, String ruleTag)
    {

        /* not in cron mode */
        if (!this.getCronMode()) {
            // In server mode this returns -1 immediately, so only a factory in cron mode can run
            // account rules in bulk.
            return -1;
        }

        /* no Account? */
        if (acct == null) {
            return -1;
        }
        String accountID = acct.getAccountID();
        
        /* total count of rules exec'd */
        int execCount = 0, actionMask = 0;

        /* check tag */
        boolean hasTag = !StringTools.isBlank(ruleTag);

        /* execute Account rules */
        try {
        
            // An empty or null ID list returns -1 straight away.
            Collection<String> ruleIDList = Rule.getAllRuleIDs(accountID, false); // account rules only (no SysAdmin duplicates)
            if (ListTools.isEmpty(ruleIDList)) {
                return -1;
            } else {
                for (String ruleID : ruleIDList) {
                    // lookup rule
                    Rule rule = Rule.getRule(acct, ruleID); // account specific
                    // There is no system-admin fallback here; a missing rule is skipped with a
                    // debug log.
                    if (rule == null) { 
                        Print.logDebug("Account] Rule not found: " + accountID + "/" + ruleID);
                        continue;
                    }
                    rule.setSystemRuleSettings(); // install system modifications to this rule
                    // Only active rules flagged as cron rules are considered, which agrees with
                    // the cron-mode guard above.
                    if (!rule.isActive() || !rule.getIsCronRule()) {
                        continue;
                    }
                    // The tag comparison ignores case, so "daily" matches "DAILY". A rule with no
                    // tag never matches a non-blank filter.
                    if (hasTag && !ruleTag.equalsIgnoreCase(rule.getRuleTag())) {
                        continue;
                    }

                    // check rule selector
                    Print.logDebug("Account] Checking rule: " + accountID + "/" + ruleID + " [tag '" + ruleTag + "']");
                    // Rules without a selector are skipped silently here, unlike the device and
                    // event loops.
                    if (!rule.hasSelector()) {
                        continue;
                    }

                    // execute rule action (execution processing is handled within 'executeSelector')
                    int am = this.executeSelector(rule, acct);
                    if ((am >= 0) && (am != 0)) {
                        Print.logDebug("Rule Action: " + ruleID + " ==> 0x" + StringTools.toHexString(am,32));
                        actionMask |= am;
                        // execCount counts only the rules whose action returned a positive mask.
                        execCount++;
                    } else {
                        Print.logDebug("Rule Action: " + ruleID + " ==> (action ignored)");
                    }
                }
            }

        } catch (DBException dbe) {
            // A database error is logged, and the mask gathered so far is still returned below.
            Print.logError("Executing Account 'Cron' Rules: " + dbe);
        }

        /* returns the OR'd action bit-mask for all actions exec'd for this rule */
        return (execCount > 0)? actionMask : -1;

    }

    /**
     * Returns -1 for every input without looking anything up.
     */
    public int executeRule(String ruleID, Account acct)
    {
        // not yet implemented
        return -1;
    }
    
    // ------------------------------------------------------------------------
    
    public int executeRules(Device device)
    {
        // A null tag means every active cron rule of the device's account is a candidate.
        return this.executeRules(device, null);
    }

    public int executeRules(Device device, String ruleTag)
    {

        /* not in cron mode */
        if (!this.getCronMode()) {
            // As with accounts, bulk device rules run only in cron mode.
            return -1;
        }

        /* no Account/device */
        if (device == null) {
            return -1;
        }
        // The account comes from the device and is used for each rule lookup.
        Account acct = device.getAccount();
        String accountID = device.getAccountID();
        String deviceID  = device.getDeviceID();
        
        /* total count of rules exec'd */
        int execCount = 0, actionMask = 0;

        /* check tag */
        boolean hasTag = !StringTools.isBlank(ruleTag);

        /* execute Account rules */
        try {
        
            // Candidates are the account's own rules; there is no system-admin fallback in the
            // loop.
            Collection<String> ruleIDList = Rule.getAllRuleIDs(accountID, false); // account rules only (no SysAdmin duplicates)
            if (ListTools.isEmpty(ruleIDList)) {
                return -1;
            } else {
                for (String ruleID : ruleIDList) {
                    // lookup rule
                    Rule rule = Rule.getRule(acct, ruleID); // account specific
                    if (rule == null) { 
                        Print.logDebug("Device] Rule not found: " + accountID + "/" + ruleID);
                        continue;
                    }
                    rule.setSystemRuleSettings(); // install system modifications to this rule
                    // Only active cron rules pass this filter.
                    if (!rule.isActive() || !rule.getIsCronRule()) {
                        continue;
                    }
                    // Same case-insensitive tag filter as the account loop.
                    if (hasTag && !ruleTag.equalsIgnoreCase(rule.getRuleTag())) {
                        continue;
                    }

                    // check rule selector
                    Print.logDebug("Device] Checking rule: " + accountID + "/" + ruleID + " [tag '" + ruleTag + "']: " + deviceID);
                    if (!rule.hasSelector()) {
                        Print.logDebug("Rule has no selector: " + accountID + "/" + ruleID);
                        continue;
                    }

                    // execute rule action (execution processing is handled within 'executeSelector')
                    int am = this.executeSelector(rule, device);
                    if ((am >= 0) && (am != 0)) {
                        Print.logDebug("Rule Action: " + ruleID + " ==> 0x" + StringTools.toHexString(am,32));
                        actionMask |= am;
                        execCount++;
                    } else {
                        Print.logDebug("Rule Action: " + ruleID + " ==> (action ignored)");
                    }
                }
            }
        
        } catch (DBException dbe) {
            // A database error ends the loop, and any partial mask is returned below.
            Print.logError("Executing Device Rules: " + dbe);
        }

        /* returns the OR'd action bit-mask for all actions exec'd for this rule */
        return (execCount > 0)? actionMask : -1;

    }

    /**
     * Returns -1 for every input without looking anything up.
     */
    public int executeRule(String ruleID, Device device)
    {
        // not yet implemented
        return -1;
    }
    
    // ------------------------------------------------------------------------

    public int executeRules(EventData ev)
    {
        // Runs every matching rule for the event with no tag filter.
        return this.executeRules(ev, null);
    }

    /**
     * Event-driven bulk run. Unlike the account and device variants, it works in both modes and
     * picks only the rules whose cron flag equals the current mode.
     */
    public int executeRules(EventData ev, String ruleTag)
    {

        /* no EventData */
        if (ev == null) {
            return -1;
        }
        
        /* no Account/device */
        String accountID = ev.getAccountID();
        Device  device  = ev.getDevice();
        // Only the device is required up front; the account is read later and passed to each rule
        // lookup as it is.
        if (device == null) {
            Print.logError("EventData Device not found: " + accountID + "/" + ev.getDeviceID());
            return -1;
        }
        String deviceID = device.getDeviceID();
        
        /* total count of rules exec'd */
        int execCount = 0, actionMask = 0;

        /* check tag */
        boolean hasTag = !StringTools.isBlank(ruleTag);

        /* execute rules */
        try {

            // get list of rules for account/device/code
            Collection<String> ruleIDList = RuleList.getRulesForDevice(device, ev.getStatusCode());
            if (ListTools.isEmpty(ruleIDList)) {
                return -1;
            } else {
                Account acct = ev.getAccount();
                for (String ruleID : ruleIDList) {
                    // lookup rule
                    Rule rule = Rule.getRule(acct, ruleID); // account specific
                    if (rule == null) { 
                        Print.logDebug("Event] Rule not found: " + accountID + "/" + ruleID);
                        continue;
                    }
                    rule.setSystemRuleSettings(); // install system modifications to this rule
                    // The two mode clauses together accept a rule only when its cron flag equals
                    // this.cronMode.
                    if (!rule.isActive() || 
                        (this.cronMode && !rule.getIsCronRule()) || 
                        (!this.cronMode && rule.getIsCronRule())) { // server mode
                        continue;
                    }
                    // Case-insensitive tag filter, the same as the other loops.
                    if (hasTag && !ruleTag.equalsIgnoreCase(rule.getRuleTag())) {
                        continue;
                    }

                    // check rule selector
                    Print.logDebug("Event] Checking rule: " + accountID + "/" + ruleID + " [tag '" + ruleTag + "']: " + deviceID);
                    if (!rule.hasSelector()) {
                        Print.logDebug("Rule has no selector: " + accountID + "/" + ruleID);
                        continue;
                    }

                    // execute rule action (execution processing is handled within 'executeSelector')
                    int am = this.executeSelector(rule, ev);
                    if ((am >= 0) && (am != 0)) {
                        Print.logDebug("Rule Action: " + ruleID + " ==> 0x" + StringTools.toHexString(am,32));
                        actionMask |= am;
                        execCount++;
                    } else {
                        Print.logDebug("Rule Action: " + ruleID + " ==> (action ignored)");
                    }
                }
            }

        } catch (DBException dbe) {
            Print.logError("Executing EventData Rules: " + dbe);
            // On a database error, the mask already gathered is returned, or -1 if no rule has
            // fired yet.
            return (execCount > 0)? actionMask : -1;
        }

        /* returns the OR'd action bit-mask for all actions exec'd for this rule */
        return (execCount > 0)? actionMask : -1;

    }

    /**
     * Single-rule event run: it looks up only the account-specific rule, without a system-admin
     * fallback or a blank-ID check. Account and device are read from the event without being
     * checked.
     */
    public int executeRule(String ruleID, EventData ev)
    {

        /* no EventData */
        if (ev == null) {
            return -1;
        }

        /* no Account/device */
        String accountID = ev.getAccountID();
        Account acct = ev.getAccount();
        Device  dev  = ev.getDevice();
        
        /* total count of rules exec'd */
        int execCount = 0, actionMask = 0;

        /* execute rule */
        try {

            // lookup rule
            Rule rule = Rule.getRule(acct, ruleID); // account specific
            // A missing rule returns -1 with a warning.
            if (rule == null) {
                Print.logWarn("Rule not found: " + accountID + "/" + ruleID);
                return -1;
            }
            rule.setSystemRuleSettings(); // install system modifications to this rule
            
            // check if selector/rule is active
            if (!rule.isActive()) {
                Print.logWarn("Rule not active: " + accountID + "/" + ruleID);
                return -1;
            }

            // ignore if not matching CronMode
            if (this.cronMode && !rule.getIsCronRule()) {
                Print.logInfo("Skipping non-CronMode rule: " + accountID + "/" + ruleID);
                return -1;
            }
            if (!this.cronMode && rule.getIsCronRule()) {
                Print.logInfo("Skipping CronMode rule: " + accountID + "/" + ruleID);
                return -1;
            }

            // check rule selector
            if (!rule.hasSelector()) {
                Print.logWarn("Rule has no selector: " + accountID + "/" + ruleID);
                return -1;
            }

            // execute rule action (execution handled within 'executeSelector')
            int am = this.executeSelector(rule, ev);
            // execCount is at most 1 here, so the result is either this rule's positive mask or
            // -1.
            if ((am >= 0) && (am != 0)) {
                Print.logDebug("Rule Action: " + ruleID + " ==> 0x" + StringTools.toHexString(am,32));
                actionMask |= am;
                execCount++;
            } else {
                Print.logDebug("Rule Action: " + ruleID + " ==> (action ignored)");
            }

        } catch (DBException dbe) {
            Print.logError("Executing EventData Rule: " + dbe);
            return (execCount > 0)? actionMask : -1;
        }

        /* returns the OR'd action bit-mask for all actions exec'd for this rule */
        return (execCount > 0)? actionMask : -1;

    }
    
    // ------------------------------------------------------------------------

    public String getGeoCorridorDescription(Account acct, String corridorID)
    {
        // There are three outcomes: the corridor description, an empty string when no corridor is
        // found, or null when any Throwable is raised.
        try {
            GeoCorridor gc = GeoCorridor.getGeoCorridor(acct, corridorID);
            return (gc != null)? gc.getDescription() : ""; 
        } catch (Throwable t) {
            return null;
        }
    }
    
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    
    private static final String ARG_ACCOUNT[] = new String[] { "account", "acct"    };
    /**
     * Each array lists the interchangeable command-line keys for one option; for example, either
     * "device" or "dev" sets the device ID in main.
     */
    private static final String ARG_DEVICE[]  = new String[] { "device",  "dev"     };
    private static final String ARG_CODE[]    = new String[] { "code"               };
    private static final String ARG_GP[]      = new String[] { "gp",      "pt"      };
    private static final String ARG_EMAIL[]   = new String[] { "email"              };

    /**
     * Test driver: builds an in-memory EventData from command-line options and runs executeRules
     * with a factory in server mode.
     */
    public static void main(String args[]) 
    {
        // Configuration is initialized from the arguments before any RTConfig values are read
        // below.
        DBConfig.cmdLineInit(args,true);  // main
        // The mail thread model is set to "current" before any rule action might send mail.
        SendMail.SetThreadModel("current");

        /* arguments */
        EventRuleAction.DebugSetSendNotification(RTConfig.getBoolean(ARG_EMAIL,false));
        // Account and device both default to "demo" when their options are absent.
        String acctId = RTConfig.getString(ARG_ACCOUNT,"demo");
        String devId  = RTConfig.getString(ARG_DEVICE ,"demo");
        // The status code defaults to the constant shown when no code option is given.
        int    code   = RTConfig.getInt(ARG_CODE,0xF210);
        
        /* test location */
        GeoPoint gp = new GeoPoint(RTConfig.getString(ARG_GP,"35.12345/-142.12345"));
        
        /* testing */
        Print.sysPrintln("Account : " + acctId);
        Print.sysPrintln("Device  : " + devId);
        // Prints the code in hex and its name; a null default is passed for the name lookup.
        Print.sysPrintln("Code    : " + StatusCodes.GetHex(code) + " - " + StatusCodes.GetName(code,null));
        Print.sysPrintln("GeoPoint: " + gp);

        /* geozone lookup */
        Geozone gz = Geozone.getGeozone(acctId, null/*groupId*/, gp, true);

        /* EventData instance */
        EventData ev = (new EventData.Key(acctId,devId,DateTime.getCurrentTimeSec(),code)).getDBRecord();
        // When no geozone contains the point, both the address and the geozone ID become empty
        // strings.
        ev.setAddress(gz != null? gz.getDescription() : "");
        ev.setGeozoneID(gz != null? gz.getGeozoneID() : "");
        ev.setGeoPoint(gp);
        // Fixed sample values fill the remaining event fields.
        ev.setSpeedKPH(45.0);
        ev.setHeading(123.0);
        ev.setAltitude(457.0);
        ev.setOdometerKM(123456.0);
        ev.setDistanceKM(3456.0);

        /* execute rules */
        EventRuleFactory eventRuleFactory = new EventRuleFactory(new EventRuleAction());
        // The one-argument constructor leaves the factory in server mode, so only non-cron rules
        // for this device and status code are run.
        int am = eventRuleFactory.executeRules(ev);
        // A negative result means no rule produced a positive action mask.
        if (am < 0) {
            Print.sysPrintln("ExecuteRules: none");
        } else {
            Print.sysPrintln("ExecuteRules: 0x" + StringTools.toHexString(am,32));
        }

    }

}

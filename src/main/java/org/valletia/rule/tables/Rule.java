/*
 * Persists account-owned notification rules as rows of the Rule table, keyed by account ID and
 * rule ID, through a DBFactory that is built on first use. The first factory call also creates one
 * EventRuleFactory and hands it to Device. A rule whose selector has the form $SYSRULE("id") can
 * delegate to a rule of the system-admin account: each getter that takes a resolve flag looks that
 * rule up once per instance, caches it, and returns its value in place of this rule's own. Static
 * helpers evaluate selectors through the shared EventSelector, query rule ID lists with generated
 * SQL, and format rules as text. A command-line entry point runs delete, create, edit and list
 * actions in that fixed order.
 */
package org.valletia.rule.tables;

import java.io.EOFException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.valletia.db.AccountRecord;
import org.valletia.db.BasicPrivateLabel;
import org.valletia.db.DBConfig;
import org.valletia.db.RuleFactory;
import org.valletia.db.RuleFactoryAdapter;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.dbtools.DBConnection;
import org.valletia.dbtools.DBEdit;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBNotFoundException;
import org.valletia.dbtools.DBProvider;
import org.valletia.dbtools.DBSelect;
import org.valletia.dbtools.DBWhere;
import org.valletia.rule.EventRuleAction;
import org.valletia.rule.EventRuleFactory;
import org.valletia.rule.event.EventSelector;
import org.valletia.rule.selector.ParserException;
import org.valletia.rule.selector.Selector;
import org.valletia.util.DateTime;
import org.valletia.util.EnumTools;
import org.valletia.util.I18N;
import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
 * One row of the Rule table; plain getters read this row's own columns, and the resolve variants
 * may read a linked system-admin rule instead.
 */
public class Rule
    extends AccountRecord<Rule>
{

    // ------------------------------------------------------------------------

    /**
    *** SysAdmin-rule ID prefix
    **/
    public  static final String SYSTEM_RULE_PREFIX      = "";

    /* SysAdmin rule selector specification: $SYSRULE("ruleID") */
    public  static final String SYSADMIN_RULE_S         = "$SYSRULE(\"";
    /**
     * GetSysRuleIDFromSelector strips exactly the prefix and this suffix, so a spec must start and
     * end with them to be recognized.
     */
    public  static final String SYSADMIN_RULE_E         = "\")";

    // ------------------------------------------------------------------------
    
    /**
    *** Returns the SysAdmin rule ID if the selector was an administrative rule spec
    *** @param sel  The selector
    *** @return The name of the SysAdmin rule if the selector was an administrative rule spec, null otherwise
    **/
    public static String GetSysRuleIDFromSelector(String sel) {

        /* not a SysAdmin rule spec? */
        if (!StringTools.startsWithIgnoreCase(sel,SYSADMIN_RULE_S)) {
            return null;
        }
        // The prefix and suffix are matched without regard to case, so a lower-case $sysrule("
        // spec is accepted too.
        if (!StringTools.endsWithIgnoreCase(sel,SYSADMIN_RULE_E)) {
            return null;
        }
        // For $SYSRULE("overspeed") (21 characters) the 10-character prefix and 2-character suffix
        // are removed, so substring(10,19) yields overspeed.
        String sysRuleID = sel.substring(SYSADMIN_RULE_S.length(), sel.length() - SYSADMIN_RULE_E.length());
        // An empty spec such as $SYSRULE("") names no rule and is treated like a normal selector.
        if (sysRuleID.length() <= 0) {
            return null;
        }
        // A quote inside the extracted ID means the text between the outer markers held more than
        // one quoted value, such as a","b, which is rejected and logged.
        if (sysRuleID.indexOf('"') >= 0) {
            Print.logError("Invalid SysAdmin rule specification! " + sel);
            return null;
        }
        return sysRuleID;
        
    }

    // ------------------------------------------------------------------------

    /* rule factory */
    private static RuleFactory ruleFactory = null;
    /**
     * Called from getFactory, so the first use of the Rule table connects rule processing to
     * Device.
     */
    private static void initRuleFactory() {
        // The null check keeps later calls from replacing the factory that Device already holds.
        if (ruleFactory == null) {
            Print.logDebug("Initializing RuleFactory ...");
            ruleFactory = new EventRuleFactory(new EventRuleAction());
            Device.setRuleFactory(ruleFactory);
        }
    }

    // ------------------------------------------------------------------------

    /* table name */
    public static final String _TABLE_NAME              = "Rule";
    /**
     * The logical name is passed through the DB provider, which may map it to a different physical
     * table name.
     */
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    // ------------------------------------------------------------------------

    /* ruleID */
    public static final String FLD_ruleID               = "ruleID";     // key
    /* cron */
    public static final String FLD_isCronRule           = "isCronRule";
    /* rule tag */
    public static final String FLD_ruleTag              = "ruleTag";
    /* selector */
    public static final String FLD_selector             = "selector";
    /* actions */
    public static final String FLD_actionMask           = "actionMask";
    /**
     * Canned actions are stored as a string of up to 80 characters; the setter stores an empty
     * string instead of null.
     */
    public static final String FLD_cannedActions        = "cannedActions";
    /* rule priority */
    public static final String FLD_priority             = "priority";
    /* notify min */
    public static final String FLD_minNotifyAge         = "minNotifyAge"; // seconds
    /* email */
    public static final String FLD_notifyEmail          = "notifyEmail";
    /**
     * Subject and message columns are marked utf8 so notification text can use non-ASCII
     * characters.
     */
    public static final String FLD_emailSubject         = "emailSubject";
    public static final String FLD_emailText            = "emailText";
    /* sms */
    public static final String FLD_smsText              = "smsText";    // email text used if empty
    /* email options */
    public static final String FLD_useEmailWrapper      = "useEmailWrapper";
    /* disable rules */
    public static final String FLD_ruleDisable          = "ruleDisable";
    /* enable rules */
    public static final String FLD_ruleEnable           = "ruleEnable";
    /* send commands */
    public static final String FLD_sendCommand          = "sendCommand";
    /* description */
    public static final String FLD_description          = "description";
    /* enabled */
    public static final String FLD_isActive             = "isActive";

    // ------------------------------------------------------------------------
    
    private static DBField FieldInfo[] = {
        newField_accountID(true),
        new DBField(FLD_ruleID              , String.class  , DBField.TYPE_RULE_ID()            , "Rule ID"                           , "key=true"),
        new DBField(FLD_isCronRule          , boolean.class , "BOOLEAN"                         , "Is Cron Rule"                      , "edit=2"),
        new DBField(FLD_ruleTag             , String.class  , DBField.TYPE_STRING(24)           , "Rule Tag"                          , "edit=2"),
        new DBField(FLD_selector            , String.class  , "TEXT"                            , "Rule Selector"                     , "edit=2 editor=ruleSelector"),
        new DBField(FLD_actionMask          , int.class     , "UINT32"                          , "Action Mask"                       , "edit=2 format=X2 editor=ruleAction mask=RuleFactory$NotifyAction"),
        new DBField(FLD_cannedActions       , String.class  , DBField.TYPE_STRING(80)           , "Canned Actions"                    , "edit=2"),
        new DBField(FLD_priority            , int.class     , "UINT16"                          , "Priority"                          , "edit=2"),
        new DBField(FLD_minNotifyAge        , long.class    , "UINT32"                          , "Minimum Notify Age"                , "edit=2"),
        new DBField(FLD_notifyEmail         , String.class  , DBField.TYPE_EMAIL_LIST()         , "Notification EMail Address"        , "edit=2"),
        new DBField(FLD_emailSubject        , String.class  , "TEXT"                            , "EMail Subject"                     , "edit=2 utf8=true"),
        new DBField(FLD_emailText           , String.class  , "TEXT"                            , "EMail Message"                     , "edit=2 editor=textArea utf8=true"),
        new DBField(FLD_smsText             , String.class  , "TEXT"                            , "SMS Message"                       , "edit=2 editor=textArea utf8=true"),
        new DBField(FLD_useEmailWrapper     , boolean.class , "BOOLEAN"                         , "Use EMail Wrapper"                 , "edit=2"),
        new DBField(FLD_ruleDisable         , String.class  , DBField.TYPE_STRING(64)           , "Disabled Rules"                    , "edit=2"),
        new DBField(FLD_ruleEnable          , String.class  , DBField.TYPE_STRING(64)           , "Enabled Rules"                     , "edit=2"),
        new DBField(FLD_sendCommand         , String.class  , "TEXT"                            , "Send Commands"                     , "edit=2"),
        newField_isActive(),
        newField_description(),
        newField_lastUpdateTime(),
        newField_lastUpdateUser(true),
        newField_creationTime(),
    };

    // ------------------------------------------------------------------------

    private static DBFactory<Rule> factory = null;
    /**
     * Built lazily on first call; the Key class and the list and lookup helpers all go through
     * this method, so any of them triggers the setup below.
     */
    public static DBFactory<Rule> getFactory() {
        if (factory == null) {
            // The actionMask field definition names this enum in its mask attribute, and the enum
            // is registered before the factory is created from that field list.
            EnumTools.registerEnumClass(RuleFactory.NotifyAction.class);
            factory = DBFactory.createDBFactory(
                TABLE_NAME(), 
                FieldInfo, 
                DBFactory.KeyType.PRIMARY,
                Rule.class, 
                Key.class,
                true,
                true);
            // Declares Account as the parent table, linking every rule row to its owning account
            // row.
            factory.addParentTable(Account.TABLE_NAME());   // add link to parent Account
            initRuleFactory(); // initialize rule factory
        }
        return factory;
    }

    // ------------------------------------------------------------------------

    private boolean _sysRuleInit = false;
    /**
     * Cache for getSysRuleFromSelector; the separate _sysRuleInit flag lets a null result (no
     * spec, missing rule or read error) also be cached, so the lookup runs at most once per
     * instance and later selector changes are not seen.
     */
    private Rule    _sysRule     = null;

    // ------------------------------------------------------------------------

    public Rule() {
        super();
    }

    /**
     * Creates an instance bound to the given account/rule key; Key lowercases both parts.
     */
    public Rule(Key key) {
        super(key);
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the description for this table
    **/
    public static String getTableDescription(Locale loc) {
        // Looks up a localized description, falling back to the built-in English text when no
        // translation is found.
        I18N i18n = I18N.getI18N(Rule.class, loc);
        return i18n.getString("Rule.description", 
            "This table defines Account specific Rules."
            );
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Gets the Rule ID
    *** @return The Rule ID
    **/
    public String getRuleID() {
        // A missing key value is returned as an empty string, never null.
        String v = (String)this.getFieldValue(FLD_ruleID);
        return (v != null)? v : "";
    }

    /**
    *** Returns true if the ruleID starts with the SYSADMIN rule prefix<br> 
    *** (always false while the prefix is blank). 
    *** @return True if the SYSADMIN prefix matches the specified rule ID.
    **/
    public static boolean isSystemAdminRuleID(String ruleID) {
        // Blank IDs are never system-admin IDs; getRule(Account,...) uses this test to redirect
        // reads and getRule(...,create) to refuse creation.
        if (StringTools.isBlank(ruleID)) {
            return false;
        } else
        if (StringTools.isBlank(Rule.SYSTEM_RULE_PREFIX)) {
            // With a blank prefix every ID would match startsWith, so this branch makes the test
            // return false instead.
            return false;
        } else {
            // The prefix match is case-sensitive, while Key stores IDs lowercased.
            return ruleID.startsWith(Rule.SYSTEM_RULE_PREFIX);
        }
    }

    // ------------------------------------------------------------------------

    public Rule getSysRuleFromSelector() {
        // The plain getSelector is used, not the resolving one, so a linked rule's own $SYSRULE
        // spec is never followed; delegation is one level deep.
        if (!_sysRuleInit) {
            // The flag is set before the lookup so a DB error is not retried on every later getter
            // call.
            _sysRuleInit = true;
            _sysRule = null;
            String sysRuleID = Rule.GetSysRuleIDFromSelector(this.getSelector());
            if (!StringTools.isBlank(sysRuleID)) {
                try {
                    // The linked rule is always read from the system-admin account, whatever
                    // account owns this rule.
                    _sysRule = Rule.getRule(Account.getSystemAdminAccountID(), sysRuleID);
                } catch (DBException dbe) {
                    Print.logError("Error obtaining sysrule: " + sysRuleID + " [" + dbe + "]");
                }
            }
        }
        // Null when the selector holds no valid spec, the system-admin rule is missing, or the
        // read failed.
        return _sysRule;
    }

    // ------------------------------------------------------------------------

    public String getDescription() {
        // Returns only this row's own description; use getDescription(true) to follow a $SYSRULE
        // link.
        return super.getDescription();
    }

    /**
     * With resolve true and a linked rule found, that rule's own description is returned;
     * otherwise this row's description is used.
     */
    public String getDescription(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getDescription();
            }
        }
        return this.getDescription();
    }

    // ------------------------------------------------------------------------

    public boolean getIsCronRule() {
        // An unset column reads as a non-cron rule.
        Boolean v = (Boolean)this.getFieldValue(FLD_isCronRule);
        return (v != null)? v.booleanValue() : false;
    }

    public void setIsCronRule(boolean cron) {
        this.setFieldValue(FLD_isCronRule, cron);
    }

    /**
     * Same resolve pattern as the other resolving getters: the linked rule's plain value wins when
     * the link resolves, else this row's value.
     */
    public boolean getIsCronRule(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getIsCronRule();
            }
        }
        return this.getIsCronRule();
    }

    // ------------------------------------------------------------------------

    public boolean hasRuleTag() {
        // Since getRuleTag trims, a tag of only spaces counts as absent.
        return !StringTools.isBlank(this.getRuleTag());
    }

    public String getRuleTag() {
        String tag = (String)this.getFieldValue(FLD_ruleTag);
        // Tags are trimmed on both read and write, so stored and compared values carry no
        // surrounding whitespace.
        return StringTools.trim(tag);
    }

    public void setRuleTag(String tag) {
        this.setFieldValue(FLD_ruleTag, StringTools.trim(tag));
    }

    /**
     * The linked rule's trimmed tag is returned when resolve is true and the link resolves.
     */
    public String getRuleTag(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getRuleTag();
            }
        }
        return this.getRuleTag();
    }

    // ------------------------------------------------------------------------

    public boolean setSystemRuleSettings() {
        // Copies the linked rule's active flag, description, cron flag, tag, action mask, notify
        // age, canned actions, subject, email and SMS text onto this instance; selector, priority,
        // notify address, wrapper flag, enable/disable lists and commands are kept as they are.
        Rule sysRule = this.getSysRuleFromSelector();
        if (sysRule != null) {
            // -- get rule information from a sysadmin rule spec
            // -- this does not update the database (ie save)
            this.setIsActive(sysRule.getIsActive());
            this.setDescription(sysRule.getDescription());
            this.setIsCronRule(sysRule.getIsCronRule());
            this.setRuleTag(sysRule.getRuleTag());
            this.setActionMask(sysRule.getActionMask());
            this.setMinNotifyAge(sysRule.getMinNotifyAge());
            this.setCannedActions(sysRule.getCannedActions());
            this.setEmailSubject(sysRule.getEmailSubject());
            this.setEmailText(sysRule.getEmailText());
            this.setSmsText(sysRule.getSmsText());
            // Both branches return false, so callers cannot use the result to tell whether values
            // were copied; call save to persist the copied values.
            return false; // in-memory only
        }
        return false; // unchanged
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if a Rule Selector is defined
    *** @return True if a Rule Selector is defined
    **/
    public boolean hasSelector() {
        // Because getSelector trims, a selector of only whitespace counts as no selector.
        return !this.getSelector().equals("");
    }
    
    public String getSelector() {
        String v = (String)this.getFieldValue(FLD_selector);
        return StringTools.trim(v);
    }

    public void setSelector(String selector) {
        this.setFieldValue(FLD_selector, StringTools.trim(selector));
    }

    public String getSelector(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getSelector();
            }
        }
        return this.getSelector();
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the Rule Action Mask (NotifyAction flags)
    *** @return The Rule Action Mask (NotifyAction flags)
    **/
    public int getActionMask() {
        Integer v = (Integer)this.getFieldValue(FLD_actionMask);
        // The stored mask is passed through ValidateActionMask on read as well as on write; an
        // unset column reads as 0.
        return (v != null)? RuleFactoryAdapter.ValidateActionMask(v.intValue()) : 0;
    }

    public void setActionMask(int actionMask) {
        // The mask is normalized before it is stored, so the column holds the validated value
        // rather than the raw argument.
        this.setFieldValue(FLD_actionMask, RuleFactoryAdapter.ValidateActionMask(actionMask));
    }

    /**
     * Returns the linked rule's validated mask when the link resolves, else this row's.
     */
    public int getActionMask(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getActionMask();
            }
        }
        return this.getActionMask();
    }

    // ------------------------------------------------------------------------

    public boolean hasCannedActions() {
        // Blank canned actions (empty or whitespace) count as none.
        return !StringTools.isBlank(this.getCannedActions());
    }

    public String getCannedActions() {
        String v = (String)this.getFieldValue(FLD_cannedActions);
        return (v != null)? v : "";
    }

    public void setCannedActions(String s) {
        this.setFieldValue(FLD_cannedActions, (s != null)? s : "");
    }

    public String getCannedActions(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getCannedActions();
            }
        }
        return this.getCannedActions();
    }

    // ------------------------------------------------------------------------

    public int getPriority() {
        Integer v = (Integer)this.getFieldValue(FLD_priority);
        // An unset priority reads as 0; the setter stores the value without range checks.
        return (v != null)? v.intValue() : 0;
    }

    public void setPriority(int v) {
        this.setFieldValue(FLD_priority, v);
    }

    /**
     * Priority follows the same one-level delegation as the other resolving getters.
     */
    public int getPriority(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getPriority();
            }
        }
        return this.getPriority();
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the minimum age (in seconds) that has to pass before an notification is sent
    *** for a given rule.  If <= 0, then this feature is disabled.
    *** @return The minimum age (in seconds) that has to pass before an notification is sent
    **/
    public long getMinNotifyAge() {
        Long v = (Long)this.getFieldValue(FLD_minNotifyAge);
        // An unset column reads as 0, which disables the minimum-age check in
        // elapsedMinimumNotifyAge.
        return (v != null)? v.longValue() : 0L;
    }

    public void setMinNotifyAge(long timeSec) {
        // Negative ages are clamped to 0, which turns the check off rather than storing a negative
        // interval.
        this.setFieldValue(FLD_minNotifyAge, ((timeSec >= 0L)? timeSec : 0L));
    }

    /**
     * Decides whether enough time has passed since this rule last triggered for the account; a
     * null account is refused with false.
     */
    public boolean elapsedMinimumNotifyAge(Account account) {
        if (account == null) {
            return false;
        }

        // -- minimum notification age
        long minAge = this.getMinNotifyAge();
        // Checked before any DB access, so rules without a minimum age never query RuleTrigger.
        if (minAge <= 0L) {
            // -- no minimum age elapsed requirement
            return true; 
        }

        /* last time rule triggered */
        long lastTriggerTimeSec = 0L;
        try {
            // The last trigger time for this rule ID and account, in seconds, comes from
            // RuleTrigger; 0 or less means no earlier trigger exists.
            lastTriggerTimeSec = RuleTrigger.getLastRuleTriggerTime(account, this.getRuleID());
            if (lastTriggerTimeSec <= 0L) {
                return true; // not found, approve
            }
        } catch (DBException dbe) {
            Print.logError("Unable to get last RuleTrigger time: " + dbe);
            // A failed lookup lets the notification through rather than blocking it.
            return true; // error occured, approve
        }
        
        /* elapsed since last trigger? */
        long nowTimeSec  = DateTime.getCurrentTimeSec();
        // Example: minAge 600, last trigger at 1000, now 1300 gives elapsed 300, so the
        // notification is skipped; at now 1700, elapsed 700 is at least 600 and it is approved.
        long elapsedTime = nowTimeSec - lastTriggerTimeSec;
        if (elapsedTime >= minAge) {
            // -- minimum age has occured, approve
            return true;
        }

        /* skip */
        Print.logInfo("Skipping notification, recently notified " + elapsedTime + " seconds ago");
        return false;

    }

    /**
     * Same test as the Account version, but the last trigger time is looked up per device, so each
     * device has its own minimum-age window.
     */
    public boolean elapsedMinimumNotifyAge(Device device) {
        if (device == null) {
            return false;
        }

        // -- minimum notification age
        long minAge = this.getMinNotifyAge();
        if (minAge <= 0L) {
            // -- no minimum age elapsed requirement
            return true; 
        }

        /* last time rule triggered */
        long lastTriggerTimeSec = 0L;
        try {
            // Device-specific lookup; the rest of the decision matches the Account version step by
            // step.
            lastTriggerTimeSec = RuleTrigger.getLastRuleTriggerTime(device, this.getRuleID());
            if (lastTriggerTimeSec <= 0L) {
                return true; // not found, approve
            }
        } catch (DBException dbe) {
            Print.logError("Unable to get last RuleTrigger time: " + dbe);
            return true; // error occured, approve
        }
        
        /* elapsed since last trigger? */
        long nowTimeSec  = DateTime.getCurrentTimeSec();
        long elapsedTime = nowTimeSec - lastTriggerTimeSec;
        if (elapsedTime >= minAge) {
            // -- minimum age has occured, approve
            return true;
        }

        /* skip */
        Print.logInfo("Skipping notification, recently notified " + elapsedTime + " seconds ago");
        return false;

    }

    /**
     * Checks by the event's device; a null event is refused.
     */
    public boolean elapsedMinimumNotifyAge(EventData ev) {
        if (ev == null) {
            return false;
        } else {
            // If the event has no device, the Device overload receives null and returns false.
            return this.elapsedMinimumNotifyAge(ev.getDevice());
        }
    }

    // ------------------------------------------------------------------------

    public String getNotifyEmail() {
        // Stored as an email list column; null is read and written as an empty string.
        String v = (String)this.getFieldValue(FLD_notifyEmail);
        return (v != null)? v : "";
    }

    public void setNotifyEmail(String s) {
        this.setFieldValue(FLD_notifyEmail, (s != null)? s : "");
    }
    
    // ------------------------------------------------------------------------

    public String getEmailSubject() {
        // Subject is kept as given, without newline encoding, unlike the email and SMS bodies.
        String v = (String)this.getFieldValue(FLD_emailSubject);
        return (v != null)? v : "";
    }

    public void setEmailSubject(String s) {
        this.setFieldValue(FLD_emailSubject, (s != null)? s : "");
    }

    public String getEmailSubject(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getEmailSubject();
            }
        }
        return this.getEmailSubject();
    }

    // ------------------------------------------------------------------------

    public String getEmailText() {
        // Returns the stored, newline-encoded form; listRule decodes it with
        // StringTools.decodeNewline before printing.
        String v = (String)this.getFieldValue(FLD_emailText);
        return (v != null)? v : "";
    }

    public void setEmailText(String s) {
        // Newlines are encoded before storage so multi-line bodies fit the stored format; null
        // becomes an empty string.
        this.setFieldValue(FLD_emailText, (s != null)? StringTools.encodeNewline(s) : "");
    }

    /**
     * Returns the linked rule's stored (encoded) email text when the link resolves.
     */
    public String getEmailText(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getEmailText();
            }
        }
        return this.getEmailText();
    }

    // ------------------------------------------------------------------------

    public String getSmsText() {
        // Returns the newline-encoded stored form, as for the email text.
        String v = (String)this.getFieldValue(FLD_smsText);
        return (v != null)? v : "";
    }

    public void setSmsText(String s) {
        // Encoded the same way as the email text so both bodies share one stored format.
        this.setFieldValue(FLD_smsText, (s != null)? StringTools.encodeNewline(s) : "");
    }

    public String getSmsText(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getSmsText();
            }
        }
        return this.getSmsText();
    }

    // ------------------------------------------------------------------------

    public static String CreateDefaultSmsText(String subject, String body, String sms) {
        // An explicit SMS text wins; otherwise subject and body are joined with a space. Example:
        // blank SMS, subject Alert, body Speed plus newline plus High gives Alert Speed High. All
        // three blank gives an empty string.
        String resp = "";
        if (!StringTools.isBlank(sms)) {
            // -- explicitly defined SMS text
            resp = StringTools.trim(sms).replace('\n',' ').trim();
        } else {
            // -- build SMS text from EMail subject/body
            subject = StringTools.trim(subject);
            body    = StringTools.trim(body);
            // Actual newline characters become spaces and the result is trimmed, so a blank
            // subject or body leaves no stray leading or trailing space.
            String s = subject + " " + body;
            resp = StringTools.trim(s).replace('\n',' ').trim();
        }
        return resp;
    }

    /**
     * Builds the SMS text from this rule's fields, or from the linked rule's fields when resolve
     * is true and the link resolves.
     */
    public String getDefaultSmsText(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                // resolve is false on the linked rule so its own $SYSRULE spec is not followed.
                String resp = sysRule.getDefaultSmsText(false/*!resolve*/);
                return resp;
            }
        }
        // The stored subject, email text and SMS text are passed as read by their getters.
        String resp = CreateDefaultSmsText(this.getEmailSubject(), this.getEmailText(), this.getSmsText());
        return resp;
    }

    // ------------------------------------------------------------------------

    public boolean getUseEmailWrapper() {
        Boolean v = (Boolean)this.getFieldValue(FLD_useEmailWrapper);
        // An unset column reads as true, so rows without a value use the email wrapper by default.
        return (v != null)? v.booleanValue() : true;
    }

    public void setUseEmailWrapper(boolean v) {
        this.setFieldValue(FLD_useEmailWrapper, v);
    }

    public boolean getUseEmailWrapper(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getUseEmailWrapper();
            }
        }
        return this.getUseEmailWrapper();
    }

    // ------------------------------------------------------------------------

    public String getRuleDisable() {
        // Disable list is a string of up to 64 characters; null is read and written as an empty
        // string.
        String v = (String)this.getFieldValue(FLD_ruleDisable);
        return (v != null)? v : "";
    }

    public void setRuleDisable(String s) {
        this.setFieldValue(FLD_ruleDisable, (s != null)? s : "");
    }

    public String getRuleDisable(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getRuleDisable();
            }
        }
        return this.getRuleDisable();
    }

    // ------------------------------------------------------------------------

    public String getRuleEnable() {
        // Enable list mirrors the disable list: same 64-character column and null-to-empty
        // handling.
        String v = (String)this.getFieldValue(FLD_ruleEnable);
        return (v != null)? v : "";
    }

    public void setRuleEnable(String s) {
        this.setFieldValue(FLD_ruleEnable, (s != null)? s : "");
    }

    public String getRuleEnable(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getRuleEnable();
            }
        }
        return this.getRuleEnable();
    }

    // ------------------------------------------------------------------------

    public String getSendCommand() {
        // Commands are kept in a TEXT column; null is read and written as an empty string.
        String v = (String)this.getFieldValue(FLD_sendCommand);
        return (v != null)? v : "";
    }

    public void setSendCommand(String s) {
        this.setFieldValue(FLD_sendCommand, (s != null)? s : "");
    }

    public String getSendCommand(boolean resolve) {
        if (resolve) {
            Rule sysRule = this.getSysRuleFromSelector();
            if (sysRule != null) {
                return sysRule.getSendCommand();
            }
        }
        return this.getSendCommand();
    }

    // ------------------------------------------------------------------------

    public String toString() {
        // Formatted as accountID/ruleID, the same form used in the command-line and error
        // messages.
        return this.getAccountID() + "/" + this.getRuleID();
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues() {
        // Runs on new, unsaved records; getRule(...,create) calls it after the key and account are
        // set, so the rule ID and account are already available here.
        this.setIsActive(true);
        // The rule ID comes from the key, so a record created through Key shows its own ID in the
        // default description.
        this.setDescription("New Rule [" + this.getRuleID() + "]");
        // Passed through ValidateActionMask by setActionMask, like any other mask value.
        this.setActionMask(263);
        
        // -- defer to Account defaults for email subject/text
        Account account = this.getAccount();
        // Without an account or private label the defaults below fall back to leaving subject and
        // text unset.
        BasicPrivateLabel pl = (account != null)? account.getPrivateLabel() : null;
        if ((pl != null) && pl.getEventNotificationDefault()) {
            this.setEmailSubject(pl.getEventNotificationSubject());
            this.setEmailText(pl.getEventNotificationBody());
            this.setUseEmailWrapper(false);
        } else {
            // The wrapper flag ends up false on both branches, overriding the getter's default of
            // true.
            this.setUseEmailWrapper(false);
        }

        // -- super-class
        super.setRuntimeDefaultValues();
        
    }

    // ------------------------------------------------------------------------

    /* get instance for EventSelector */
    public static EventSelector getEventSelector() {
        // All selector helpers below share this one EventSelector instance.
        return EventSelector.getInstance();
    }

    // ------------------------------------------------------------------------

    /* check rule syntax */
    public static boolean checkSelectorSyntax(String selector) {
        // Only parses the selector; no event, device or account is evaluated.
        return Rule.getEventSelector().checkSyntax(selector);
    }

    // ------------------------------------------------------------------------

    /* return selector result */
    public static Selector.Result getSelectorResult(String selector, EventData ev) throws ParserException {
        return Rule.getEventSelector().getResult(selector, ev);
    }

    /* return non-null selector result matching the specified event */
    public static boolean isSelectorMatch(String selector, EventData ev) throws ParserException {
        // A null result from the selector is treated as no match; parse errors propagate as
        // ParserException.
        Selector.Result selResult = Rule.getSelectorResult(selector, ev);
        // Same null-means-no-match rule is used by the Device and Account overloads below.
        return (selResult != null)? selResult.isMatch() : false;
    }

    // ------------------------------------------------------------------------

    /* return selector result */
    public static Selector.Result getSelectorResult(String selector, Device dev) throws ParserException {
        return Rule.getEventSelector().getResult(selector, dev);
    }

    /* return non-null selector result matching the specified device */
    public static boolean isSelectorMatch(String selector, Device dev) throws ParserException {
        Selector.Result selResult = Rule.getSelectorResult(selector, dev);
        return (selResult != null)? selResult.isMatch() : false;
    }

    // ------------------------------------------------------------------------

    /* return selector result */
    public static Selector.Result getSelectorResult(String selector, Account a) throws ParserException {
        return Rule.getEventSelector().getResult(selector, a);
    }

    /* return non-null selector result matching the specified account */
    public static boolean isSelectorMatch(String selector, Account a) throws ParserException {
        Selector.Result selResult = Rule.getSelectorResult(selector, a);
        return (selResult != null)? selResult.isMatch() : false;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if the specified Rule exists
    *** @param accountID  The Account ID
    *** @param ruleID     The Rule ID
    *** @return True if the specified Rule exists
    **/
    public static boolean exists(String accountID, String ruleID)
        throws DBException {
        // Null IDs return false without touching the database; Key lowercases both IDs before the
        // lookup.
        if ((accountID != null) && (ruleID != null)) {
            // Rule IDs are matched in lowercase, so exists("ACME","Speed") looks up acme/speed.
            Key ruleKey = new Key(accountID, ruleID);
            return ruleKey.exists();
        } else {
            return false;
        }
    }
    
    /**
    *** Static instantiator for a Rule
    *** @param accountID  The Account ID
    *** @param ruleID     The Rule ID
    *** @return The Rule instance
    **/
    public static Rule getRule(String accountID, String ruleID)
        throws DBException {
        // Blank IDs are reported as DBException rather than returning null; null is returned only
        // when the row does not exist.
        if (StringTools.isBlank(accountID)) {
            throw new DBException("AccountID is blank/null");
        } else
        if (StringTools.isBlank(ruleID)) {
            throw new DBException("RuleID is blank/null");
        } else {
            Key key = new Key(accountID, ruleID);
            // Existence is checked first so a missing rule yields null instead of an exception
            // from the record read.
            if (key.exists()) {
                return key.getDBRecord(true); // may throw DBException
            } else {
                return null;
            }
        }
    }

    /**
    *** Static instantiator for a Rule
    *** @param account  The Account of the Rule instance
    *** @param ruleID   The Rule ID
    *** @return The Rule instance
    **/
    public static Rule getRule(Account account, String ruleID)
        throws DBException {

        /* 'account' specified? */
        if (account == null) {
            throw new DBNotFoundException("Account not specified.");
        }

        /* get AccountID */
        String accountID;
        // A system-admin rule ID requested by a non-admin account is read from the system-admin
        // account instead; isSystemAdminRuleID returns false for blank IDs, so this runs safely
        // before the blank check below.
        if (isSystemAdminRuleID(ruleID) && !account.isSystemAdmin()) {
            accountID = Account.getSystemAdminAccountID();
            if (StringTools.isBlank(accountID)) {
                throw new DBException("SystemAdmin AccountID is blank/null");
            }
        } else {
            // Otherwise the rule is read from the caller's own account.
            accountID = account.getAccountID();
        }

        /* check RuleID */
        if (StringTools.isBlank(ruleID)) {
            throw new DBException("RuleID is blank/null");
        }

        /* get Rule instance */
        Key key = new Key(accountID, ruleID);
        if (key.exists()) {
            Rule rule = key.getDBRecord(true); // may throw DBException
            if (rule != null) {
                // The account object is attached only when the rule belongs to it, so a
                // system-admin rule read for another account is not bound to that account.
                if ((account != null) && accountID.equals(rule.getAccountID())) {
                    rule.setAccount(account);
                }
                return rule;
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
    *** Gets/Creates a Rule of the Name 'accountID/ruleID'.<br>
    *** If the Rule already exists, and the 'create' flag is true, an exception will be thrown
    *** If the Rule does not exist, and the 'create' flag is false, an exception will be thrown
    *** @param account  The Rule Account
    *** @param ruleID   The Rule ID
    *** @param create   If the Rule-ID does not exist, true to create a new one, or false to 
    ***                  throw an exception if a non-existent Rule is requested,
    *** @return The existing, or newly created, Rule<BR>
    *** @throws DBException if an error occurs
    ***/
    public static Rule getRule(Account account, String ruleID, boolean create)
        throws DBException {

        /* 'account' specified? */
        if (account == null) {
            // Unlike getRule(Account,String), a null account here raises a plain DBException.
            throw new DBException("Account not specified.");
        }

        /* get AccountID */
        String accountID = account.getAccountID();

        /* check RuleID */
        if (StringTools.isBlank(ruleID)) {
            throw new DBException("RuleID not specified.");
        }
    
        /* can create Rule-ID? */
        if (isSystemAdminRuleID(ruleID) && !account.isSystemAdmin()) {
            // Non-admin accounts may neither create nor read rules with a system-admin ID through
            // this method, so the redirect in getRule(Account,String) is never reached from here.
            throw new DBException("RuleID not allowed for non system admin.");
        }
    
        /* get Rule */
        Rule rule = null;
        Key key = new Key(accountID, ruleID);
        // The existence check always uses the caller's own account ID.
        if (!key.exists()) {
            // -- Rule-ID does not exist in database
            if (create) {
                // The record is built in memory only; createNewRule saves it.
                rule = key.getDBRecord();
                rule.setAccount(account);
                rule.setCreationDefaultValues();
                return rule;
            } else {
                // Without create, a missing rule is an error here instead of a null return.
                throw new DBException("Rule-ID does not exists '" + key + "'");
            }
        } else {
            // -- Rule-ID already exists in the database
            if (create) {
                // With create, an existing rule is an error, so existing data is never overwritten
                // by defaults.
                throw new DBException("Rule-ID already exists '" + key + "'");
            } else {
                // Delegates to the two-argument lookup, which also attaches the account to the
                // loaded rule.
                rule = Rule.getRule(account, ruleID);
                if (rule == null) {
                    throw new DBException("Unable to read existing Rule-ID '" + key + "'");
                }
                return rule;
            }
        }

    }
    
    /**
    *** Creates/Saves a new Rule
    *** @param account  The Rule Account
    *** @param ruleID   The Rule ID
    *** @return The new Rule
    **/
    public static Rule createNewRule(Account account, String ruleID)
        throws DBException {
        // getRule with create true either returns a new record or throws, so save runs only for a
        // rule that did not exist before.
        Rule rule = Rule.getRule(account, ruleID, true); // may throw DBException
        if (rule != null) {
            rule.save(); // may throw DBException
        }
        return rule;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns a set of matching RuleIDs for the specified account.
    *** @param accountID          The Account ID from which to return matching RuleIDs
    *** @param hasFlags           True to only return 'active' rules
    *** @param allCronTypes       True to include Rules for all cronTypes
    *** @param inclSysAdmin       True to also include active SysAdmin rules
    *** @return A Collection of matching RuleID strings
    **/
    public static Collection<String> getRuleIDs(String accountID, boolean hasFlags, boolean allCronTypes, boolean inclSysAdmin)
        throws DBException {
        // allCronTypes true maps to cronType -1 (no cron filter); false maps to 0, which keeps
        // only non-cron rules. No tag filter is applied, and IDs come back in ruleID order.
        Vector<String> list = new Vector<String>();
        _getRuleIDs(accountID, list, null, hasFlags, allCronTypes?-1:0, inclSysAdmin, null);
        return list;
    }

    /**
    *** Returns a set of all RuleIDs for the specified account.
    *** all Cron-Fields
    *** @param accountID          The Account ID from which to return matching RuleIDs
    *** @param inclSysAdmin       True to also include active SysAdmin rules
    *** @return A Collection of matching RuleID strings
    **/
    public static Collection<String> getAllRuleIDs(String accountID, boolean inclSysAdmin)
        throws DBException {
        // hasFlags false means inactive rules are included as well.
        return Rule.getRuleIDs(accountID, false, true, inclSysAdmin);
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns a set of all active RuleIDs+Descriptions for the SystemAdmin account.
    *** @param allCronTypes True to also include Rules for all cronTypes
    *** @return A Map containing the RuleIDs+Descriptions for the SystemAdmin account.
    **/
    public static Map<String,String> getSystemAdminRuleIDMap(boolean allCronTypes)
        throws DBException {

        /* get all SysAdmin system rules */
        String sysAccountID = Account.getSystemAdminAccountID();
        Map<String,String> sysrules = new HashMap<String,String>();
        // Only active rules of the system-admin account are collected into the map as ruleID to
        // description; a blank system-admin account ID makes _getRuleIDs return early, giving an
        // empty map.
        _getRuleIDs(sysAccountID, null, sysrules, true, allCronTypes?-1:0, false, null);

        /* return map */
        return sysrules;

    }

    // ------------------------------------------------------------------------

    private static void _getRuleIDs(String accountID, List<String> ruleIDList, Map<String,String> ruleIDMap, 
        boolean hasFlags, int cronType, boolean inclSysAdmin, String ruleTag)
        throws DBException {

        /* no arguments? */
        if ((ruleIDList == null) && (ruleIDMap == null)) {
            // -- no place to put the results
            return;
        }

        /* no account? */
        if (StringTools.isBlank(accountID)) {
            // -- return nothing
            return;
        }

        /* sysadmin? */
        if (inclSysAdmin && AccountRecord.isSystemAdminAccountID(accountID)) {
            // -- the sysadmin rules are already the account's own rules
            inclSysAdmin = false;
        }

        /* read rule ids */
        DBConnection dbc = null;
        // Results go into the list, the map, or both, in ascending ruleID order; the statement,
        // result set and connection are opened inside the try and closed in the finally block.
        Statement stmt = null;
        ResultSet rs = null;
        try {

            /* select */
            DBSelect<Rule> dsel = new DBSelect<Rule>(Rule.getFactory());
            // Only the ID and description columns are read, which is all that the list and map
            // need.
            dsel.setSelectedFields(new String[] { FLD_ruleID, FLD_description });
            dsel.setOrderByFields(new String[] { FLD_ruleID });

            /* where */
            DBWhere dwhr = dsel.createDBWhere();
            // Normalizes cronType: any negative value gives -1 (no filter), 0 gives 0 (non-cron
            // only), any positive value gives 1 (cron only).
            int ct = (cronType < 0)? -1 : ((cronType == 0)? 0 : 1);
            // Example: cronType 0 gives ct 0, adding isCronRule = 0 to the WHERE clause.
            String crontypeWhere = (ct >= 0)? dwhr.EQ(FLD_isCronRule,ct) : null;
            // A tag condition is added only for a non-blank tag.
            String tagWhere      = (!StringTools.isBlank(ruleTag))? dwhr.EQ(FLD_ruleTag,ruleTag) : null;
            // The AND form is used only when a condition beyond the account ID applies; conditions
            // that do not apply are passed as null, and hasFlags restricts to rows whose isActive
            // is non-zero.
            if (hasFlags || (crontypeWhere != null) || (tagWhere != null)) {
                dwhr.append(dwhr.AND(
                    dwhr.EQ(FLD_accountID,accountID),
                    ((hasFlags)?dwhr.NE(FLD_isActive,0)  : null),
                    crontypeWhere,
                    tagWhere
                    ));
            } else {
                // With no extra conditions, every rule of the account is selected.
                dwhr.append(dwhr.EQ(FLD_accountID,accountID));
            }

            /* including sysadmin rules? */
            if (inclSysAdmin) {
                String sysAccountID = Account.getSystemAdminAccountID();
                if (!StringTools.isBlank(sysAccountID)) {
                    // Appends an OR branch for the system-admin account's rules; those are always
                    // limited to active rows, whatever hasFlags says, and use the same cron and
                    // tag conditions as the account's own rules.
                    dwhr.append(dwhr.OR_(dwhr.AND(
                        dwhr.EQ(FLD_accountID,sysAccountID),
                        dwhr.NE(FLD_isActive,0),
                        crontypeWhere,
                        tagWhere
                        )));
                }
            }

            /* set where clause */
            dsel.setWhere(dwhr.WHERE(dwhr.toString()));

            /* execute */
            dbc = DBConnection.getDefaultConnection();
            // Runs on the default connection; a SQLException from here or while reading rows is
            // rethrown as DBException below.
            stmt = dbc.execute(dsel.toString()); // may throw SQLException
            rs = stmt.getResultSet();
            while (rs.next()) {
                String ruleID = rs.getString(FLD_ruleID);
                if (ruleIDList != null) {
                    ruleIDList.add(ruleID);
                }
                if (ruleIDMap != null) {
                    // The map keeps one description per rule ID; a repeated ID replaces the
                    // earlier entry.
                    ruleIDMap.put(ruleID, rs.getString(FLD_description));
                }
            }

        } catch (SQLException sqe) {

            throw new DBException("Getting Account Rule List", sqe);

        } finally {

            // Each close is attempted separately and its errors ignored, so a failing close cannot
            // hide the original exception or skip the others.
            try { if (rs != null) { rs.close(); } } catch (Throwable t) {/*ignore*/}
            try { if (stmt != null) { stmt.close(); } } catch (Throwable t) {/*ignore*/}
            // The connection is released on success and failure alike.
            DBConnection.release(dbc);

        }

    }

    // ------------------------------------------------------------------------

    public static StringBuffer listRules(String accountID, String ruleTag, int indent, StringBuffer sb) 
        throws DBException {
        // A null buffer is replaced with a new one; the buffer passed in or created here is
        // returned so calls can be chained.
        if (sb == null) { sb = new StringBuffer(); }
        // Lists every rule of the account, active or not and of any cron type, without
        // system-admin rules.
        Collection<String> ruleList = Rule.getRuleIDs(accountID, false, true, false);
        if (!ListTools.isEmpty(ruleList)) {
            for (String ruleID : ruleList) {
                // Each rule is indented two columns deeper than the header level; the tag filter
                // is applied per rule inside listRule.
                Rule.listRule(accountID, ruleID, ruleTag, indent + 2, sb);
            }
        } else {
            // No Rules is printed only when the account has no rules at all; if the tag filters
            // out every rule, nothing is appended.
            String pad = StringTools.replicateString(" ", indent);
            sb.append(pad).append("---------------------------------------\n");
            sb.append(pad).append("No Rules\n");
        }
        return sb;
    }
    
    public static StringBuffer listRule(String accountID, String ruleID, String ruleTag, int indent, StringBuffer sb) 
        throws DBException {
        if (sb == null) { sb = new StringBuffer(); }
        // Builds the key directly, so the system-admin redirect of getRule(Account,String) does
        // not apply here.
        Key ruleKey = new Key(accountID, ruleID);
        if (ruleKey.exists()) {
            Rule rule = ruleKey.getDBRecord(true);
            // The tag compares without regard to case; a non-matching rule is skipped without any
            // output.
            if (!StringTools.isBlank(ruleTag) && !ruleTag.equalsIgnoreCase(rule.getRuleTag())) {
                return sb;
            }
            Rule.listRule(rule, indent, sb);
        } else {
            String pad = StringTools.replicateString(" ", indent);
            sb.append(pad).append("---------------------------------------\n");
            sb.append(pad).append("Rule does not exists: " + accountID + "/" + ruleID + "\n");
        }
        return sb;
    }

    /**
     * Appends a separator line and then the rule's fields, each line prefixed with the indent; a
     * null rule writes a short marker instead.
     */
    public static StringBuffer listRule(Rule rule, int indent, StringBuffer sb) 
        throws DBException {
        if (sb == null) { sb = new StringBuffer(); }
        // Indentation is built from repeated spaces, indent characters wide.
        String pad = StringTools.replicateString(" ", indent);
        sb.append(pad).append("---------------------------------------\n");
        if (rule != null) {
            sb.append(pad).append("Rule          : " + rule.getRuleID() + "\n");
            sb.append(pad).append("  Description : " + rule.getDescription() + "\n");
            sb.append(pad).append("  IsActive    : " + rule.getIsActive() + "\n");
            sb.append(pad).append("  IsCronRule  : " + rule.getIsCronRule() + "\n");
            sb.append(pad).append("  RuleTag     : " + rule.getRuleTag() + "\n");
            sb.append(pad).append("  Selector    : " + rule.getSelector() + "\n");
            sb.append(pad).append("  ActionMask  : " + rule.getActionMask() + "\n");
            sb.append(pad).append("  NotifyEMail : " + rule.getNotifyEmail() + "\n");
            sb.append(pad).append("  EMailSubject: " + rule.getEmailSubject() + "\n");
            sb.append(pad).append("  EMailBody   : " + "\n");
            // Stored bodies are newline-encoded, so they are decoded and split into lines, each
            // printed with a > marker.
            for (String line : StringTools.split(StringTools.decodeNewline(rule.getEmailText()),'\n')) {
                sb.append(pad).append("    > " + line + "\n");
            }
            sb.append(pad).append("  SMSText     : " + "\n");
            for (String line : StringTools.split(StringTools.decodeNewline(rule.getSmsText()),'\n')) {
                sb.append(pad).append("    > " + line + "\n");
            }
        } else {
            sb.append(pad).append("(null rule specified)\n");
        }
        return sb;
    }

    // ------------------------------------------------------------------------

    public boolean clearRuleListEntries() {
        // Delegates to RuleList for this rule's account and rule IDs, returning its result.
        return RuleList.clearRuleListEntries(this.getAccountID(), this.getRuleID());
    }

    public void setSingleDeviceRuleListEntry(String deviceID, int codeID) {
        // Delegates to RuleList with this rule's IDs; main calls it with device ID * and the code
        // option after creating a rule.
        RuleList.setSingleDeviceRuleListEntry(this.getAccountID(), this.getRuleID(), deviceID, codeID);
    }

    public void setSingleGroupRuleListEntry(String groupID, int codeID) {
        // Group variant of the single-entry call, delegating to RuleList with this rule's IDs.
        RuleList.setSingleGroupRuleListEntry(this.getAccountID(), this.getRuleID(), groupID, codeID);
    }
   
    // ------------------------------------------------------------------------

    // command-line arguments
    private static final String ARG_ACCOUNT[]   = new String[] { "account", "acct" };
    /**
     * Each array holds the option names that main passes to RTConfig for one option.
     */
    private static final String ARG_RULE[]      = new String[] { "rule" };
    private static final String ARG_CREATE[]    = new String[] { "create" };
    private static final String ARG_EDIT[]      = new String[] { "edit", "ed" };
    private static final String ARG_DELETE[]    = new String[] { "delete" };
    private static final String ARG_LIST[]      = new String[] { "list" };
    /**
     * Prints the option summary and always exits the process with status 1.
     */
    private static void usage() {
        Print.logInfo("Usage:");
        Print.logInfo("  java ... " + Rule.class.getName() + " {options}");
        Print.logInfo("Common Options:");
        Print.logInfo("  -account=<id>      Acount ID which owns Rule");
        Print.logInfo("  -rule=<id>         Rule ID which owns Rule");
        Print.logInfo("  -create            Create a new Device");
        Print.logInfo("  -edit              Edit an existing (or newly created) Rule");
        Print.logInfo("  -delete            Delete specified Rule");
        Print.logInfo("  -list[=tag]        List defined rules [matching tag]");
        System.exit(1);
    }
    /**
     * Actions run in a fixed order: delete (then exit), create, edit (then exit), list; create and
     * edit can be combined because create marks the rule as existing.
     */
    public static void main(String argv[]) {
        // Loads configuration and command-line properties before any option or database access.
        DBConfig.cmdLineInit(argv,true);  // main

        /* arguments */
        String accountID = RTConfig.getString(ARG_ACCOUNT, "");
        // A missing rule option yields an empty string, which the checks below treat as no rule
        // given.
        String ruleID    = RTConfig.getString(ARG_RULE   , "");
        Rule   rule      = null;
        if (StringTools.isBlank(accountID)) {
            Print.logError("Account-ID not specified.");
            usage();
        }
        
        /* AccountID */
        Account account = null;
        try {
            account = Account.getAccount(accountID);
            if (account == null) {
                Print.logError("Account-ID does not exist: " + accountID);
                usage();
            }
        } catch (DBException dbe) {
            Print.logException("Error loading Account: " + accountID, dbe);
            System.exit(99);
        }
        
        /* RuleID */
        boolean ruleExists = false;
        // Existence is checked only when a rule ID was given; otherwise ruleExists stays false.
        if (!StringTools.isBlank(ruleID)) {
            try {
                ruleExists = Rule.exists(accountID, ruleID);
            } catch (DBException dbe) {
                Print.logError("Error determining if Device exists: " + accountID + "," + ruleID);
                System.exit(99);
            }
        }
        
        /* count */
        int count = 0;

        /* DELETE */
        if (RTConfig.getBoolean(ARG_DELETE,false)) {
            // count records that at least one action was requested; without any, usage is printed
            // at the end.
            count++;

            /* valid Rule? */
            if (StringTools.isBlank(ruleID)) {
                Print.logError("Rule-ID not specified.");
                usage();
            } else
            if (!ruleExists) {
                // A missing rule only produces warnings; the delete is still attempted.
                Print.logWarn("Rule does not exist: " + accountID + "/" + ruleID);
                Print.logWarn("Continuing with delete process ...");
            }

            /* delete rule */
            try {
                // The key lowercases both IDs, matching how rules were stored.
                Rule.Key ruleKey = new Rule.Key(accountID,ruleID);
                // Deletion runs through the key with true as its argument, so no Rule instance is
                // loaded first.
                ruleKey.delete(true); // will also delete dependencies
                Print.logInfo("Rule deleted: " + accountID + "/" + ruleID);
            } catch (DBException dbe) {
                Print.logError("Error deleting Rule: " + accountID + "/" + ruleID);
                dbe.printException();
                System.exit(99);
            }

            // The process exits after a delete, so no later option is handled in the same run.
            System.exit(0);
        }

        /* CREATE */
        if (RTConfig.getBoolean(ARG_CREATE,false)) {
            // Creating an already existing rule is only a warning, and a following edit still
            // opens it.
            count++;
            if (StringTools.isBlank(ruleID)) {
                Print.logError("Rule-ID not specified.");
                usage();
            } else
            if (ruleExists) {
                Print.logWarn("Rule already exists: " + accountID + "/" + ruleID);
            } else {
                try {
                    // createNewRule returns a saved rule or throws, so rule is non-null in the
                    // lines after.
                    rule = Rule.createNewRule(account, ruleID); // does not return null
                    Print.logInfo("Created Rule: " + accountID + "/" + ruleID);
                    // Setting this lets a combined create and edit run open the rule just created.
                    ruleExists = true; // so that '-edit' edits the rule just created
                    // With a code option present, one entry is added for device * with that
                    // integer code, defaulting to 0.
                    if (RTConfig.hasProperty("code")) {
                        rule.setSingleDeviceRuleListEntry("*", RTConfig.getInt("code",0));
                    }
                } catch (DBException dbe) {
                    Print.logError("Error creating Rule: " + accountID + "/" + ruleID);
                    dbe.printException();
                    System.exit(99);
                }
            }
        }
        
        /* EDIT */
        if (RTConfig.getBoolean(ARG_EDIT,false)) {
            count++;
            // Edit needs an existing rule ID, either found at startup or created earlier in this
            // run.
            if (ruleID == null || ruleID.equals("")) {
                Print.logError("Rule-ID not specified.");
                usage();
            } else
            if (!ruleExists) {
                Print.logError("Device does not exist: " + accountID + "/" + ruleID);
            } else {
                try {
                    // Loads the rule with create false, so a rule that vanished since the check
                    // raises DBException, which is reported below.
                    rule = Rule.getRule(account, ruleID, false);
                    DBEdit editor = new DBEdit(rule);
                    editor.edit();
                } catch (IOException ioe) {
                    if (ioe instanceof EOFException) {
                        Print.logError("End of input");
                    } else {
                        Print.logError("IO Error");
                    }
                } catch (DBException dbe) {
                    Print.logError("Error editing Rule: " + accountID + "/" + ruleID);
                    dbe.printException();
                }
            }
            // Exits with 0 even when editing failed, and list is not reached after an edit.
            System.exit(0);
        }

        /* List */
        if (RTConfig.hasProperty(ARG_LIST)) {
            count++;
            // The list option may carry a value, used as a tag filter for the listed rules.
            String ruleTag = RTConfig.getString(ARG_LIST,null);
            StringBuffer sb = new StringBuffer();
            try {
                // A given rule ID lists just that rule; otherwise all of the account's rules are
                // listed.
                if (!StringTools.isBlank(ruleID)) {
                    Rule.listRule(accountID, ruleID, ruleTag, 0, sb);
                } else {
                    Rule.listRules(accountID, ruleTag, 0, sb);
                }
            } catch (DBException dbe) {
                Print.logError("Error listing Rule: " + accountID + "/" + ruleID);
                dbe.printException();
            }
            // The collected text is printed even when listing failed part-way.
            Print.sysPrintln(sb.toString());
        }

        /* 'count' */
        if (count == 0) {
            // No action option was given, so usage is printed and the process exits.
            Print.logWarn("Missing options ...");
            usage();
        }
        
    }

    // ------------------------------------------------------------------------

    /**
    *** 'Key' class
    **/
    public static class Key
        extends AccountRecord.AccountKey<Rule> {
        /**
         * Empty key for the factory; account and rule values are set later.
         */
        public Key() {
            super();
        }
        /**
         * Both parts are lowercased and null becomes empty, so lookups ignore the case of the
         * input IDs.
         */
        public Key(String acctId, String ruleId) {
            // Example: Key("ACME","Speed") stores acme and speed.
            super.setKeyValue(FLD_accountID, (acctId != null)? acctId.toLowerCase() : "");
            super.setKeyValue(FLD_ruleID   , (ruleId != null)? ruleId.toLowerCase() : "");
        }
        /**
         * Ties the key to the Rule table, which also triggers the lazy factory setup on first use.
         */
        public DBFactory<Rule> getFactory() {
            return Rule.getFactory();
        }
    }

}

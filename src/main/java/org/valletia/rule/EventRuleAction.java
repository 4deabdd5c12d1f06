/*
 * Carries out the notification side of a matched rule. It works out the account, device, action
 * mask and priority, then builds email and SMS text, delivers it, queues a notification record,
 * calls registered listeners, records the device's last notification and runs the rule's canned
 * actions. performRuleAction is the entry point: it either calls _sendNotification at once, or
 * hands the call to a shared thread pool that first waits for the event's address.
 * _sendNotification takes recipients, sender and text from the three _getNotification helpers, and
 * EventDataText fills the ${key} templates from the event, its previous event, the device or the
 * account. The listener list, the custom canned-action handler, the thread pool and the send
 * switch are static and shared by every instance.
 */
package org.valletia.rule;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.valletia.db.Audit;
import org.valletia.db.BasicPrivateLabel;
import org.valletia.db.BasicPrivateLabelLoader;
import org.valletia.db.DBConfig;
import org.valletia.db.DCServerFactory;
import org.valletia.db.PredefinedRuleAction;
import org.valletia.db.RuleFactoryAdapter;
import org.valletia.db.SMSOutboundGateway;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBField;
import org.valletia.dbtypes.DTOBDFault;
import org.valletia.rule.tables.NotifyQueue;
import org.valletia.rule.tables.Rule;
import org.valletia.util.DateTime;
import org.valletia.util.GeoPoint;
import org.valletia.util.I18N;
import org.valletia.util.ListTools;
import org.valletia.util.MethodAction;
import org.valletia.util.OSTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.RTKey;
import org.valletia.util.RTProperties;
import org.valletia.util.SendMail;
import org.valletia.util.StringTools;
import org.valletia.util.ThreadPool;

/**
*** EventData rule notification action
**/

public class EventRuleAction
    implements RuleAction
{

    // ------------------------------------------------------------------------

    public static  final int        DEFAULT_PRIORITY                = 1;

    /**
     * Alias lists of temporary-property keys on an event, device or account. They supply subject,
     * body and SMS text when neither the rule nor the device provides a subject or body.
     * RTProperties.getString is given the whole array, so any alias can match.
     */
    public static  final String     PROP_emailSubj[]                = new String[] { "emailSubject", "emailSubj"  };
    public static  final String     PROP_emailBody[]                = new String[] { "emailBody" };
    public static  final String     PROP_smsText[]                  = new String[] { "smsText", "textMessage" };

    /**
     * Template keys that EventDataText.getKeyValue answers with the expanded rule or device text.
     * Only element 0 of each array is written into the non-wrapped templates; the other aliases
     * are accepted when a template names them.
     */
    private static final String     KEY_SUBJECT[]                   = new String[] { "subject", "ruleSubject" };
    private static final String     KEY_MESSAGE[]                   = new String[] { "message", "ruleMessage" };
    private static final String     KEY_SMSTEXT[]                   = new String[] { "smsText", "ruleSmsText" };
    /**
     * Keys resolved from the event's previous record rather than the current one, through
     * getPreviousEventData.
     */
    private static final String     KEY_PRIOR_GEOZONE[]             = new String[] { "priorGeozone", "priorGeozoneID" };
    private static final String     KEY_PRIOR_ADDRESS[]             = new String[] { "priorAddress", "priorFullAddress" };

    /**
     * Keys that getKeyValue recognises but answers with the expander's default value instead of
     * any data of its own.
     */
    private static final String     KEY_MAP_URL[]                   = new String[] { "mapURL" };
    private static final String     KEY_REPORT_URL[]                = new String[] { "reportURL" };

    // ------------------------------------------------------------------------

    /* Event/Command Rule Actions */
    public static  final String     CRA_resetMaint[]                = new String[] { "resetMaint" };
    /**
     * Canned-action names, each with its accepted aliases. CRAMatch compares a command against
     * every alias ignoring case, so "ResetRemind" and "resetReminder" both select the reminder
     * reset.
     */
    public static  final String     CRA_resetReminder[]             = new String[] { "resetReminder", "resetRemind" };
    public static  final String     CRA_save[]                      = new String[] { "saveAlert", "save" };
    public static  final String     CRA_setCorridor[]               = new String[] { "setCorridor" };
    public static  final String     CRA_clearCorridor[]             = new String[] { "clearCorridor" };
    /**
     * The command's first argument is passed as the command name with request type "config". Any
     * further tokens go along as its payload.
     */
    public static  final String     CRA_sendCommand[]               = new String[] { "sendCommand" }; // config
    public static  final String     CRA_clearEMail[]                = new String[] { "clearEMail" };
    public static  final String     CRA_addEvent[]                  = new String[] { "addEvent", "event" };
    public static  final String     CRA_sendMQ[]                    = new String[] { "sendMQ", "sendJMS" };
    public static  final String     CRA_emailReport[]               = new String[] { "emailReport" };
    public static  final String     CRA_resetCommands[]             = new String[] { "resetCommands", "resetPingCount" };
    public static  final String     CRA_park[]                      = new String[] { "park" };
    public static  final String     CRA_unpark[]                    = new String[] { "unpark" };
    public static  final String     CRA_setvar[]                    = new String[] { "setvar", "setfield" };

    /**
     * Canned actions offered as ready-made choices, each pairing a command name (element 0 of its
     * alias array), an argument string and a localized label. The two resetMaint entries differ
     * only in the maintenance index "0" or "1" that the resetMaint handler parses.
     */
    public static final PredefinedRuleAction PredefinedRuleActionList[] = new PredefinedRuleAction[] {
        new PredefinedRuleAction(CRA_resetMaint[0]   ,"0"           , I18N.getString(EventRuleAction.class,"PredefinedRuleAction.resetMaint_0"  ,"Reset Maintenance #0")),
        new PredefinedRuleAction(CRA_resetMaint[0]   ,"1"           , I18N.getString(EventRuleAction.class,"PredefinedRuleAction.resetMaint_1"  ,"Reset Maintenance #1")),
        new PredefinedRuleAction(CRA_resetReminder[0],""            , I18N.getString(EventRuleAction.class,"PredefinedRuleAction.resetReminder" ,"Reset Reminder")),
        new PredefinedRuleAction(CRA_resetCommands[0],""            , I18N.getString(EventRuleAction.class,"PredefinedRuleAction.resetCommands" ,"Reset Max Commands")),
        new PredefinedRuleAction(CRA_park[0]         ,"100"         , I18N.getString(EventRuleAction.class,"PredefinedRuleAction.park_100"      ,"Park with 100 meter radius")),
        new PredefinedRuleAction(CRA_unpark[0]       ,""            , I18N.getString(EventRuleAction.class,"PredefinedRuleAction.unpark"        ,"Unpark")),
    };

    // ------------------------------------------------------------------------

    private static boolean SEND_NOTIFICATION = true;

    /**
    *** Custom rule listener
    **/
    private static List<RuleListener> RuleListenerList = null;
    static {
        // When a listener class name is configured, one instance is created by reflection at class
        // load and registered. Any failure, such as a missing class or a wrong type, is logged and
        // swallowed, so the class still loads with no listener.
        String ruleListenerClass = RTConfig.getString("rule.ruleListenerClass");
        if (!StringTools.isBlank(ruleListenerClass)) {
            try {
                // The class needs a public no-argument constructor and must implement
                // RuleListener, or the cast throws and the catch below logs it.
                RuleListener listener = (RuleListener)Class.forName(ruleListenerClass).newInstance();
                EventRuleAction.addRuleListener(listener);
            } catch (Throwable th) {
                Print.logException("Invalid RuleListener class (property rule.ruleListenerClass)", th);
            }
        }
    }

    /**
    *** Custom predefined action listener
    **/
    private static PredefinedActionListener CustomCRAListener = null;
    static {
        // Optional handler that gets first refusal on every canned action before the built-in
        // commands are tried; a blank property leaves it null.
        String actionClass = RTConfig.getString("rule.predefinedActionClass");
        if (!StringTools.isBlank(actionClass)) {
            try {
                // Loaded reflectively like the rule listener; a failure leaves CustomCRAListener
                // null, so only the built-in canned actions run.
                CustomCRAListener = (PredefinedActionListener)Class.forName(actionClass).newInstance();
            } catch (Throwable th) {
                Print.logException("Invalid PredefinedActionListener class (property rule.predefinedActionClass)", th);
            }
        }
    }

    // ------------------------------------------------------------------------

    private static final RTKey PROP_ThreadPool_EventRuleAction_     = RTKey.valueOf("Rule.ThreadPool.EventRuleAction.");

    /**
     * Shared pool that runs the delayed notifications queued by performRuleAction. Its settings
     * are read from properties under the key prefix above, so every EventRuleAction instance
     * competes for the same threads.
     */
    private static ThreadPool ThreadPool_EventRuleAction            = new ThreadPool( "EventRuleAction"         // thread pool name
                                                                                    , PROP_ThreadPool_EventRuleAction_  // name of RTKey properties for thread pool config
                                                                                    , 20
                                                                                    , 0
                                                                                    , 0
                                                                                    );

    // ------------------------------------------------------------------------

    public static String GetActionMaskDescription(int amask)
    {
        // Builds a readable name list for the mask bits this class acts on: 0x100 email (recipient
        // sources 0x001 account, 0x002 device, 0x004 rule), 0x200 queue, 0x400 listener, 0x10000
        // save-last. For example 263 (0x107) gives "EMail(Account,Device,Rule)", 775 (0x307) gives
        // "EMail(Account,Device,Rule),Queue", and 0x10400 gives "Listener,SaveLast".
        StringBuffer sb = new StringBuffer();
        if ((amask & 0x100) != 0L) {
            if (sb.length() > 0) { sb.append(","); }
            sb.append("EMail(");
            int e = 0;
            // The recipient-source names are listed only inside EMail(...), so a mask of 0x001
            // alone produces no name here.
            if ((amask & 0x001) != 0L) { if (e++ > 0) { sb.append(","); } sb.append("Account"); }
            if ((amask & 0x002) != 0L) { if (e++ > 0) { sb.append(","); } sb.append("Device");  }
            if ((amask & 0x004) != 0L) { if (e++ > 0) { sb.append(","); } sb.append("Rule");    }
            sb.append(")");
        }
        if ((amask & 0x200) != 0L) {
            if (sb.length() > 0) { sb.append(","); }
            sb.append("Queue");
        }
        if ((amask & 0x400) != 0L) {
            if (sb.length() > 0) { sb.append(","); }
            sb.append("Listener");
        }
        if ((amask & 0x10000) != 0L) {
            if (sb.length() > 0) { sb.append(","); }
            sb.append("SaveLast");
        }
        // Nothing was recognised: 0 becomes "None", and any other value, such as 0x001 or 0x800,
        // is shown as a 24-bit hex dump after "?0x" so that unknown bits stay visible.
        if (sb.length() == 0) {
            if (amask == 0) {
                sb.append("None");
            } else {
                sb.append("?0x").append(StringTools.toHexString(amask,3*8)); // 3 bytes
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------

    public static boolean CRAMatch(String craArray[], String cra)
    {
        // Case-insensitive test of one command against every alias in a CRA_ array.
        return ListTools.containsIgnoreCase(craArray, cra);
    }

    public static void DebugSetSendNotification(boolean sn)
    {
        // Static switch read by _sendNotification in every thread. When false, messages are built
        // and logged but nothing is sent, queued or run afterwards. main sets it from the "send"
        // property.
        EventRuleAction.SEND_NOTIFICATION = sn;
    }

    // ------------------------------------------------------------------------

    /**
    *** Get named RuleListener entry.
    *** @param name  The name of the RuleListener
    *** @return The matching RuleListener, or null if not found
    **/
    public static RuleListener getRuleListenerByName(String name)
    {
        // Returns null when no listener has ever been registered or the name is null. Otherwise
        // the first listener whose name matches ignoring case is returned, so duplicates
        // registered later are never found.
        if (EventRuleAction.RuleListenerList != null) {
            if (name != null) {
                for (RuleListener rl : EventRuleAction.RuleListenerList) {
                    String nm;
                    try {
                        // Names are fetched by reflection because RuleListener need not declare
                        // getName. A listener without one, or whose call fails, is matched by its
                        // toString instead.
                        nm = StringTools.trim(new MethodAction(rl,"getName").invoke());
                    } catch (Throwable th) {
                        nm = rl.toString();
                    }
                    if (name.equalsIgnoreCase(nm)) {
                        return rl;
                    }
                }
            }
        }
        return null;
    }

    /**
    *** Returns true if the named RuleListener exists.
    *** @param name  The name of the RuleListener
    *** @return True if the RuleListener exists, false otherwise
    **/
    public static boolean hasRuleListener(String name)
    {
        // Same lookup as getRuleListenerByName, reduced to found or not found.
        RuleListener rl = EventRuleAction.getRuleListenerByName(name);
        return (rl != null);
    }

    /**
    *** Adds a custom rule listener
    *** @param listener The custom rule listener
    **/
    public static void addRuleListener(RuleListener listener)
    {
        // A null listener is ignored. No duplicate check is made, so registering the same listener
        // twice makes it fire twice for each notification.
        if (listener != null) {
            // The list is created lazily on first registration, so a null list means "no
            // listeners" throughout this class. Vector keeps each add and each element access
            // synchronized.
            if (EventRuleAction.RuleListenerList == null) {
                EventRuleAction.RuleListenerList = new Vector<RuleListener>();
            }
            EventRuleAction.RuleListenerList.add(listener);
        }
    }

    /**
    *** Calls the RuleListener handler
    *** @param account  The account record (null if not available)
    *** @param device   The device record (null if not available)
    *** @param evdb     The event data record (null if not available)
    *** @param iscron   The cron-mode flag
    *** @param subject  The notify subject
    *** @param rule     The rule
    **/
    private static void fireRuleListeners(Account account, Device device, EventData evdb, boolean iscron, String subject, Rule rule)
    {
        if (EventRuleAction.RuleListenerList != null) {
            EventData ed = evdb;
            // Fills in a missing device or account from the event, and then from the device, the
            // same fallback order GetAccount and GetDevice use.
            Device    dev = (device != null)? device : ((ed  != null)? ed.getDevice()  : null);
            Account   acct= (account != null)? account: ((ed  != null)? ed.getAccount() : ((dev != null)? dev.getAccount() : null));
            // Listeners receive the rule's selector when a rule exists and the caller's subject
            // only when it does not, trimmed either way.
            String    subj0 = StringTools.trim((rule != null)?rule.getSelector():subject);
            // Listeners are called in registration order on the thread running _sendNotification,
            // which is a pool thread when the notification was delayed.
            for (RuleListener rl : EventRuleAction.RuleListenerList) {
                rl.handleRuleNotification(acct, dev, ed, iscron, subj0, rule);
            }
        }
    }

    // ------------------------------------------------------------------------

    private int     dftActionMask   = 263;
    /**
     * Delay in milliseconds that performRuleAction waits for a missing event address before
     * sending; 0 sends at once.
     */
    private long    notifyDelayMS   = 0L;

    /**
     * Default mask 263 is 0x107: send email to the account, device and rule recipients, with no
     * queue, listener or save-last.
     */
    public EventRuleAction()
    {
        this(263);
    }

    /**
     * The supplied mask is normalised once here, and the result becomes the fallback used whenever
     * a rule or device gives no positive mask.
     */
    public EventRuleAction(int actionMask)
    {
        // validate action mask
        this.dftActionMask = RuleFactoryAdapter.ValidateActionMask(actionMask);
        // Read once per instance, so a change to rule.waitForEventAddressMS affects only instances
        // created later.
        this.notifyDelayMS = RTConfig.getLong("rule.waitForEventAddressMS",0L);
    }

    // ------------------------------------------------------------------------

    private static Account GetAccount(Account acct, Device dev, EventData ev)
    {
        // Resolves the account in order: the given account, then the event's, then the device's.
        // The device is consulted only when there is no event, so an event whose getAccount is
        // null yields null even if the device has an account.
        if (acct != null) {
            return acct;
        } else
        if (ev != null) {
            return ev.getAccount();
        } else
        if (dev != null) {
            return dev.getAccount(); // might still be null
        } else {
            return null; // none
        }
    }

    private static Device GetDevice(Device dev, EventData ev)
    {
        // The given device wins; otherwise the event's device, or null when neither is available.
        if (dev != null) {
            return dev;
        } else
        if (ev != null) {
            return ev.getDevice(); // might still be null
        } else {
            return null; // none
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Processes an EventData rule notification request
    *** @param account  The account to which notification applies
    *** @param device   The device to which notification applies
    *** @param evdb     The event that this rule matched
    *** @param iscron   The cron-mode flag
    *** @param subject  The notify subject
    *** @param rule     The rule that fired this event
    *** @return The notification action mask
    **/
    public int performRuleAction(Account account, Device device, EventData evdb, boolean iscron, String subject, Rule rule)
    {
        // account and device are resolved once here. The same values are passed on, so the delayed
        // and immediate paths see identical inputs.
        Account acct = EventRuleAction.GetAccount(account, device, evdb);
        Device  dev  = EventRuleAction.GetDevice(device, evdb);
        // -1 marks "not set" for both the mask and the priority below.
        int     defaultVal = -1;

        /* action mask */
        int actionMask = defaultVal;
        // A rule's own mask takes precedence over the device's notify action; with neither a rule
        // nor a device the mask stays -1.
        if (rule != null) {
            actionMask = rule.getActionMask();
        } else
        if (dev != null) {
            actionMask = dev.getNotifyAction();
        } else {
            actionMask = defaultVal;
        }
        // A non-positive mask from the rule or device falls back to the instance default. If that
        // is non-positive too, -1 is returned and nothing is sent or run, canned actions included.
        if ((actionMask < 0) || (actionMask == 0)) {
            // we use 'this.dftActionMask' rather than 'defaultVal', since 'this.dftActionMask' can
            // be set with a custom rule notification action class. 
            if ((this.dftActionMask < 0) || (this.dftActionMask == 0)) {
                return -1; // nothing to do
            } else {
                actionMask = this.dftActionMask;
            }
        }

        /* validate action mask */
        actionMask = RuleFactoryAdapter.ValidateActionMask(actionMask);

        /* notification priority */
        int priority = defaultVal;
        // Priority follows the same rule-then-device order as the mask. Any result of 0 or less
        // becomes DEFAULT_PRIORITY, so a rule with priority 0 is queued at 1.
        if (rule != null) {
            priority = rule.getPriority();
        } else
        if (dev != null) {
            priority = dev.getNotifyPriority();
        } else {
            priority = defaultVal;
        }
        if (priority <= 0) {
            priority = EventRuleAction.DEFAULT_PRIORITY;
        }

        /* send notification */
        if ((evdb != null) && !evdb.hasAddress() && (this.notifyDelayMS > 0L)) {
            // wait for the event address before sending the notification
            final Account  notifyAccount = acct;
            // Everything the task needs is copied into final locals, because the anonymous
            // Runnable can capture only effectively final variables.
            final Device   notifyDevice  = dev;
            final EventData notifyEvent   = evdb;
            final boolean  notifyIsCron  = iscron;
            final int      notifyAction  = actionMask;
            final int      notifyPri     = priority;
            final String   notifySubj    = subject;
            final Rule     notifyRule    = rule;
            // The deadline is fixed when the task is scheduled, so time spent waiting in the pool
            // counts toward the delay. With a 5000 ms delay and a task that starts 1200 ms later,
            // it sleeps only 3800 ms; a task that starts after the deadline does not sleep at all.
            final long     sleepUntilMS  = DateTime.getCurrentTimeMillis() + this.notifyDelayMS;
            // The task runs after performRuleAction has returned, so the mask returned to the
            // caller describes work that may not have happened yet.
            ThreadPool_EventRuleAction.run(new Runnable() {
                public void run() {
                    long sleepMS = DateTime.getCurrentTimeMillis();
                    if (sleepMS < sleepUntilMS) {
                        sleepMS = sleepUntilMS - sleepMS;
                        Print.logInfo("Waiting for EventData address: " + sleepMS + " ms");
                        if (sleepMS > 0L) { OSTools.sleepMS(sleepMS); }
                    }
                    Print.logInfo("Updating EventData address ...");
                    // The address is reloaded once after the wait whether or not it arrived, and
                    // the notification then goes out with whatever address is present.
                    notifyEvent.reloadAddress();
                    Print.logInfo("... Updated EventData address: " + notifyEvent.getAddress());
                    // saveChanges is true here because the device changes made by canned actions
                    // happen after the caller has finished; they are written straight to the
                    // database instead of being recorded as changed field names.
                    EventRuleAction._sendNotification(
                        true,              // SaveChanges
                        notifyAccount,
                        notifyDevice,
                        notifyEvent,
                        notifyIsCron,
                        notifyAction,
                        notifyPri,
                        notifySubj,
                        notifyRule);
                }
            });
        } else {
            // Immediate path, taken when there is no event, the event already has an address, or
            // no delay is configured. With saveChanges false, device changes are recorded through
            // addOtherChangedFieldNames instead of being written.
            EventRuleAction._sendNotification(
                false,              // SaveChanges
                acct,
                dev,
                evdb,
                iscron,
                actionMask,
                priority,
                subject,
                rule);
        }

        /* return validated action mask */
        return actionMask;

    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the EMail recipients.
    *** @param account  The account
    *** @param device   The device
    *** @param rule     The rule 
    **/
    protected static String _getNotificationRecipients(Account account, Device device, Rule rule, int actionMask)
    {
        // A HashSet removes duplicate addresses across the account, device and rule lists. For
        // example, an account listing A,B and a device listing B yield only A and B. The set has
        // no fixed order, so the joined list may come out in any order.
        HashSet<String> rcpt = new HashSet<String>();

        /* Account email property */
        if (account != null) {
            // Each source adds its addresses only when its bit is set: 0x001 account, 0x002
            // device, 0x004 rule. A mask of -1, as main uses, sets all three bits.
            if ((actionMask & 0x001) != 0) {
                String s[] = StringTools.split(account.getNotifyEmail(),',');
                if (!ListTools.isEmpty(s)) {
                    ListTools.toSet(rcpt, s);
                }
            }
        }

        /* Device email property */
        if (device != null) {
            if ((actionMask & 0x002) != 0) {
                // The second argument includes the device IMEI address in the device's notify
                // list, as its inline label states.
                String s[] = StringTools.split(device.getNotifyEmail(false, true/*includeImei*/),',');
                if (!ListTools.isEmpty(s)) {
                    ListTools.toSet(rcpt, s);
                }
            }
        }

        /* Rule email property */
        if (rule != null) {
            if ((actionMask & 0x004) != 0) {
                String s[] = StringTools.split(rule.getNotifyEmail(),',');
                if (!ListTools.isEmpty(s)) {
                    ListTools.toSet(rcpt, s);
                }
            }
        }

        // Returns null, not "", when no source contributed anything. Callers trim the result
        // before testing it for blank.
        if (ListTools.isEmpty(rcpt)) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            for (String e : rcpt) {
                // Blank entries, such as the empty piece that "A,,B" splits into, are skipped, so
                // the joined list never has an empty element.
                if (!StringTools.isBlank(e)) {
                    if (sb.length() > 0) { sb.append(","); }
                    sb.append(e);
                }
            }
            return sb.toString();
        }

    }

    /**
    *** Returns the 'from' (sender) email address
    *** @param account  The account
    *** @param rule     The rule
    *** @return The 'from' email address
    **/
    protected static String _getNotificationSender(Account account, Rule rule, int actionMask)
    {
        // The sender is picked from the account's private label in this order: the
        // event-notification From address, its "notify" address, the SMTP user email. If none of
        // these is set, the system default is used.
        BasicPrivateLabel privLabel = (account != null)? account.getPrivateLabel() : null;
        String emailAddr;

        /* BasicPrivateLabel eventNotificationFrom property */
        if (privLabel != null) {
            if (!SendMail.IsBlankEmailAddress(emailAddr = privLabel.getEventNotificationFrom())) {
                return emailAddr;
            }
        }

        /* BasicPrivateLabel default "notify" email address/id */
        if (privLabel != null) {
            if (!SendMail.IsBlankEmailAddress(emailAddr = privLabel.getEMailAddress("notify"))) {
                return emailAddr;
            }
        }

        /* BasicPrivateLabel "userEmail" EMAIL smtp property */
        if (privLabel != null) {
            // getSmtpProperties is used without a null check, so this step expects every private
            // label to return SMTP properties.
            SendMail.SmtpProperties smtpProps = privLabel.getSmtpProperties();
            if (!SendMail.IsBlankEmailAddress(emailAddr = smtpProps.getUserEmail())) {
                return emailAddr;
            }
        }

        /* system property friendly email */
        return SendMail.getDefaultUserEmail(null);

    }

    // ------------------------------------------------------------------------

    /**
    *** Returns an array of three strings: [subject, body, smsText] 
    *** The returned strings may be blank.
    *** @param account  The account for which this notification applies
    *** @param device   The device for which this notification applies
    *** @param evdb     The event for which this notification applies
    *** @param rule     The rule that was checked
    *** @return The notification [subject, body, smsText]
    **/
    protected static String[] _getNotificationMessage(Account account, Device device, EventData evdb, Rule rule, int actionMask)
    {
        // Returns {subject, body, sms}. Each is a template whose ${...} keys are filled by one
        // EventDataText built from the default texts chosen below.
        Account     acct  = EventRuleAction.GetAccount(account, device, evdb);
        Device      dev   = EventRuleAction.GetDevice(device, evdb);
        // With no private label there is no wrapper and no label-specific field formatting, and a
        // warning is logged, but text is still produced.
        BasicPrivateLabel privLabel = (acct != null)? acct.getPrivateLabel() : null;
        
        /* log warning */
        if (privLabel == null) {
            Print.logWarn("No PrivateLabel found for Account");
        }

        /* does subject/message reside within email body? */
        boolean wrapMessage = (privLabel != null) && privLabel.hasEventNotificationEMail();

        /* subject, message and sms text */
        String  defSubj  = null;
        String  defBody  = null;
        String  defSms   = null;
        // Rule defaults come first: a blank subject or body falls back to the rule description, so
        // both usually end up non-blank whenever a rule is present.
        if (rule != null) {
            String subj = rule.getEmailSubject();
            String body = rule.getEmailText();
            if (!StringTools.isBlank(subj)) {
                defSubj = subj;
            } else {
                defSubj = rule.getDescription();
            }
            if (!StringTools.isBlank(body)) {
                defBody = body;
            } else {
                defBody = rule.getDescription();
            }
            // Wrapping needs the private label to define a notification email and the rule or
            // device to ask for the wrapper; either alone keeps the plain text.
            wrapMessage = wrapMessage && rule.getUseEmailWrapper();
            // A blank rule SMS text leaves defSms null, and that null is what allows the temporary
            // properties below to supply one.
            String smsMessage = rule.getDefaultSmsText(false);
            if (!StringTools.isBlank(smsMessage)) {
                defSms = smsMessage;
            }
        } else
        if (dev != null) {
            // The device branch is used only when there is no rule. It applies the same
            // description fallback to the device's notify subject and text.
            String subj = dev.getNotifySubject();
            String body = dev.getNotifyText();
            if (!StringTools.isBlank(subj)) {
                defSubj = subj;
            } else {
                defSubj = dev.getNotifyDescription();
            }
            if (!StringTools.isBlank(body)) {
                defBody = body;
            } else {
                defBody = dev.getNotifyDescription();
            }
            wrapMessage = wrapMessage && dev.getNotifyUseWrapper();
            // The SMS default is built from the device's raw subject and text, not from the
            // description fallbacks applied just above.
            String smsMessage = Rule.CreateDefaultSmsText(subj, body, null);
            if (!StringTools.isBlank(smsMessage)) {
                defSms = smsMessage;
            }
        } else {
            // no defaults
        }

        /* does Rule/Device/Account specify an email subject/body/smsText/template */
        if ((evdb != null) && evdb.hasTemporaryProperties()) {
            // Temporary properties fill in text only when both subject and body are still blank.
            // They are tried in the order event, device, account; once one source fills a value,
            // later sources leave it alone because it is no longer blank.
            RTProperties evdbTProp = evdb.getTemporaryProperties();
            if (StringTools.isBlank(defSubj) && StringTools.isBlank(defBody)) { // Subject&Body
                defSubj = evdbTProp.getString(PROP_emailSubj, defSubj);
                defBody = evdbTProp.getString(PROP_emailBody, defBody);
            }
            if (StringTools.isBlank(defSms)) {
                defSms  = evdbTProp.getString(PROP_smsText , defSms );
            }
        }
        if ((dev != null) && dev.hasTemporaryProperties()) {
            RTProperties devTProp = dev.getTemporaryProperties();
            if (StringTools.isBlank(defSubj) && StringTools.isBlank(defBody)) { // Subject&Body
                defSubj = devTProp.getString(PROP_emailSubj, defSubj);
                defBody = devTProp.getString(PROP_emailBody, defBody);
            }
            if (StringTools.isBlank(defSms)) {
                defSms  = devTProp.getString(PROP_smsText , defSms );
            }
        }
        if ((acct != null) && acct.hasTemporaryProperties()) {
            RTProperties acctTProp = acct.getTemporaryProperties();
            if (StringTools.isBlank(defSubj) && StringTools.isBlank(defBody)) { // Subject&Body
                defSubj = acctTProp.getString(PROP_emailSubj, defSubj);
                defBody = acctTProp.getString(PROP_emailBody, defBody);
            }
            if (StringTools.isBlank(defSms)) {
                defSms  = acctTProp.getString(PROP_smsText , defSms );
            }
        }

        /* subject/body */
        String  subject  = null;
        // messageE is the email body template and messageS the SMS template. They differ from the
        // defaults above, which become the values of ${message} and ${smsText}.
        String  messageE = null;
        String  messageS = null;
        // In wrap mode the label's notification subject and body surround the rule text. The SMS
        // template is always the empty string here, so no SMS text comes out of this method in
        // wrap mode.
        if (wrapMessage) {
            if (privLabel != null) {
                subject  = privLabel.getEventNotificationSubject();
                messageE = privLabel.getEventNotificationBody();
                messageS = null;                                    // none
            }
            if (StringTools.isBlank(subject)) {
                // Fallback wrapper subject; its nested ${subject} is answered by getKeyValue with
                // the already expanded rule or device subject.
                subject = "Vehicle ${device}: ${subject}";
            }
            if (StringTools.isBlank(messageE)) {
                // Fallback wrapper body built only from event fields. It contains no ${message},
                // so with this fallback the rule's own body text does not appear.
                messageE = "Account   : [${accountid}] ${account}\n" +
                    "Vehicle   : [${deviceid}] ${device}\n" +
                    "Date/Time : ${datetime}\n" +
                    "Status    : [${statuscode}] ${status}\n" +
                    "Location  : ${geopoint}\n" +
                    "Speed     : ${speed}  ${direction}\n" +
                    "Altitude  : ${altitude}\n" +
                    "Odometer  : ${odometer}\n" +
                    "\n";
            }
            if (StringTools.isBlank(messageS)) {
                messageS = "";
            }
        } else {
            // Without wrapping, each template is just the single key, so the output is the
            // expanded default text itself, or the expander's default value when that text is
            // null.
            subject  = "${" + KEY_SUBJECT[0] + "}";
            messageE = "${" + KEY_MESSAGE[0] + "}";
            messageS = "${" + KEY_SMSTEXT[0] + "}";
        }

        /* insert values */
        EventDataText edt = new EventDataText(acct, dev, evdb, defSubj, defBody, defSms, privLabel);
        // Order matters to callers: index 0 subject, 1 email body, 2 SMS text.
        String v[] = new String[] {
            edt.toString(subject),
            edt.toString(messageE),
            edt.toString(messageS)
        };
        return v;

    }

    // ------------------------------------------------------------------------

    /**
    *** EventDataText allows 'soft' evaluation of EventData
    **/
    public static class EventDataText
        implements StringTools.KeyValueMap
    {
        /**
         * State used to answer template keys: the records that field keys are looked up in, the
         * label used to format them, and the three default texts after expansion.
         */
        private Account     account     = null;
        private Device      device      = null;
        private EventData   event       = null;
        private BasicPrivateLabel privLabel = null;
        private String      messageSubj = null;
        private String      messageBody = null;
        private String      messageSmsM = null;
        /**
         * The defaults are expanded once, in subject, body, SMS order. While the subject expands,
         * messageSubj is still null, so a ${subject} inside it gets the default value. The body,
         * in contrast, sees the finished subject.
         */
        public EventDataText(Account acct, Device dev, EventData ev, String messageSubject, String messageBody, String messageSms, BasicPrivateLabel pl) {
            this.account = acct;
            this.device = dev;
            this.event = ev;
            this.privLabel = pl;
            if (!StringTools.isBlank(messageSubject)) {
                // Recursion is limited: a key inside a default text is answered by getKeyValue
                // from the records, and the stored result is then substituted as plain text when
                // the outer template is expanded.
                String s = StringTools.insertKeyValues(messageSubject, "${", "}", "=", this);
                this.messageSubj = s;
            } else {
                this.messageSubj = null; // no template defined
            }
            if (!StringTools.isBlank(messageBody)) {
                String s = StringTools.insertKeyValues(messageBody, "${", "}", "=", this);
                // The two characters backslash and n become a real newline in the body and SMS
                // text, so a stored single-line text can hold line breaks; the subject is not
                // converted.
                this.messageBody = StringTools.replace(s, "\\n", "\n");
            } else {
                this.messageBody = null; // no template defined
            }
            if (!StringTools.isBlank(messageSms)) {
                String s = StringTools.insertKeyValues(messageSms, "${", "}", "=", this);
                this.messageSmsM = StringTools.replace(s, "\\n", "\n");
            } else {
                this.messageSmsM = null; // no template defined
            }
        }
        /**
         * Fills any ${key} or ${key=default} template from this object; each key is answered by
         * getKeyValue.
         */
        public String toString(String template) {
            return StringTools.insertKeyValues(template, "${", "}", "=", this);
        }
        public String toString() {
            // Plain-text summary of the event, the same layout as the wrapper's fallback body.
            String tmpl = "Account   : [${accountid}] ${account}\n" +
                "Vehicle   : [${deviceid}] ${device}\n" +
                "Date/Time : ${datetime}\n" +
                "Status    : [${statuscode}] ${status}\n" +
                "Location  : ${geopoint}\n" +
                "Speed     : ${speed}  ${direction}\n" +
                "Altitude  : ${altitude}\n" +
                "Odometer  : ${odometer}\n" +
                "\n";
            return this.toString(tmpl);
        }
        public String getKeyValue(String key, String key2, String dftValue) {
            // Keys are answered in this order: the three expanded texts, the URL keys, the
            // prior-event keys, "#"-prefixed keys for fields of the previous event, and then field
            // lookup on the event, else the device, else the account. Only the first record
            // present is consulted, so with an event present an event field that resolves to null
            // gives "(key)" and is never looked up on the device.
            if (ListTools.containsIgnoreCase(KEY_SUBJECT, key)) {
                return (this.messageSubj != null)? this.messageSubj : dftValue;
            } else
            if (ListTools.containsIgnoreCase(KEY_MESSAGE, key)) {
                return (this.messageBody != null)? this.messageBody : dftValue;
            } else
            if (ListTools.containsIgnoreCase(KEY_SMSTEXT, key)) {
                return (this.messageSmsM != null)? this.messageSmsM : dftValue;
            } else
            if (ListTools.containsIgnoreCase(KEY_MAP_URL, key)) { // "mapURL"
                // Both URL keys yield only the caller's default value, for example ${mapURL=none}
                // gives "none".
                return dftValue;
            } else
            if (ListTools.containsIgnoreCase(KEY_REPORT_URL, key)) { // "reportURL"
                return dftValue;
            } else
            if (ListTools.containsIgnoreCase(KEY_PRIOR_ADDRESS, key)) { // "priorAddress"
                if (this.event != null) {
                    try {
                        // Previous-event keys go through getPreviousEventData(true). A database
                        // error yields "(key!)" instead of failing the whole message, and a
                        // missing previous event yields the default.
                        EventData priorEvent = this.event.getPreviousEventData(true);
                        return (priorEvent != null)? priorEvent.getAddress() : dftValue;
                    } catch (DBException dbe) {
                        return "("+key+"!)";
                    }
                } else {
                    return dftValue;
                }
            } else
            if (ListTools.containsIgnoreCase(KEY_PRIOR_GEOZONE, key)) { // "priorGeozone"
                if (this.event != null) {
                    try {
                        EventData priorEvent = this.event.getPreviousEventData(true);
                        return (priorEvent != null)? priorEvent.getGeozoneID() : dftValue;
                    } catch (DBException dbe) {
                        return "("+key+"!)";
                    }
                } else {
                    return dftValue;
                }
            } else
            if (key.startsWith("#")) { // key (prior EventData field)
                // For example ${#speed} asks the previous event for "speed"; the "#" is removed
                // before the lookup, and key2 is passed on unchanged.
                if (this.event != null) {
                    try {
                        EventData priorEvent = this.event.getPreviousEventData(true);
                        if (priorEvent != null) {
                            String v = priorEvent.getKeyFieldValue(key.substring(1), key2, this.privLabel);
                            return (v != null)? v : dftValue;
                        } else {
                            return dftValue;
                        }
                    } catch (DBException dbe) {
                        return "("+key+"!)";
                    }
                } else {
                    return dftValue;
                }
            } else
            if (this.event != null) {
                // A current-record field that cannot be resolved shows as "(key)", so misspelt
                // keys stay visible in the sent text instead of vanishing.
                String v = this.event.getKeyFieldValue(key, key2, this.privLabel);
                return (v != null)? v : "("+key+")";
            } else
            if (this.device != null) {
                String v = this.device.getKeyFieldValue(key, key2, this.privLabel);
                return (v != null)? v : "("+key+")";
            } else
            if (this.account != null) {
                String v = this.account.getKeyFieldValue(key, key2, this.privLabel);
                return (v != null)? v : "("+key+")";
            } else {
                return "("+key+")";
            }
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Processes an EventData rule notification request
    *** @param saveChanges  True to save changes to database, false to not
    *** @param acct     The account to which notification applies
    *** @param dev      The device to which notification applies
    *** @param evdb     The event that this rule matched
    *** @param isCron   The cron-mode flag
    *** @param actionMask The notification action mask
    *** @param priority  The priority of this notification
    *** @param subject  The notify subject
    *** @param rule     The rule that fired this event
    *** @return True if the notification was successfully sent
    **/
    protected static boolean _sendNotification(boolean saveChanges, Account acct, Device dev, EventData evdb, boolean isCron,
        int actionMask, int priority,
        String subject, Rule rule)
    {
        // account and device are resolved again because the debug helpers call this method
        // directly without going through performRuleAction.
        acct = EventRuleAction.GetAccount(acct, dev, evdb);
        dev  = EventRuleAction.GetDevice(dev, evdb);
        // GetAccount skips the device whenever an event exists, so the device's own account is
        // tried here as well. A device that still has no account is dropped, which keeps
        // device-scoped canned actions from running against it.
        if ((acct == null) && (dev != null)) {
            acct = dev.getAccount();
            if (acct == null) {
                Print.logError("*** Device does not have a valid Account: " + dev.getDeviceID());
                // Device is still not valid
                dev = null;
            }
        }
        // "?" placeholders keep audit entries, queue keys and log lines non-null when no account
        // or device could be found.
        String acctID_  = (acct != null)? acct.getAccountID() : "?"; // never null
        String devID_   = (dev  != null)? dev.getDeviceID() : "?"; // never null
        BasicPrivateLabel privLabel = (acct != null)? acct.getPrivateLabel() : null;
        SendMail.SmtpProperties smtpProps = (privLabel != null)? privLabel.getSmtpProperties() : null;

        /* link rule to account (if necessary) */
        if ((rule != null) && (acct != null) && !rule.hasAccount() && rule.getAccountID().equals(acctID_)) {
            // The rule is linked to the account object only when its stored account ID equals this
            // account's ID and it has no account yet.
            rule.setAccount(acct); // save rule with Account
        }

        /* recipients, sender, subject, message */
        String mailTO         = "";
        String smsTO          = "";
        String mailFrom       = "";
        String mailSubject    = "";
        String mailMessage    = "";
        String mailSmsText    = "";
        // Recipients are joined into one comma list first; SMS entries are split out below.
        mailTO = StringTools.trim(EventRuleAction._getNotificationRecipients(acct, dev, rule, actionMask));
        if (!StringTools.isBlank(mailTO)) {
            // if any recipient begins with "SMS:", separate the SMS recipients (with "SMS:" removed)
            // from the EMail recipients
            String a[] = StringTools.parseStringArray(mailTO,',');
            // The split happens only when at least one entry carries the SMS prefix. Then every
            // entry is sorted: "A,SMS:12345" becomes mailTO "A" and smsTO "12345", and blank
            // entries are dropped from both lists.
            for (String r : a) {
                if (SMSOutboundGateway.StartsWithSMS(r)) {
                    StringBuffer smsSB   = new StringBuffer();
                    StringBuffer emailSB = new StringBuffer();
                    for (String e : a) {
                        if (StringTools.isBlank(e)) { continue; }
                        if (SMSOutboundGateway.StartsWithSMS(e)) {
                            // SMS destination detected
                            if (smsSB.length() > 0) { smsSB.append(","); }
                            // The prefix test is delegated to SMSOutboundGateway, but a fixed
                            // four-character "SMS:" prefix is removed here.
                            smsSB.append(e.substring("SMS:".length()));
                        } else {
                            // assume EMail destination
                            if (emailSB.length() > 0) { emailSB.append(","); }
                            emailSB.append(e);
                        }
                    }
                    smsTO  = smsSB.toString();
                    mailTO = emailSB.toString();
                    // One pass of the inner loop sorts all entries, so the outer scan stops at the
                    // first SMS entry it finds.
                    break;
                }
            }
        }
        // A blank sender is not fatal here; it only stops the email send below, while SMS, queue
        // and canned actions still run.
        mailFrom = StringTools.trim(EventRuleAction._getNotificationSender(acct, rule, actionMask)); // might be blank
        // The message is built even when no email is requested, because the queue record and the
        // SMS text both use the subject and body.
        String n[] = EventRuleAction._getNotificationMessage(acct, dev, evdb, rule, actionMask);
        mailSubject = n[0];
        mailMessage = n[1];
        mailSmsText = n[2]; // may be blank

        /* print to log */
        if (((actionMask & 0x200) != 0) ||
            ((actionMask & 0x100) != 0)    ) {
            // Logged only when email or queue bits are set, and logged before the send switch is
            // checked, so a run with sending disabled still shows the full message.
            Print.logInfo("From: " + mailFrom);
            Print.logInfo("To (email): " + mailTO);
            Print.logInfo("To (SMS)  : " + smsTO);
            Print.logInfo("Subject   : " + mailSubject);
            Print.logInfo("Body      :\n" + mailMessage);
            if (!StringTools.isBlank(mailSmsText)) {
                Print.logInfo("SMS       : " + mailSmsText);
            }
        }

        /* send EMail */
        // IMPORTANT: we should never return prematurely from this method after this point
        if (!EventRuleAction.SEND_NOTIFICATION) {
            // Returning here skips email, SMS, the queue record, listeners, save-last and canned
            // actions alike.
            Print.logWarn("Notification disabled ...");
            return true;
        }
        // Stays true unless a requested step fails. A mask without 0x100 or 0x200 therefore
        // returns true even though nothing was delivered.
        boolean mailSent = true;
        if ((actionMask & 0x100) != 0) {

            /* recipient(s) */
            if (StringTools.isBlank(mailTO) && StringTools.isBlank(smsTO)) {
                // SMS-only recipient lists count as recipients, so only the case with neither
                // email nor SMS targets is reported as a failure.
                Print.logWarn("EMail requested, but no recipients specified");
                mailSent = false;
            } else {

                /* sender */
                if (!StringTools.isBlank(mailTO)) {
                    // Email needs a sender, but SMS does not, so a missing sender fails only the
                    // email part.
                    if (StringTools.isBlank(mailFrom)) {
                        Print.logStackTrace("Cannot determine 'From' email address!!!");
                        mailSent = false;
                    } else {

                        /* send mail */
                        try {
                            Print.logInfo("Sending rule notification email ...");
                            // The account's private-label SMTP settings are used; a null smtpProps
                            // is passed through when there is no label.
                            SendMail.send(mailFrom, mailTO, null, null, 
                                mailSubject, mailMessage,
                                null, smtpProps);
                            // The audit entry is written only after send returns without throwing;
                            // any Throwable from sending or auditing marks the result failed but
                            // does not stop the steps that follow.
                            Audit.ruleNotification(acctID_, devID_, mailTO, mailSubject, mailMessage);
                        } catch (Throwable th) {
                            Print.logWarn("SendMail error: " + th);
                            mailSent = false;
                        }

                    }
                }

                /* send SMS */
                if (!StringTools.isBlank(smsTO)) {
                    // SMS goes out only for accounts with SMS enabled. A disabled account or a
                    // missing gateway is logged without changing mailSent.
                    if ((acct != null) && acct.getSmsEnabled()) {

                        /* construct SMS text */
                        String smsMessage = Rule.CreateDefaultSmsText(mailSubject, mailMessage, mailSmsText);
                        // The text is cut to the gateway's maximum length and then trimmed. With a
                        // limit of 160 and a 200-character text, the first 160 characters are
                        // kept, minus trailing spaces.
                        if (smsMessage.length() > SMSOutboundGateway.getMaximumTextMessageLength()) {
                            smsMessage = smsMessage.substring(0,SMSOutboundGateway.getMaximumTextMessageLength()).trim();
                        }

                        /* SMS Gateway */
                        String gatewayID = SMSOutboundGateway.GetDefaultGatewayName();
                        // The default gateway is looked up again for each notification, so a
                        // configuration change takes effect on the next send.
                        SMSOutboundGateway sog = SMSOutboundGateway.GetSMSGateway(gatewayID);
                        if (sog != null) {
                            Print.logInfo("Sending SMS via gateway: " + gatewayID);
                            // The prefix is removed again here, but smsTO entries were already
                            // stripped above, so this only matters when an entry carried the
                            // prefix twice.
                            String smsArray[] = StringTools.split(smsTO, ',');
                            for (String smsPhone : smsArray) {

                                /* trim off starting "SMS:"? */
                                if (SMSOutboundGateway.StartsWithSMS(smsPhone)) {
                                    smsPhone = smsPhone.substring("SMS:".length());
                                }

                                /* send SMS message */
                                if (!StringTools.isBlank(smsPhone)) {
                                    Print.logInfo("SMS: " + smsPhone + " --> " + smsMessage);
                                    // Each number is sent separately. A failure marks the result
                                    // failed but the loop goes on to the remaining numbers.
                                    DCServerFactory.ResultCode rc = sog.sendSMSMessage(acct, smsMessage, smsPhone);
                                    if (!rc.isSuccess()) {
                                        Print.logWarn("SMS error: " + rc);
                                        mailSent = false;
                                    }
                                }

                            } // loop smsArray
                        } else {
                            // A missing gateway logs a warning but leaves the result true.
                            Print.logWarn("SMS Gateway not found: " + gatewayID);
                        }

                    } else {
                        Print.logWarn("SMS notification disabled for account: " + acctID_);
                    }
                }

            }
        }

        /* save notification entry */
        if ((actionMask & 0x200) != 0) {
            // The queue key is account, device, rule, event time and status code, so the same
            // event firing the same rule again overwrites one record instead of adding another.
            try {
                String ruleID   = (rule != null)? rule.getRuleID() : null;
                // Without an event the key uses time 0 and status 0, so repeated eventless
                // notifications for the same rule share one queue record.
                long   timestamp= (evdb != null)? evdb.getTimestamp() : 0L;
                int    statcode = (evdb != null)? evdb.getStatusCode() : 0;
                NotifyQueue.Key queueKey = new NotifyQueue.Key(acctID_, devID_, ruleID, timestamp, statcode);
                NotifyQueue nq = queueKey.getDBRecord();
                nq.setAccount(acct);
                nq.setDevice(dev);
                nq.setRule(rule);
                nq.setPriority(priority);
                nq.setSender(mailFrom);
                nq.setRecipients(mailTO);
                nq.setSubject(mailSubject);
                nq.setMessage(mailMessage);
                // A database failure marks the result failed; the listener, save-last and
                // canned-action steps still run.
                nq.save(); // insert/update
            } catch (DBException dbe) {
                Print.logException("NotifyQueue error", dbe);
                mailSent = false;
            }
        }

        /* call RuleListener(s) */
        if ((actionMask & 0x400) != 0) {
            // Listeners are called after the send and queue steps, whatever their outcome.
            fireRuleListeners(acct, dev, evdb, isCron, subject, rule);
        }

        /* save Device notification timestamp/statusCode */
        if ((actionMask & 0x10000) != 0) {
            // Save-last needs a device. With an event, its time and status are stored; without
            // one, the current time is used. saveChanges decides between writing at once and
            // deferring to the caller.
            if (dev != null) {
                try {
                    // An empty rule ID is stored when no rule is present.
                    String ruleID = (rule != null)? rule.getRuleID() : "";
                    if (evdb != null) {
                        // internally updates Device.setLastNotify..Timestamp/StatusCode
                        dev.setLastNotifyEvent(evdb, ruleID, saveChanges);
                    } else {
                        dev.setLastNotifyEvent(DateTime.getCurrentTimeSec(), ruleID, saveChanges);
                    }
                } catch (DBException dbe) {
                    Print.logError("CRA: Unable to save Device notify time/code - " + dbe);
                }
            }
        }

        /* predefined (canned) rule actions */
        if ((rule != null) && rule.hasCannedActions()) { // "cmd:arg;cmd:arg"
            // Canned actions come from the rule only. The list is split on ';' or '|', so
            // "resetMaint:1;park:100" gives two commands, run in order and each independently of
            // the others' failures.
            String cras[] = StringTools.parseStringArray(rule.getCannedActions(),";|");
            for (String cra : cras) {
                // Each command is split on ':' or ','. The first token is the command, the second
                // its argument, and any later tokens are used only by sendCommand.
                String cmdInfo[] = StringTools.parseStringArray(cra, ":,");
                if (ListTools.size(cmdInfo) > 0) {
                    String cmd = cmdInfo[0];
                    if (StringTools.isBlank(cmd)) {
                        Print.logWarn("CRA: Blank command: " + cra);
                    } else {
                        // A command with no argument gets "", so arg is never null in the handlers
                        // below.
                        String arg = (cmdInfo.length > 1)? cmdInfo[1] : "";
                        // The first character decides the route: '%' or '@' commands are skipped
                        // without a message, other non-letters are rejected, and letters go to the
                        // custom handler and then the built-in commands.
                        int c = cmd.charAt(0);
                        if ((c == '%') || (c == '@')) {
                            // ignored
                        } else
                        if (!Character.isLetter(c)) {
                            Print.logWarn("CRA: Invalid command: " + cra);
                        } else // letter
                        if ((CustomCRAListener != null) && CustomCRAListener.handlePredefinedAction(rule,cmd,arg,acct,dev,evdb)) {
                            // When the custom handler returns true the command counts as handled
                            // and no built-in command with the same name runs.
                            String acctDevID = acctID_ + "/" + devID_;
                            Print.logInfo("CRA: [" + acctDevID + "] Custom Predefined Action: " + cmd + ":" + arg);
                            // continue
                        } else
                        if ((acct != null) && (dev != null)) {
                            // Most commands need both an account and a device. With only an
                            // account, just resetCommands and Account setvar are available in the
                            // branch further below.
                            String acctDevID = acctID_ + "/" + devID_;
                            if (EventRuleAction.CRAMatch(CRA_resetMaint,cmd)) {
                                // A missing or non-numeric argument selects maintenance index 0.
                                // The description is read before the reset so the log shows which
                                // item was reset.
                                int indx = StringTools.parseInt(arg,0);
                                String desc = dev.getMaintDescriptionKM(indx);
                                dev.resetMaintOdometerKM(indx);
                                Print.logInfo("CRA: [" + acctDevID + "] Resetting Device maintenance: [" + indx + "] " + desc);
                            } else
                            if (EventRuleAction.CRAMatch(CRA_resetReminder,cmd)) {
                                dev.resetReminder();
                                Print.logInfo("CRA: [" + acctDevID + "] Resetting Device reminder");
                            } else
                            if (EventRuleAction.CRAMatch(CRA_save,cmd)) {
                                // already saved above (save-last action mask)
                                if ((actionMask & 0x10000) != 0) {
                                    // When the save-last bit has already stored the notify time
                                    // above, "save" is skipped so it is not stored twice.
                                    continue;
                                }
                                try {
                                    Print.logInfo("CRA: [" + acctDevID + "] Saving Device notify time/code");
                                    String ruleID = (rule != null)? rule.getRuleID() : "";
                                    if (evdb != null) {
                                        // internally updates Device.setLastNotify..Timestamp/StatusCode
                                        dev.setLastNotifyEvent(evdb, ruleID, saveChanges);
                                    } else {
                                        dev.setLastNotifyEvent(DateTime.getCurrentTimeSec(), ruleID, saveChanges);
                                    }
                                } catch (DBException dbe) {
                                    Print.logError("CRA: Unable to save Device notify time/code - " + dbe);
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_setCorridor,cmd)) {
                                // directed at: 'cmdInfo[1]'
                                String gcid = arg;
                                // setCorridor needs a corridor ID as its argument; a blank
                                // argument is only logged and changes nothing.
                                if (!StringTools.isBlank(gcid)) {
                                    Print.logInfo("CRA: [" + acctDevID + "] Setting active corridor - " + gcid);
                                    dev.setActiveCorridor(gcid);
                                    // This saveChanges pattern repeats in the device commands
                                    // below: true writes the single field at once, false only
                                    // records its name among the device's changed fields.
                                    if (saveChanges) {
                                        try {
                                            dev.update(Device.FLD_activeCorridor);
                                        } catch (DBException dbe) {
                                            Print.logError("CRA: [" + acctDevID + "] Unable to update Device - " + dbe);
                                        }
                                    } else {
                                        dev.addOtherChangedFieldNames(new String[] { Device.FLD_activeCorridor });
                                    }
                                } else {
                                    Print.logWarn("CRA: [" + acctDevID + "] Invalid GeoCorridor ID specified: " + gcid);
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_clearCorridor,cmd)) {
                                // The previous corridor is read before clearing so that it shows
                                // in the log.
                                String activeGcid = dev.getActiveCorridor();
                                Print.logInfo("CRA: [" + acctDevID + "] Clearing active corridor - " + activeGcid);
                                dev.setActiveCorridor("");
                                if (saveChanges) {
                                    try {
                                        dev.update(Device.FLD_activeCorridor);
                                    } catch (DBException dbe) {
                                        Print.logError("CRA: [" + acctDevID + "] Unable to update Device - " + dbe);
                                    }
                                } else {
                                    dev.addOtherChangedFieldNames(new String[] { Device.FLD_activeCorridor });
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_clearEMail,cmd)) {
                                // Only the device's own notify email is cleared; the account and
                                // rule lists are untouched.
                                String notifyEMail = dev.getNotifyEmail();
                                Print.logInfo("CRA: [" + acctDevID + "] Clearing Device notify-email - " + notifyEMail);
                                dev.setNotifyEmail("");
                                if (saveChanges) {
                                    try {
                                        dev.update(Device.FLD_notifyEmail);
                                    } catch (DBException dbe) {
                                        Print.logError("CRA: [" + acctDevID + "] Unable to update Device - " + dbe);
                                    }
                                } else {
                                    dev.addOtherChangedFieldNames(new String[] { Device.FLD_notifyEmail });
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_park,cmd)) {
                                // Picks where to park: the event's position (200 m default
                                // radius), then a cell-tower fix (500 m), then the device's last
                                // valid location (200 m).
                                GeoPoint parkGP = null;
                                double   radiusM = 0.0;
                                String   source = "Unknown";
                                boolean cellLoc = false; // use cell tower location if available?
                                        // The cell-tower branch can run only when cellLoc is true.
                                        if ((evdb != null) && evdb.isValidGeoPoint()) {     // Event location
                                            parkGP = evdb.getGeoPoint();
                                            source = "Event";
                                            radiusM = 200.0;
                                        } else
                                        if (cellLoc && (evdb != null) && evdb.hasCellLocation()) { // CellTower location
                                            parkGP = evdb.getCellGeoPoint();
                                            source = "CellTower";
                                            radiusM = 500.0;
                                        } else
                                        if (dev.hasLastValidLocation()) {                   // Event/LastKnown location
                                            parkGP = dev.getLastValidLocation();
                                            source = "LastKnown";
                                            radiusM = 200.0;
                                        } else {
                                            parkGP = null;
                                            source = "None";
                                        }
                                try {
                                    // With no valid position the park is cleared instead, so a
                                    // failed park never leaves a stale parked location behind.
                                    if (GeoPoint.isValid(parkGP)) {
                                        // The argument sets the radius in meters. A missing or
                                        // non-positive value uses the source default, and values
                                        // below 5 are raised to 5. For example, "100" gives 100,
                                        // "3" gives 5 and "" gives 200 for an event fix.
                                        double rM = StringTools.parseDouble(arg,0.0);
                                        if (rM <= 0.0) {
                                            rM = radiusM; // default radius:
                                        } else
                                        if (rM < 5.0) {
                                            rM = 5.0; // minimum radius:
                                        }
                                        Print.logInfo("CRA: [" + acctDevID + "] Setting Device park - ("+source+") " + parkGP + " radM=" + rM);
                                        dev.setParkedLocation(parkGP, rM, saveChanges);
                                    } else {
                                        Print.logInfo("CRA: [" + acctDevID + "] Unable to park Device (no valid GeoPoint)");
                                        dev.setParkedLocation(null, 0.0, saveChanges);
                                    }
                                } catch (DBException dbe) {
                                    Print.logError("CRA: [" + acctDevID + "] Unable to save Device park attributes - " + dbe);
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_unpark,cmd)) {
                                try {
                                    Print.logInfo("CRA: [" + acctDevID + "] Clearing Device park");
                                    // Unpark is park with a null point and zero radius;
                                    // saveChanges again chooses between writing at once and
                                    // deferring.
                                    dev.setParkedLocation(null, 0.0, saveChanges);
                                } catch (DBException dbe) {
                                    Print.logError("CRA: [" + acctDevID + "] Unable to save Device park attributes - " + dbe);
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_sendCommand,cmd)) {
                                // Requires the device's server configuration. With
                                // "sendCommand:name,p1,p2" the data is "name" and the payload is
                                // {p1, p2}.
                                if (dev.getDCServerConfig() != null) {
                                    String reqt = "config"; // "config"
                                    String data = arg;      // <arg> command name
                                    String rpay[] = ListTools.toArray(cmdInfo, 2, -1);
                                    // The call happens on the notification thread, so a slow
                                    // device server delays the remaining canned actions.
                                    RTProperties resp = DCServerFactory.sendServerCommand(dev, reqt, data, rpay);
                                    if (resp != null) {
                                        Print.logWarn("CRA: [" + acctDevID + "] 'sendCommand' response: " + resp);
                                    } else {
                                        Print.logWarn("CRA: [" + acctDevID + "] 'sendCommand' failed");
                                    }
                                } else {
                                    Print.logWarn("CRA: [" + acctDevID + "] Device DCServerConfig not found - " + dev.getDeviceCode());
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_addEvent,cmd)) {
                                // A missing or non-numeric argument gives -1, which is rejected
                                // below.
                                int statusCode = StringTools.parseInt(arg,-1);
                                if (evdb == null) {
                                    Print.logWarn("CRA: [" + acctDevID + "] Unable to add event - no EventData instance available");
                                } else
                                if (evdb.getIsSynthesizedEvent()) {
                                    // Events created by addEvent are marked synthesized, so a rule
                                    // that fires on one of them cannot add yet another event.
                                    Print.logWarn("CRA: [" + acctDevID + "] Skipping recursive add event - already a rule triggered event");
                                } else
                                if (statusCode < 0) {
                                    Print.logWarn("CRA: [" + acctDevID + "] Unable to add event - no StatusCode specified");
                                } else
                                if (((statusCode <= 0x0F)? (0xFF00 | statusCode) : statusCode) == evdb.getStatusCode()) {
                                    // Codes up to 0x0F are shorthand for 0xFF00 plus the code: "3"
                                    // becomes 0xFF03, while 20 stays 20. The new event is skipped
                                    // when its code equals the current event's code.
                                    Print.logWarn("CRA: [" + acctDevID + "] Unable to add event - StatusCode already matches current event");
                                } else {
                                    // Proposed StatusCode: 0xFFnn
                                    int statusCodeFFnn = (statusCode <= 0x0F)?
                                        (0xFF00 | statusCode) :
                                        statusCode;
                                    // Add this event
                                    if (saveChanges && !evdb.hasAddress()) {
                                        // In immediate mode the address may not be loaded yet, so
                                        // it is reloaded once before the copy is made, letting the
                                        // new event carry it.
                                        evdb.reloadAddress(); // attempt to reload the address
                                    }
                                    // The copy is inserted through the device right away, whatever
                                    // saveChanges is.
                                    EventData newEvdb = EventData.copySynthesizedEvent(evdb, statusCodeFFnn);
                                    if (dev.insertEventData(newEvdb)) {
                                        Print.logWarn("CRA: [" + acctDevID + "] Added new EventData - " + newEvdb);
                                    } else {
                                        Print.logError("CRA: [" + acctDevID + "] New EventData failed!");
                                    }
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_resetCommands,cmd)) {
                                // Scope "" or "both" resets both counts, "a" or "account" only the
                                // account, "d" or "device" only the device; any other scope resets
                                // nothing and logs nothing.
                                String scope = arg;
                                boolean doAccount = false, doDevice = false;
                                if (scope.equalsIgnoreCase("both") || StringTools.isBlank(scope)) {
                                    doAccount = doDevice = true;
                                } else
                                if (scope.equalsIgnoreCase("account") || scope.equalsIgnoreCase("a")) {
                                    doAccount = true;
                                } else
                                if (scope.equalsIgnoreCase("device") || scope.equalsIgnoreCase("d")) {
                                    doDevice = true;
                                }
                                if (doDevice) {
                                    Print.logWarn("CRA: [" + acctDevID + "] Clearing Device 'totalPingCount'");
                                    dev.setTotalPingCount(0); // zero
                                    if (saveChanges) {
                                        try {
                                            dev.update(Device.FLD_totalPingCount);
                                        } catch (DBException dbe) {
                                            Print.logError("CRA: [" + acctDevID + "] Unable to update Device - " + dbe);
                                        }
                                    } else {
                                        dev.addOtherChangedFieldNames(new String[] { Device.FLD_totalPingCount });
                                    }
                                }
                                // The account count is always written at once, whatever
                                // saveChanges is, because the deferred save covers only device
                                // fields.
                                if (doAccount) {
                                    acct.setTotalPingCount(0); // zero
                                    try {
                                        acct.update(Account.FLD_totalPingCount);
                                        Print.logWarn("CRA: [" + acctDevID + "] Cleared Account 'totalPingCount'");
                                    } catch (DBException dbe) {
                                        Print.logException("CRA: [" + acctDevID + "] Unable to update Account", dbe);
                                    }
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_setvar,cmd)) {
                                // directed at: "setvar=fieldName=fieldValue"
                                // "fieldName"  = "Account.xxx" or "Device.xxx"
                                // "fieldValue" = value to set field
                                int eq = arg.indexOf("=");
                                // The argument is split at the first "=": "Device.notes=a=b" sets
                                // field "notes" to "a=b". An argument without "=" leaves fieldName
                                // blank and is rejected.
                                String fieldName   = (eq >= 0)? arg.substring(0,eq) : "";
                                String fieldVal    = (eq >= 0)? arg.substring(eq+1) : "";
                                if (StringTools.isBlank(fieldName)) {
                                    Print.logWarn("CRA: [" + acctDevID + "] Setvar fieldName not specified");
                                } else {
                                    String   fn    = null;
                                    DBField  fld   = null;
                                    int      targ  = -1;
                                    String   table = null;
                                    // The table prefix is matched ignoring case.
                                    if (StringTools.startsWithIgnoreCase(fieldName, "Account.")) {
                                        fn    = fieldName.substring("Account.".length());
                                        fld   = Account.getFactory().getField(fn);
                                        targ  = 0;
                                        table = "Account";
                                    } else
                                    if (StringTools.startsWithIgnoreCase(fieldName, "Device.")) {
                                        fn    = fieldName.substring("Device.".length());
                                        fld   = Device.getFactory().getField(fn);
                                        targ  = 1;
                                        table = "Device";
                                    }
                                    // Checks in order: table prefix, field exists, field has a
                                    // factory, field is not a primary key; the first failure is
                                    // logged and the command is dropped.
                                    if (targ < 0) {
                                        Print.logWarn("CRA: [" + acctDevID + "] Setvar fieldName does not start with 'Account.' or 'Device.'");
                                    } else
                                    if (fld == null) {
                                        Print.logWarn("CRA: [" + acctDevID + "] Setvar fieldName does not exist: (" + table + ") " + fn);
                                    } else
                                    if (fld.getFactory() == null) {
                                        Print.logWarn("CRA: [" + acctDevID + "] Setvar fieldName DBFactory is null (" + table + ")");
                                    } else
                                    if (fld.isPrimaryKey()) {
                                        Print.logWarn("CRA: [" + acctDevID + "] Setvar fieldName specifies a primary key field: (" + table + ") " + fn);
                                    } else {
                                        // The text is converted to the field's own type; null
                                        // means the value cannot be parsed for that type, and
                                        // nothing is changed.
                                        Object fv = fld.parseStringValue(fieldVal);
                                        if (fv == null) { // likely an invalid value for the specified field type
                                            Print.logWarn("CRA: [" + acctDevID + "] Setvar fieldValue is invalid for field type: (" + table + ") " + fn);
                                        } else {
                                            switch (targ) {
                                                case 0: // Account
                                                    Print.logWarn("CRA: [" + acctDevID + "] Setting Account Field '" + fn + "' to value - " + fv);
                                                    // Account fields are written immediately; Device
                                                    // fields follow saveChanges like the other device
                                                    // commands.
                                                    acct.setFieldValue(fn, fv);
                                                    try {
                                                        acct.update(fn);
                                                    } catch (DBException dbe) {
                                                        Print.logError("CRA: [" + acctDevID + "] Unable to update Account - " + dbe);
                                                    }
                                                    break;
                                                case 1: // Device
                                                    Print.logWarn("CRA: [" + acctDevID + "] Setting Device Field '" + fn + "' to value - " + fv);
                                                    dev.setFieldValue(fn, fv);
                                                    if (saveChanges) {
                                                        try {
                                                            dev.update(fn);
                                                        } catch (DBException dbe) {
                                                            Print.logError("CRA: [" + acctDevID + "] Unable to update Device '" + devID_ + "' " + dbe);
                                                        }
                                                    } else {
                                                        dev.addOtherChangedFieldNames(new String[] { fn });
                                                    }
                                                    break;
                                            } // switch targ
                                        }
                                    }
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_sendMQ,cmd)) {
                                // JMS/MQ delivery only logs here; nothing is sent.
                                if (evdb == null) {
                                    Print.logWarn("CRA: [" + acctDevID + "] Unable to send event - no EventData instance available");
                                } else {
                                    Print.logWarn("CRA: [" + acctDevID + "] Sending Event record via JMS/MQ not yet supported.");
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_emailReport,cmd)) {
                                // Only logs whether a report name was given; no report is
                                // produced.
                                if (StringTools.isBlank(arg)) {
                                    Print.logWarn("CRA: [" + acctDevID + "] Report not specified");
                                } else {
                                    Print.logWarn("CRA: [" + acctDevID + "] Emailing report not yet supported.");
                                }
                            } else {
                                Print.logWarn("CRA: Command not found - " + cra);
                            }
                        } else
                        if (acct != null) {
                            // Account-only branch, used when no valid device is available. A
                            // device scope is ignored and only the account count can be reset.
                            if (EventRuleAction.CRAMatch(CRA_resetCommands,cmd)) {
                                String scope = arg;
                                boolean doAccount = false;
                                // A blank scope or "both" resets only the account here, since
                                // there is no device.
                                if (scope.equalsIgnoreCase("both") || StringTools.isBlank(scope)) { // no 'device' for reset
                                    doAccount = true;
                                } else
                                if (scope.equalsIgnoreCase("account") || scope.equalsIgnoreCase("a")) {
                                    doAccount = true;
                                }
                                if (doAccount) {
                                    acct.setTotalPingCount(0); // zero
                                    try {
                                        acct.update(Account.FLD_totalPingCount);
                                        Print.logWarn("CRA: [" + acctID_ + "] Cleared Account 'totalPingCount'");
                                                } catch (DBException dbe) {
                                        Print.logException("CRA: [" + acctID_ + "] Unable to update Account", dbe);
                                    }
                                }
                            } else
                            if (EventRuleAction.CRAMatch(CRA_setvar,cmd)) {
                                // directed at: "setvar=fieldName=fieldValue"
                                // "fieldName"  = "Account.xxx"
                                // "fieldValue" = value to set field
                                int eq = arg.indexOf("=");
                                // Same "field=value" split as the device branch, but only Account
                                // fields are accepted.
                                String fieldName   = (eq >= 0)? arg.substring(0,eq) : ""; // "Account.xxx"
                                String fieldVal    = (eq >= 0)? arg.substring(eq+1) : "";
                                if (StringTools.isBlank(fieldName)) {
                                    Print.logWarn("CRA: [" + acctID_ + "] Setvar fieldName not specified");
                                } else {
                                    DBField    fld = null;
                                    Object     fv;
                                    int targ = -1;
                                    if (StringTools.startsWithIgnoreCase(fieldName, "Account.")) {
                                        String fn = fieldName.substring("Account.".length());
                                        fld = Account.getFactory().getField(fn);
                                        if (fld == null) {
                                            Print.logWarn("CRA: [" + acctID_ + "] Setvar fieldName does not exist");
                                        } else
                                        if (fld.getFactory() == null) {
                                            Print.logWarn("CRA: [" + acctID_ + "] Setvar fieldName DBFactory is null");
                                        } else
                                        if (fld.isPrimaryKey()) {
                                            Print.logWarn("CRA: [" + acctID_ + "] Setvar fieldName specifies a primary key field");
                                        } else {
                                            // targ is set only after all checks pass, so the
                                            // switch below can run only the Account case.
                                            targ = 0;
                                            fv = fld.parseStringValue(fieldVal);
                                            if (fv == null) { // likely an invalid value for the specified field type
                                                Print.logWarn("CRA: [" + acctID_ + "] Setvar fieldValue is invalid");
                                            } else {
                                                switch (targ) {
                                                    case 0: // Account
                                                        acct.setFieldValue(fn, fv);
                                                        try {
                                                            acct.update(fn);
                                                            Print.logWarn("CRA: [" + acctID_ + "] Set Account Field '" + fn + "' to value: " + fv);
                                                                    } catch (DBException dbe) {
                                                            Print.logException("CRA: [" + acctID_ + "] Unable to update Account", dbe);
                                                        }
                                                        break;
                                                } // switch targ
                                            }
                                        }
                                    } else {
                                        Print.logWarn("CRA: [" + acctID_ + "] Setvar fieldName does not start with Account");
                                    }
                                }
                            } else {
                                // Commands that need a device, like park or setCorridor, end here
                                // when only an account is available.
                                Print.logWarn("CRA: Command not found - " + cra);
                            }
                        } else {
                            // Without an account no canned action runs except one the custom
                            // handler accepts.
                            Print.logWarn("CRA: Account is null - " + cra);
                        }
                    }
                } // numArray > 0
            }
        }

        /* return sent status */
        return mailSent;

    }

    // ------------------------------------------------------------------------

    public static boolean _debugSendNotification(String acctID, String devID, int statusCode)
    {
        // Builds an event for the given account and device at the current time, sets fixed
        // position, speed and distance values on the object, and sends one notification for it
        // with no rule.
        long ts = DateTime.getCurrentTimeSec();
        EventData.Key evKey = new EventData.Key(acctID, devID, ts, statusCode);
        // getDBRecord supplies the record object for the key; the values below are only set on
        // that object, and nothing in this method saves it.
        EventData evdb = evKey.getDBRecord();
        evdb.setAddress("1234 Somewhere Ln, Somewhere CA, 98765");
        evdb.setGeoPoint(new GeoPoint(35.12345,-142.12345));
        evdb.setSpeedKPH(105.0);
        evdb.setHeading(123.0);
        evdb.setAltitude(457.0);
        evdb.setOdometerKM(123456.0);
        evdb.setDistanceKM(3456.0);
        boolean isCron = true;
        // 519 is 0x207: queue plus the account, device and rule recipient bits, but not 0x100, so
        // no email is sent and the result mostly reflects the queue write.
        int     rmask  = 519;
        // Sent in immediate mode, so device changes from canned actions are only recorded, not
        // written.
        boolean status = EventRuleAction._sendNotification(
            false, // SaveChanges
            evdb.getAccount(),
            evdb.getDevice(),
            evdb, 
            isCron, 
            rmask, 
            1,          // priority
            "(true)",   // subject
            null);      // rule
        Print.logInfo("Notification saved: " + status);
        return status;
    }

    // ------------------------------------------------------------------------

    public static boolean _debugSendNotification(EventData evdb, Rule rule)
    {
        // Replays one notification for an existing event, using the rule's mask, cron flag,
        // priority and selector when a rule is given.
        if (evdb == null) {
            Print.logError("EventData is null");
            return false;
        }

        /* get account/device */
        Account acct = evdb.getAccount();
        // The account and device come straight from the event, with no null check here;
        // _sendNotification resolves them again.
        Device  dev  = evdb.getDevice();

        /* action mask */
        int actionMask = (rule != null)?
            rule.getActionMask() :
            775;

        /* send notification */
        boolean status = EventRuleAction._sendNotification(
            false,              // SaveChanges
            acct, dev,
            evdb, 
            (rule != null)? rule.getIsCronRule() : true, // isCron
            actionMask, 
            (rule != null)? rule.getPriority()   : 1,    // priority
            (rule != null)? rule.getSelector()   : "(true)",
            rule);
        // true also covers the case where sending is switched off, since _sendNotification returns
        // early with true.
        Print.logInfo("Notification result: " + status);
        return status;

    }

    // ------------------------------------------------------------------------

    public static void main(String[] argv)
    {
        // Command-line test: reads account, device and "send" properties, builds two linked events
        // in memory and sends one notification for the newer one.
        DBConfig.cmdLineInit(argv,true);  // main
        // The debug thread model is selected for SendMail before any notification is sent.
        SendMail.SetThreadModel("debug");
        // The private labels must be loaded first, or the label used for formatting and the sender
        // address is incomplete.
        BasicPrivateLabelLoader.loadPrivateLabelXML(); // otherwise, the PrivateLabel 'name' is not set.
        // Sending is off unless "send" is set to true, so a plain run only logs the built
        // messages.
        EventRuleAction.DebugSetSendNotification(RTConfig.getBoolean("send",false));

        /* Account */
        String accountID = RTConfig.getString("account","opendmtp");

        /* Device */
        String deviceID = RTConfig.getString("device","mobile");

        /* notification details */
        long timestamp = DateTime.getCurrentTimeSec();
        Account acct = null;
        Device  dev  = null;
        // Exits with status 1 when the device is missing and 2 on any lookup error, so scripts can
        // tell the two apart.
        try {
            acct = Account.getAccount(accountID);
            dev  = Device.getDevice(acct, deviceID);
            if (dev == null) {
                Print.logError("Device not found: " + accountID + "/" + deviceID);
                System.exit(1);
            }
        } catch (Throwable t) {
            Print.logException("Account/Device error", t);
            System.exit(2);
        }

        /* EventData */
        long old_ts = timestamp - DateTime.MinuteSeconds(10L);
        // The older event is dated ten minutes earlier and later set as the newer event's previous
        // event, so "#" keys and the prior address and geozone keys resolve against it.
        EventData.Key evKeyOld = new EventData.Key(accountID, deviceID, old_ts, 0xF020);
        EventData  evdbOld = evKeyOld.getDBRecord();
        evdbOld.setDevice(dev);
        evdbOld.setAddress("1234 Somewhere Else, Somewhere CA, 98765");
        evdbOld.setGeoPoint(new GeoPoint(35.12345,-142.12345));
        evdbOld.setSpeedKPH(27.0);
        evdbOld.setHeading(241.0);
        evdbOld.setAltitude(402.0);
        evdbOld.setOdometerKM(123412.0);
        evdbOld.setDistanceKM(3412.0);

        // The newer event is the one notified; it carries different position, speed and distance
        // values, so the two records give different answers for the same key.
        EventData.Key evKeyNew = new EventData.Key(accountID, deviceID, timestamp, 0xF911);
        EventData  evdbNew = evKeyNew.getDBRecord();
        evdbNew.setDevice(dev);
        evdbNew.setAddress("4321 Somewhere Ln, Somewhere CA, 98764");
        evdbNew.setGeoPoint(new GeoPoint(35.13456,-142.13456));
        evdbNew.setSpeedKPH(45.0);
        evdbNew.setHeading(123.0);
        evdbNew.setAltitude(457.0);
        evdbNew.setOdometerKM(123456.0);
        evdbNew.setDistanceKM(3456.0);
        // Adds an encoded J1708 fault value, so templates that name that field have data to
        // format.
        evdbNew.setFieldValue("j1708Fault", DTOBDFault.EncodeFault_J1708(128, true, 235, 3, 0, true));
        // Setting the previous event directly means getPreviousEventData can answer from memory
        // instead of the database.
        evdbNew.setPreviousEventData(evdbOld);

        /* EMail */
        boolean isCron = true;
        int     rmask  = 263;
        // A mask of -1 sets every recipient bit, so this prints the combined account and device
        // list; with a null rule there is no rule list.
        String mailRecipients = EventRuleAction._getNotificationRecipients(acct, dev, null, -1);
        Print.sysPrintln("Email Recipients: " + mailRecipients);
        // 263 requests email to the account, device and rule recipients, with no queue and no
        // listener; the rule part stays empty because the rule is null.
        boolean status = EventRuleAction._sendNotification(
            false,  // SaveChanges
            evdbNew.getAccount(),
            evdbNew.getDevice(),
            evdbNew, 
            isCron, 
            rmask, 
            1,          // priority
            "(true)",   // subject
            null);      // rule
        if (status) {
            Print.logInfo("EMail/SMS sent successfully");
        } else {
            Print.logInfo("EMail/SMS not sent");
        }

    }

}

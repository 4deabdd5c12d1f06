package org.valletia.db;

import java.util.Locale;
import java.util.Vector;

import org.valletia.util.RTConfig;
import org.valletia.util.SendMail;
import org.valletia.util.StringTools;

/**
*** A private label: the notification settings of the accounts that use it.<br>
*** The one label there is (BasicPrivateLabelLoader) takes its values from the settings keys
*** starting with "privateLabel.":
*** <pre>
***   privateLabel.eventNotificationFrom     'From' address of the rule notifications
***   privateLabel.eventNotificationSubject  subject template of the wrapped notification
***   privateLabel.eventNotificationBody     body template of the wrapped notification ("\n" = newline)
***   privateLabel.eventNotificationEMail    false: never wrap notifications in the templates (default true)
***   privateLabel.eventNotificationDefault  true: new rules start with the subject/body templates
***   privateLabel.emailAddress.TYPE         the label's address of TYPE (e.g. "notify")
***   privateLabel.locale                    the label's locale (default "en")
***   privateLabel.predefinedRuleActions     canned actions offered to the user: "cmd[:arg]=description;..."
*** </pre>
*** Any other "privateLabel.KEY" setting is the label property KEY.  SMTP settings: "smtp.*".
**/
public class BasicPrivateLabel
{

    // ------------------------------------------------------------------------

    public  static final String PROP_PREFIX            = "privateLabel.";

    private static final String DEFAULT_DATE_FORMAT    = "yyyy/MM/dd";
    private static final String DEFAULT_TIME_FORMAT    = "HH:mm:ss";

    public static String getDefaultDateFormat()
    {
        return DEFAULT_DATE_FORMAT;
    }

    public static String getDefaultTimeFormat()
    {
        return DEFAULT_TIME_FORMAT;
    }

    // ------------------------------------------------------------------------

    private SendMail.SmtpProperties smtpProps       = null;

    // ------------------------------------------------------------------------

    /**
    *** Returns true if the label has the property (setting "privateLabel.KEY")
    **/
    public boolean hasProperty(String key)
    {
        return !StringTools.isBlank(key) && RTConfig.hasProperty(PROP_PREFIX + key);
    }

    /**
    *** Returns the label property (setting "privateLabel.KEY"), or 'dft'
    **/
    public String getStringProperty(String key, String dft)
    {
        return !StringTools.isBlank(key)? RTConfig.getString(PROP_PREFIX + key, dft) : dft;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if new rules take the label's subject/body templates
    **/
    public boolean getEventNotificationDefault()
    {
        return RTConfig.getBoolean(PROP_PREFIX + "eventNotificationDefault", false);
    }

    /**
    *** Returns true if rule notifications may be wrapped in the label's subject/body templates
    **/
    public boolean hasEventNotificationEMail()
    {
        return RTConfig.getBoolean(PROP_PREFIX + "eventNotificationEMail", true);
    }

    /**
    *** Returns the subject template of the wrapped notification (null if not set)
    **/
    public String getEventNotificationSubject()
    {
        return this.getStringProperty("eventNotificationSubject", null);
    }

    /**
    *** Returns the body template of the wrapped notification (null if not set)
    **/
    public String getEventNotificationBody()
    {
        String body = this.getStringProperty("eventNotificationBody", null);
        return (body != null)? StringTools.replace(body, "\\n", "\n") : null;
    }

    /**
    *** Returns the 'From' address of rule notifications (null if not set)
    **/
    public String getEventNotificationFrom()
    {
        return this.getStringProperty("eventNotificationFrom", null);
    }

    /**
    *** Returns the label's email address of the specified type (null if not set)
    *** @param type  The address type (e.g. "notify")
    **/
    public String getEMailAddress(String type)
    {
        return this.getStringProperty("emailAddress." + StringTools.trim(type), null);
    }

    /**
    *** Returns the SMTP properties of the label (the "smtp.*" settings; never null)
    **/
    public SendMail.SmtpProperties getSmtpProperties()
    {
        if (this.smtpProps == null) {
            this.smtpProps = new SendMail.SmtpProperties();
        }
        return this.smtpProps;
    }

    /**
    *** Returns the label's locale
    **/
    public Locale getLocale()
    {
        return Locale.forLanguageTag(this.getStringProperty("locale", "en").replace('_','-'));
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the canned actions the label offers ("cmd[:arg]=description;..."), or null if none
    **/
    public PredefinedRuleAction[] getPredefinedRulesActions()
    {
        String list = this.getStringProperty("predefinedRuleActions", null);
        if (StringTools.isBlank(list)) {
            return null;
        }
        Vector<PredefinedRuleAction> pra = new Vector<PredefinedRuleAction>();
        for (String a : list.split(";")) {
            if (StringTools.isBlank(a)) { continue; }
            int e = a.indexOf('=');
            String cmdArg = (e >= 0)? a.substring(0,e) : a;
            String desc   = (e >= 0)? a.substring(e + 1) : a;
            int c = cmdArg.indexOf(':');
            String cmd    = (c >= 0)? cmdArg.substring(0,c) : cmdArg;
            String arg    = (c >= 0)? cmdArg.substring(c + 1) : "";
            pra.add(new PredefinedRuleAction(cmd, arg, desc));
        }
        return pra.toArray(new PredefinedRuleAction[pra.size()]);
    }

}

package org.valletia.db;

import java.util.LinkedHashMap;
import java.util.Map;

import org.valletia.db.tables.Account;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.SendMail;
import org.valletia.util.StringTools;

/**
*** Sends SMS text messages.<br>
*** Recipients of the form "SMS:PHONE" are sent as SMS.  The gateway used is named by the setting
*** "SMSOutboundGateway.defaultName" (default "email").  The one gateway there is, "email", mails
*** the text through SendMail to the address made from the setting
*** "SMSOutboundGateway.email.address", where "%{mobile}" is replaced by the phone number
*** (e.g. "%{mobile}@sms.example.com").
**/
public abstract class SMSOutboundGateway
{

    // ------------------------------------------------------------------------

    public  static final String SMS_PREFIX              = "SMS:";

    public  static final String PROP_defaultName        = "SMSOutboundGateway.defaultName";
    public  static final String PROP_email_address      = "SMSOutboundGateway.email.address";

    public  static final String GATEWAY_EMAIL           = "email";

    /* maximum length of one SMS text */
    private static final int    MAX_TEXT_LENGTH         = 160;

    /**
    *** Returns true if the recipient starts with "SMS:" (ignoring case)
    **/
    public static boolean StartsWithSMS(String s)
    {
        return (s != null) && s.regionMatches(true, 0, SMS_PREFIX, 0, SMS_PREFIX.length());
    }

    /**
    *** Returns the maximum length of an SMS text
    **/
    public static int getMaximumTextMessageLength()
    {
        return MAX_TEXT_LENGTH;
    }

    // ------------------------------------------------------------------------

    private static Map<String,SMSOutboundGateway> GatewayMap = new LinkedHashMap<String,SMSOutboundGateway>();
    static {
        GatewayMap.put(GATEWAY_EMAIL, new EmailGateway());
    }

    /**
    *** Returns the name of the gateway to use (setting "SMSOutboundGateway.defaultName")
    **/
    public static String GetDefaultGatewayName()
    {
        return RTConfig.getString(PROP_defaultName, GATEWAY_EMAIL);
    }

    /**
    *** Returns the named gateway, or null if there is none of that name
    **/
    public static SMSOutboundGateway GetSMSGateway(String name)
    {
        String n = StringTools.trim(name).toLowerCase();
        return GatewayMap.get(n);
    }

    // ------------------------------------------------------------------------

    /**
    *** Sends an SMS text
    *** @param account     The account sending the message
    *** @param smsMessage  The text
    *** @param smsPhone    The phone number
    *** @return The result
    **/
    public abstract DCServerFactory.ResultCode sendSMSMessage(Account account, String smsMessage, String smsPhone);

    // ------------------------------------------------------------------------

    /**
    *** The "email" gateway: mails the text to an address made from the phone number
    **/
    public static class EmailGateway
        extends SMSOutboundGateway
    {

        public DCServerFactory.ResultCode sendSMSMessage(Account account, String smsMessage, String smsPhone)
        {
            String phone = StringTools.trim(smsPhone).replaceAll("[^0-9+]", "");
            if (phone.equals("")) {
                Print.logError("SMS: invalid phone number: " + smsPhone);
                return DCServerFactory.ResultCode.INVALID_ARG;
            }
            String template = RTConfig.getString(PROP_email_address, "");
            if (template.indexOf("%{mobile}") < 0) {
                Print.logError("SMS: " + PROP_email_address + " must hold %{mobile}: " + template);
                return DCServerFactory.ResultCode.GATEWAY_ERROR;
            }
            String to = StringTools.replace(template, "%{mobile}", phone);

            /* sender */
            BasicPrivateLabel privLabel = (account != null)? account.getPrivateLabel() : null;
            String from = (privLabel != null)? privLabel.getEventNotificationFrom() : null;
            if (SendMail.IsBlankEmailAddress(from)) {
                from = SendMail.getDefaultUserEmail(null);
            }
            SendMail.SmtpProperties smtpProps = (privLabel != null)? privLabel.getSmtpProperties() : null;

            /* send */
            try {
                boolean sent = SendMail.send(from, to, null, null, "", StringTools.trim(smsMessage), null, smtpProps);
                return sent? DCServerFactory.ResultCode.SUCCESS : DCServerFactory.ResultCode.TRANSMIT_FAIL;
            } catch (Throwable th) {
                Print.logError("SMS: unable to mail " + to + " - " + th);
                return DCServerFactory.ResultCode.TRANSMIT_FAIL;
            }
        }

    }

}

package org.valletia.util;

import java.util.Date;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
*** Sends e-mail through an SMTP server (jakarta.mail).<br>
*** The server is named by the settings "smtp.host", "smtp.port" (default 25), and optionally
*** "smtp.user"/"smtp.password" (login); "smtp.user.emailAddress" is the default sender.<br>
*** Thread model (SetThreadModel): "current" sends on the caller's thread and throws on failure;
*** "debug" does the same and also logs the message; any other model (the default) queues the
*** message on a background thread, which logs a failure.
**/

public class SendMail
{

    /**
    *** The SMTP server settings: "smtp.host", "smtp.port", "smtp.user", "smtp.password" and
    *** "smtp.user.emailAddress", read from RTConfig each time they are used
    **/
    public static class SmtpProperties
    {
        public SmtpProperties() {
        }
        private String getHost() {
            return RTConfig.getString("smtp.host", "localhost");
        }
        private int getPort() {
            return RTConfig.getInt("smtp.port", 25);
        }
        private String getUser() {
            return RTConfig.getString("smtp.user", "");
        }
        private String getPassword() {
            return RTConfig.getString("smtp.password", "");
        }
        /**
        *** Returns the default sender address ("smtp.user.emailAddress", "" if not set)
        **/
        public String getUserEmail() {
            return StringTools.trim(RTConfig.getString("smtp.user.emailAddress", ""));
        }
    }

    // ------------------------------------------------------------------------

    private static final String     THREAD_CURRENT  = "current";
    private static final String     THREAD_DEBUG    = "debug";
    private static final int        TIMEOUT_MS      = 30000;

    private static String           threadModel     = "thread";
    private static ThreadPool       sendPool        = null;

    /**
    *** Sets how 'send' runs: "current" (on the caller's thread), "debug" (on the caller's thread,
    *** and the message is logged), anything else (on a background thread)
    **/
    public static void SetThreadModel(String model)
    {
        SendMail.threadModel = StringTools.trim(model).toLowerCase();
    }

    /**
    *** Returns true if the address is blank
    **/
    public static boolean IsBlankEmailAddress(String addr)
    {
        return StringTools.isBlank(addr);
    }

    /**
    *** Returns the default sender address of the SMTP properties (null: the "smtp.*" settings)
    **/
    public static String getDefaultUserEmail(SendMail.SmtpProperties smtpProps)
    {
        return ((smtpProps != null)? smtpProps : new SmtpProperties()).getUserEmail();
    }

    // ------------------------------------------------------------------------

    /**
    *** Sends an e-mail
    *** @param from      The sender (blank: the default sender address)
    *** @param to        The recipients (comma separated)
    *** @param cc        The 'Cc' recipients (comma separated, may be null)
    *** @param bcc       The 'Bcc' recipients (comma separated, may be null)
    *** @param subject   The subject
    *** @param msgBody   The message text
    *** @param attach    Not used (no caller sends an attachment)
    *** @param smtpProps The SMTP server (null: the "smtp.*" settings)
    *** @return True if the message was sent (or queued, in the background model), false if there
    ***         is no recipient or sender (logged)
    *** @throws IllegalStateException if the message could not be sent (in the "current"/"debug"
    ***         models; the background model logs the failure)
    **/
    public static boolean send(String from, String to, String cc, String bcc, String subject, String msgBody,
        Object attach, SendMail.SmtpProperties smtpProps)
    {
        final SmtpProperties smtp = (smtpProps != null)? smtpProps : new SmtpProperties();
        final String sender = SendMail.IsBlankEmailAddress(from)? smtp.getUserEmail() : from.trim();
        if (StringTools.isBlank(to) && StringTools.isBlank(cc) && StringTools.isBlank(bcc)) {
            Print.logError("SendMail: no recipient specified (subject: " + subject + ")");
            return false;
        } else
        if (StringTools.isBlank(sender)) {
            Print.logError("SendMail: no sender ('From') address (smtp.user.emailAddress not set)");
            return false;
        }
        String model = SendMail.threadModel;
        if (model.equals(THREAD_DEBUG)) {
            Print.logInfo("SendMail: From: " + sender + "\nTo: " + to + "\nCc: " + StringTools.trim(cc) +
                "\nBcc: " + StringTools.trim(bcc) + "\nSubject: " + subject + "\n" + msgBody);
        }
        if (model.equals(THREAD_CURRENT) || model.equals(THREAD_DEBUG)) {
            try {
                SendMail._send(sender, to, cc, bcc, subject, msgBody, smtp);
            } catch (MessagingException me) {
                throw new IllegalStateException("Unable to send mail to " + to + " via " +
                    smtp.getHost() + ":" + smtp.getPort() + ": " + me, me);
            }
        } else {
            SendMail.getSendPool().run(() -> {
                try {
                    SendMail._send(sender, to, cc, bcc, subject, msgBody, smtp);
                } catch (Throwable th) {
                    Print.logException("Unable to send mail to " + to + " via " +
                        smtp.getHost() + ":" + smtp.getPort(), th);
                }
            });
        }
        return true;
    }

    /* the background sending thread */
    private static synchronized ThreadPool getSendPool()
    {
        if (SendMail.sendPool == null) {
            SendMail.sendPool = new ThreadPool("SendMail", RTKey.valueOf("SendMail.ThreadPool."), 1, 0, 0);
        }
        return SendMail.sendPool;
    }

    /* sends the message through the SMTP server */
    private static void _send(String from, String to, String cc, String bcc, String subject, String body,
        SmtpProperties smtp)
        throws MessagingException
    {
        Properties props = new Properties();
        props.put("mail.smtp.host"             , smtp.getHost());
        props.put("mail.smtp.port"             , String.valueOf(smtp.getPort()));
        props.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT_MS));
        props.put("mail.smtp.timeout"          , String.valueOf(TIMEOUT_MS));
        final String user = smtp.getUser(), pass = smtp.getPassword();
        Authenticator auth = null;
        if (!StringTools.isBlank(user)) {
            props.put("mail.smtp.auth", "true");
            auth = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, pass);
                }
            };
        }
        MimeMessage msg = new MimeMessage(Session.getInstance(props, auth));
        msg.setFrom(new InternetAddress(from));
        if (!StringTools.isBlank(to)) {
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
        }
        if (!StringTools.isBlank(cc)) {
            msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
        }
        if (!StringTools.isBlank(bcc)) {
            msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
        }
        msg.setSubject(StringTools.trim(subject), "UTF-8");
        msg.setText((body != null)? body : "", "UTF-8");
        msg.setSentDate(new Date());
        Transport.send(msg);
        Print.logInfo("SendMail: sent '" + StringTools.trim(subject) + "' to " + to);
    }

}

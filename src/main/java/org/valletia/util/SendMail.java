// SHELL: generated placeholder, to be replaced
package org.valletia.util;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
import org.valletia.db.tables.*;
import org.valletia.dbtools.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.event.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public class SendMail {
    public static boolean IsBlankEmailAddress(String addr) { return false; }
    public static String getDefaultUserEmail(SendMail.SmtpProperties smtpProps) { return null; }
    public static void SetThreadModel(String model) { }
    public static boolean send(String from, String to, String cc, String bcc, String subject, String msgBody, Object attach, SendMail.SmtpProperties smtpProps) { return false; }
    public static class SmtpProperties {
        public String getUserEmail() { return null; }
    }
}

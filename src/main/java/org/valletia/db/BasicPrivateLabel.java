// SHELL: generated placeholder, to be replaced
package org.valletia.db;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.tables.*;
import org.valletia.dbtools.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.event.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public class BasicPrivateLabel {
    public static String getDefaultDateFormat() { return null; }
    public static String getDefaultTimeFormat() { return null; }
    public boolean getEventNotificationDefault() { return false; }
    public String getEventNotificationSubject() { return null; }
    public String getEventNotificationBody() { return null; }
    public String getEventNotificationFrom() { return null; }
    public boolean hasEventNotificationEMail() { return false; }
    public String getEMailAddress(String type) { return null; }
    public SendMail.SmtpProperties getSmtpProperties() { return null; }
    public Locale getLocale() { return null; }
    public boolean hasProperty(String key) { return false; }
    public String getStringProperty(String key, String dft) { return null; }
    public PredefinedRuleAction[] getPredefinedRulesActions() { return null; }
}

// SHELL: generated placeholder, to be replaced
package org.valletia.rule.event;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
import org.valletia.db.tables.*;
import org.valletia.dbtools.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public class EventIdentifierMap implements IdentifierMap {
    public EventIdentifierMap(IdentifierMapFactory imf, EventData ev) { }
    public EventIdentifierMap(IdentifierMapFactory imf, Account acct) { }
    public EventIdentifierMap(IdentifierMapFactory imf, Device dev) { }
    public String getAccountID() { return null; }
    public String getDeviceID() { return null; }
    public EventData getEventData() { return null; }
    public Device getDevice() { return null; }
    public String getDriverID() { return null; }
    public Driver getDriver() { return null; }
}

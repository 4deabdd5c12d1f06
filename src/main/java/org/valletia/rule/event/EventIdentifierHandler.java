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

public abstract class EventIdentifierHandler implements IdentifierHandler {
    public EventIdentifierHandler(String... names) { }
    public String[] getNames() { return null; }
}

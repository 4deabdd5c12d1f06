// SHELL: generated placeholder, to be replaced
package org.valletia.rule.selector;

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
import org.valletia.rule.tables.*;
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public interface IdentifierHandler {
    public static final Long LONG_TRUE = null;
    public static final Long LONG_FALSE = null;
    public static final Long LONG_ZERO = null;
    abstract String[] getNames();
    abstract String getDescription();
    abstract Object getValue(IdentifierMap idm);
}

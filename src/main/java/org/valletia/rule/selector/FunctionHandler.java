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

public interface FunctionHandler {
    public static final Long LONG_TRUE = null;
    public static final Long LONG_FALSE = null;
    public static final Long LONG_ZERO = null;
    public static final Double DOUBLE_ZERO = null;
    abstract String[] getNames();
    abstract String getUsage();
    abstract String getDescription();
    abstract Class getReturnType();
    abstract Object getDefaultValue();
    abstract Object invokeFunction(FunctionMap fmap, Object[] args);
}

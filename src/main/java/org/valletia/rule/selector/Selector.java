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

public abstract class Selector {
    public Selector() { }
    public static final Selector.Result RESULT_FALSE = null;
    public FunctionMapFactory getFunctionMapFactory() { return null; }
    public void setFunctionMapFactory(FunctionMapFactory fmf) { }
    public IdentifierMapFactory getIdentifierMapFactory() { return null; }
    public void setIdentifierMapFactory(IdentifierMapFactory imf) { }
    public abstract FunctionMap newFunctionMap(int sparseSize, Object obj, boolean sparse);
    public abstract IdentifierMap newIdentifierMap(Object obj);
    public boolean checkSyntax(String selector) { return false; }
    public boolean checkSyntax(String selector, Object obj) { return false; }
    public Object getResultValue(String selector, Object obj) throws ParserException { return null; }
    public Selector.Result getResult(String selector, Object obj) throws ParserException { return null; }
    public Selector.Result getResult(int recursionLevel, String selector, Object obj) throws ParserException { return null; }
    public static class Result {
        public boolean isMatch() { return false; }
        public Object getValue() { return null; }
    }
}

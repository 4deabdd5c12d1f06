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

public class OrderedSet<K> extends AbstractSet<K> {
    public OrderedSet(boolean retainOriginalOrder) { }
    public OrderedSet(Collection<? extends K> c, boolean retainOriginalOrder) { }
    public boolean add(K k) { return false; }
    public int size() { return 0; }
    public <T> T[] toArray(T[] a) { return null; }
    public Iterator<K> iterator() { return null; }
}

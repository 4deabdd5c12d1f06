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

public class ListTools {
    public static <T> List<T> toList(T[] a) { return null; }
    public static <T> List<T> toListWrapper(T[] a) { return null; }
    public static boolean isEmpty(Collection<?> c) { return false; }
    public static boolean isEmpty(Object[] a) { return false; }
    public static boolean isEmpty(byte[] a) { return false; }
    public static boolean isEmpty(double[] a) { return false; }
    public static int size(Collection<?> c) { return 0; }
    public static int size(Object[] a) { return 0; }
    public static <T> List<T> reverseOrder(List<T> list) { return null; }
    public static <T> T itemAt(List<T> list, int ndx, T dft) { return null; }
    public static <T> List<T> sort(Collection<T> list, Comparator<? super T> comp) { return null; }
    public static boolean containsIgnoreCase(String[] a, String s) { return false; }
    public static <T> Set<T> toSet(Set<T> set, T[] a) { return null; }
    public static Object[] toArray(Object[] a, int ofs, int len) { return null; }
}

package org.valletia.util;

import java.util.*;

/**
*** List, array and Collection utilities
**/

public class ListTools
{

    /**
    *** Returns a new (modifiable) List holding the items of the array
    **/
    public static <T> List<T> toList(T a[])
    {
        return (a != null)? new ArrayList<T>(Arrays.asList(a)) : new ArrayList<T>();
    }

    /**
    *** Returns a fixed-size List view backed by the array
    **/
    public static <T> List<T> toListWrapper(T a[])
    {
        return (a != null)? Arrays.asList(a) : new ArrayList<T>();
    }

    /**
    *** Returns true if the Collection is null or empty
    **/
    public static boolean isEmpty(Collection<?> c)
    {
        return (c == null) || c.isEmpty();
    }

    /**
    *** Returns true if the array is null or empty
    **/
    public static boolean isEmpty(Object a[])
    {
        return (a == null) || (a.length == 0);
    }

    /**
    *** Returns true if the array is null or empty
    **/
    public static boolean isEmpty(byte a[])
    {
        return (a == null) || (a.length == 0);
    }

    /**
    *** Returns true if the array is null or empty
    **/
    public static boolean isEmpty(double a[])
    {
        return (a == null) || (a.length == 0);
    }

    /**
    *** Returns the size of the Collection (0 for null)
    **/
    public static int size(Collection<?> c)
    {
        return (c != null)? c.size() : 0;
    }

    /**
    *** Returns the length of the array (0 for null)
    **/
    public static int size(Object a[])
    {
        return (a != null)? a.length : 0;
    }

    /**
    *** Reverses the order of the List in place
    *** @return The same List
    **/
    public static <T> List<T> reverseOrder(List<T> list)
    {
        if (list != null) {
            Collections.reverse(list);
        }
        return list;
    }

    /**
    *** Returns the item at the index, or 'dft' if the List is null or the index is out of range
    **/
    public static <T> T itemAt(List<T> list, int ndx, T dft)
    {
        return ((list != null) && (ndx >= 0) && (ndx < list.size()))? list.get(ndx) : dft;
    }

    /**
    *** Returns a new List of the items sorted by the Comparator (null: natural order of Comparable
    *** items, else by their String value)
    **/
    @SuppressWarnings("unchecked")
    public static <T> List<T> sort(Collection<T> list, Comparator<? super T> comp)
    {
        List<T> sorted = (list != null)? new ArrayList<T>(list) : new ArrayList<T>();
        if (comp != null) {
            sorted.sort(comp);
        } else {
            sorted.sort((a, b) -> ((a instanceof Comparable) && (b != null))?
                ((Comparable<Object>)a).compareTo(b) : String.valueOf(a).compareTo(String.valueOf(b)));
        }
        return sorted;
    }

    /**
    *** Returns true if the array holds the String, ignoring case
    **/
    public static boolean containsIgnoreCase(String a[], String s)
    {
        if ((a != null) && (s != null)) {
            for (String v : a) {
                if (s.equalsIgnoreCase(v)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
    *** Adds the items of the array to the Set
    *** @return The same Set
    **/
    public static <T> Set<T> toSet(Set<T> set, T a[])
    {
        if ((set != null) && (a != null)) {
            set.addAll(Arrays.asList(a));
        }
        return set;
    }

    /**
    *** Returns a new array (of the same type) holding 'len' items from index 'ofs' (len -1: to the
    *** end; the range is cut to the array)
    **/
    public static <T> T[] toArray(T a[], int ofs, int len)
    {
        if (a == null) {
            return null;
        }
        int from = Math.max(0, Math.min(ofs, a.length));
        int to   = (len < 0)? a.length : Math.min(a.length, from + len);
        return Arrays.copyOfRange(a, from, to);
    }

}

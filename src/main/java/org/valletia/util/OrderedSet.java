package org.valletia.util;

import java.util.*;

/**
*** A Set that keeps the order in which its items were added.<br>
*** When an item already present is added again it keeps its position if 'retainOriginalOrder'
*** is true, else it moves to the end.
**/

public class OrderedSet<K>
    extends AbstractSet<K>
{

    private LinkedHashSet<K> items               = new LinkedHashSet<K>();
    private boolean          retainOriginalOrder = true;

    /**
    *** Constructor
    *** @param retainOriginalOrder  True to keep the first position of an item added again
    **/
    public OrderedSet(boolean retainOriginalOrder)
    {
        this.retainOriginalOrder = retainOriginalOrder;
    }

    /**
    *** Constructor: adds the items of the Collection in its order
    **/
    public OrderedSet(Collection<? extends K> c, boolean retainOriginalOrder)
    {
        this(retainOriginalOrder);
        if (c != null) {
            for (K k : c) {
                this.add(k);
            }
        }
    }

    /**
    *** Adds the item
    *** @return True if the item was not present
    **/
    public boolean add(K k)
    {
        if (this.items.contains(k)) {
            if (!this.retainOriginalOrder) {
                this.items.remove(k);
                this.items.add(k);
            }
            return false;
        }
        return this.items.add(k);
    }

    public int size()
    {
        return this.items.size();
    }

    public Iterator<K> iterator()
    {
        return this.items.iterator();
    }

    public <T> T[] toArray(T a[])
    {
        return this.items.toArray(a);
    }

}

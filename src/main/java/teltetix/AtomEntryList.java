/*
 * Holds AtomEntry items over a backing List, converting bS values to AtomEntry in a and back in b.
 * Bulk inserts and clone copy the items, and b, the read-only flag, blocks addAll.
 */
package teltetix;

import XcoreXipworksX81X4132.bS;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class AtomEntryList extends l  implements Cloneable {

  AtomEntryList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof AtomEntry) ? jo : new AtomEntry((bS) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof bS) ? jo : ((AtomEntry) jo).a();
  }

  public AtomEntry item(int index) {
    return (AtomEntry) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Inserts a clone of each item at index, then advances index so order is kept: [x, y] with
   * addAll(1, [p, q]) gives [x, p, q, y]. An item that cannot be cloned is shared rather than
   * copied.
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      AtomEntry item = (AtomEntry) i.next();
      try {
        add(index, item.clone());
      }
      catch (CloneNotSupportedException e) {
        add(index, item);
      }
      index++;
    }
    return result;
  }

  public int size() {
    return super.size();
  }

  /**
   * Deep copy: every item is cloned, and the read-only flag is kept.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector clone = new Vector();
    for (int ctr = 0; ctr < size(); ctr++) {
      clone.add(((AtomEntry) get(ctr)).clone());
    }
    return new AtomEntryList(clone, b);
  }

}

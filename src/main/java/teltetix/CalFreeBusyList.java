/*
 * A CalFreeBusy list over a backing List: a wraps an M value as CalFreeBusy, and b unwraps it.
 * addAll and clone copy items rather than share them wherever cloning succeeds.
 */
package teltetix;

import XcoreXipworksX81X4132.M;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class CalFreeBusyList extends l  implements Cloneable {

  CalFreeBusyList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof CalFreeBusy) ? jo : new CalFreeBusy((M) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof M) ? jo : ((CalFreeBusy) jo).a();
  }

  public CalFreeBusy item(int index) {
    return (CalFreeBusy) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Index moves forward after each insert, so items land in the order c yields them. An empty c
   * inserts nothing and returns false.
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      CalFreeBusy item = (CalFreeBusy) i.next();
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
   * Unlike addAll, a CloneNotSupportedException here ends the copy and propagates to the caller.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector clone = new Vector();
    for (int ctr = 0; ctr < size(); ctr++) {
      clone.add(((CalFreeBusy) get(ctr)).clone());
    }
    return new CalFreeBusyList(clone, b);
  }

}

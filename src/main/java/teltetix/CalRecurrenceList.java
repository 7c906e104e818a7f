/*
 * CalRecurrence list backed by a List, with a and b converting between fj and CalRecurrence in
 * each direction. Each returns an object already of the target type unchanged. Bulk insertion and
 * cloning copy each recurrence.
 */
package teltetix;

import XcoreXipworksX81X4132.fj;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class CalRecurrenceList extends l  implements Cloneable {

  CalRecurrenceList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof CalRecurrence) ? jo : new CalRecurrence((fj) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof fj) ? jo : ((CalRecurrence) jo).a();
  }

  public CalRecurrence item(int index) {
    return (CalRecurrence) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Items are cast to CalRecurrence, so a mixed collection fails partway with ClassCastException
   * and keeps whatever was inserted before the bad element.
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      CalRecurrence item = (CalRecurrence) i.next();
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
   * The result has the same read-only flag b as this list and independent clones of its items.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector clone = new Vector();
    for (int ctr = 0; ctr < size(); ctr++) {
      clone.add(((CalRecurrence) get(ctr)).clone());
    }
    return new CalRecurrenceList(clone, b);
  }

}

/*
 * Keeps CalTimezone items over a backing List, converting bd values to CalTimezone in a and back
 * in b. The flag b makes addAll throw UnsupportedOperationException, and clone copies that flag.
 */
package teltetix;

import XcoreXipworksX81X4132.bd;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class CalTimezoneList extends l  implements Cloneable {

  CalTimezoneList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof CalTimezone) ? jo : new CalTimezone((bd) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof bd) ? jo : ((CalTimezone) jo).a();
  }

  public CalTimezone item(int index) {
    return (CalTimezone) get(index);
  }

  /**
   * Appends by inserting at the current size, so the new items go after all existing ones.
   */
  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Returns true if c had any element. Timezones that cannot be cloned are inserted as the same
   * object.
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      CalTimezone item = (CalTimezone) i.next();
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
   * Every timezone is cloned.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector clone = new Vector();
    for (int ctr = 0; ctr < size(); ctr++) {
      clone.add(((CalTimezone) get(ctr)).clone());
    }
    return new CalTimezoneList(clone, b);
  }

}

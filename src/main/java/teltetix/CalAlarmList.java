/*
 * Wraps fD values as CalAlarm items on a backing List; a converts fD to CalAlarm, b converts back,
 * and both pass through values already of the target type. The field b is the read-only flag.
 */
package teltetix;

import XcoreXipworksX81X4132.fD;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class CalAlarmList extends l  implements Cloneable {

  CalAlarmList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof CalAlarm) ? jo : new CalAlarm((fD) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof fD) ? jo : ((CalAlarm) jo).a();
  }

  public CalAlarm item(int index) {
    return (CalAlarm) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Returns true whenever c has elements, since the result is set before any insert. An element
   * that is not a CalAlarm throws ClassCastException, leaving the earlier ones inserted.
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      CalAlarm item = (CalAlarm) i.next();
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
   * Clones each alarm; a failed clone aborts the whole copy.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector clone = new Vector();
    for (int ctr = 0; ctr < size(); ctr++) {
      clone.add(((CalAlarm) get(ctr)).clone());
    }
    return new CalAlarmList(clone, b);
  }

}

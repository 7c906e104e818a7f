/*
 * Stores CalLock items over a backing List, with a turning cD into CalLock and b turning CalLock
 * back into cD. The read-only flag b gates addAll and is copied into clones.
 */
package teltetix;

import XcoreXipworksX81X4132.cD;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class CalLockList extends l  implements Cloneable {

  CalLockList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof CalLock) ? jo : new CalLock((cD) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof cD) ? jo : ((CalLock) jo).a();
  }

  public CalLock item(int index) {
    return (CalLock) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * The result reflects only whether c was non-empty: addAll(0, [p]) on [x] gives [p, x] and true.
   * A lock that cannot be cloned is inserted as the same object.
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      CalLock item = (CalLock) i.next();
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
   * The new list gets cloned locks in the same order.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector clone = new Vector();
    for (int ctr = 0; ctr < size(); ctr++) {
      clone.add(((CalLock) get(ctr)).clone());
    }
    return new CalLockList(clone, b);
  }

}

/*
 * Keeps CalCustomProp items on a backing List, converting to and from bj through a and b. addAll
 * inserts clones and clone copies every item. addAll checks the read-only flag b first, and clone
 * passes it on.
 */
package teltetix;

import XcoreXipworksX81X4132.bj;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class CalCustomPropList extends l  implements Cloneable {

  CalCustomPropList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof CalCustomProp) ? jo : new CalCustomProp((bj) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof bj) ? jo : ((CalCustomProp) jo).a();
  }

  public CalCustomProp item(int index) {
    return (CalCustomProp) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * A read-only list throws before c is read. Otherwise items go in at index, index + 1 and so on,
   * each as its clone or, if cloning fails, as itself.
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      CalCustomProp item = (CalCustomProp) i.next();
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

  public Object clone() throws CloneNotSupportedException {
    Vector clone = new Vector();
    for (int ctr = 0; ctr < size(); ctr++) {
      clone.add(((CalCustomProp) get(ctr)).clone());
    }
    return new CalCustomPropList(clone, b);
  }

}

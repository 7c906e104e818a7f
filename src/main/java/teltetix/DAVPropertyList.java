/*
 * DAVProperty items over a backing List: a wraps a bx value in DAVProperty, and b takes it back
 * out, each leaving an object of the target type as it is. The field b marks the list read-only.
 */
package teltetix;

import XcoreXipworksX81X4132.bx;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class DAVPropertyList extends l  implements Cloneable {

  DAVPropertyList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof DAVProperty) ? jo : new DAVProperty((bx) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof bx) ? jo : ((DAVProperty) jo).a();
  }

  public DAVProperty item(int index) {
    return (DAVProperty) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * A read-only list throws before c is touched. Otherwise each property goes in as a clone at
   * index, then index + 1, keeping the order of c.
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      DAVProperty item = (DAVProperty) i.next();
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
   * Clones all properties into a Vector.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector clone = new Vector();
    for (int ctr = 0; ctr < size(); ctr++) {
      clone.add(((DAVProperty) get(ctr)).clone());
    }
    return new DAVPropertyList(clone, b);
  }

}

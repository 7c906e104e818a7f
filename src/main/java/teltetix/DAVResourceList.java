/*
 * Holds DAVResource items on a backing List, converting aV to DAVResource in a and back in b.
 * addAll copies resources in by cloning and checks the read-only flag b, and clone keeps that
 * flag.
 */
package teltetix;

import XcoreXipworksX81X4132.aV;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class DAVResourceList extends l  implements Cloneable {

  DAVResourceList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof DAVResource) ? jo : new DAVResource((aV) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof aV) ? jo : ((DAVResource) jo).a();
  }

  public DAVResource item(int index) {
    return (DAVResource) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Inserting [p, q] at 0 into [x] gives [p, q, x] and returns true. A resource that cannot be
   * cloned is shared with c.
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      DAVResource item = (DAVResource) i.next();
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
   * Clone failures propagate from here.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector clone = new Vector();
    for (int ctr = 0; ctr < size(); ctr++) {
      clone.add(((DAVResource) get(ctr)).clone());
    }
    return new DAVResourceList(clone, b);
  }

}

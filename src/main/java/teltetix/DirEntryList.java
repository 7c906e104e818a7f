/*
 * DirEntry items over a backing List, with a wrapping W values into DirEntry and b unwrapping
 * them. addAll and clone each copy entries by cloning, and b is the read-only flag.
 */
package teltetix;

import XcoreXipworksX81X4132.W;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class DirEntryList extends l  implements Cloneable {

  DirEntryList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof DirEntry) ? jo : new DirEntry((W) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof W) ? jo : ((DirEntry) jo).a();
  }

  public DirEntry item(int index) {
    return (DirEntry) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Entries are placed from index onward in the order of c, each as a clone or as itself if
   * cloning is unsupported; [x] with addAll(1, [p]) gives [x, p].
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      DirEntry item = (DirEntry) i.next();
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
   * The same flag b is carried to the new list.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector clone = new Vector();
    for (int ctr = 0; ctr < size(); ctr++) {
      clone.add(((DirEntry) get(ctr)).clone());
    }
    return new DirEntryList(clone, b);
  }

}

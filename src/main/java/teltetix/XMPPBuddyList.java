/*
 * Typed list of XMPPBuddy wrappers built on l: a and b convert between the wrapper and its dm
 * form, and bulk adds and clone copy elements by cloning them.
 */
package teltetix;

import XcoreXipworksX81X4132.dm;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * XMPPBuddy Collection
 * 
*/

public final class XMPPBuddyList extends l implements Cloneable {

  /**
   * Wraps a dm in a new XMPPBuddy; an object that is already an XMPPBuddy is returned unchanged.
   */
  protected Object a(Object objOrig) {
    return !(objOrig instanceof XMPPBuddy) ? 
      new XMPPBuddy((dm) objOrig) : 
      (XMPPBuddy) objOrig;
  }
  
  /**
   * Unwraps an XMPPBuddy to its dm through its a method; a dm passes through unchanged.
   */
  protected Object b(Object objOrig) {
    return !(objOrig instanceof dm) ? 
      (dm) ((XMPPBuddy) objOrig).a() : 
      (dm) objOrig;
  }
  
  XMPPBuddyList(List list, boolean readOnly) {
    super(list, readOnly);
  }
  
  public XMPPBuddy item(int index) {
    return (XMPPBuddy) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  public boolean addAll(int index, Collection c) {
  
    // Throws when the inherited b is set; clone passes that b on as readOnly.
    if (b)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    Iterator it = c.iterator();
    // True exactly when c is non-empty, whatever each add returns.
    boolean result = it.hasNext();
  
    while (it.hasNext()) {
      XMPPBuddy item = (XMPPBuddy) it.next();
      try {
        // Each clone goes one position after the last, keeping c's order: index 3 with [u, v] puts
        // u at 3 and v at 4. Without clone support, the instance itself is added.
        add(index, (XMPPBuddy) item.clone());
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
    Vector v = new Vector();
    for (int i = 0; i < size(); i++) {
      // Each element is cloned into a new Vector, and the copy keeps the inherited b.
      v.add(((XMPPBuddy) get(i)).clone()); 
    }

    return new XMPPBuddyList(v, b);
  }


}

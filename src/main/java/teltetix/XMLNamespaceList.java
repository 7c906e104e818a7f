/*
 * Typed list of XMLNamespace wrappers built on l: a and b convert between the wrapper and its ej
 * form, and bulk adds and clone copy elements by cloning them.
 */
package teltetix;

import XcoreXipworksX81X4132.ej;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * XMLNamespace Collection
 * 
*/

public final class XMLNamespaceList extends l implements Cloneable {

  /**
   * Wraps an ej in a new XMLNamespace; an object that is already an XMLNamespace is returned
   * unchanged.
   */
  protected Object a(Object objOrig) {
    return !(objOrig instanceof XMLNamespace) ? 
      new XMLNamespace((ej) objOrig) : 
      (XMLNamespace) objOrig;
  }
  
  /**
   * Unwraps an XMLNamespace to its ej through its a method; an ej passes through unchanged.
   */
  protected Object b(Object objOrig) {
    return !(objOrig instanceof ej) ? 
      (ej) ((XMLNamespace) objOrig).a() : 
      (ej) objOrig;
  }
  
  XMLNamespaceList(List list, boolean readOnly) {
    super(list, readOnly);
  }
  
  public XMLNamespace item(int index) {
    return (XMLNamespace) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  public boolean addAll(int index, Collection c) {
  
    // Throws when the inherited b is set; clone passes that b to the copy as readOnly.
    if (b)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    Iterator it = c.iterator();
    // The result is true exactly when c has at least one element, not whether the list changed.
    boolean result = it.hasNext();
  
    while (it.hasNext()) {
      XMLNamespace item = (XMLNamespace) it.next();
      try {
        // Clones are inserted at successive positions, so c's order is kept: index 1 with [m, n]
        // puts m at 1 and n at 2. If cloning is refused, the original is shared.
        add(index, (XMLNamespace) item.clone());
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
    // Each element is cloned into a new Vector, and the copy keeps the inherited b.
    for (int i = 0; i < size(); i++) {
      v.add(((XMLNamespace) get(i)).clone()); 
    }

    return new XMLNamespaceList(v, b);
  }


}

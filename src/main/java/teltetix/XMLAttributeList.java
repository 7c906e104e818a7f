/*
 * Typed list of XMLAttribute wrappers built on l: a and b convert between the wrapper and its eL
 * form, and bulk adds and clone copy elements by cloning them.
 */
package teltetix;

import XcoreXipworksX81X4132.eL;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * XMLAttribute Collection
 * 
*/

public final class XMLAttributeList extends l implements Cloneable {

  /**
   * Wraps an eL in a new XMLAttribute; an object that is already an XMLAttribute is returned
   * unchanged.
   */
  protected Object a(Object objOrig) {
    return !(objOrig instanceof XMLAttribute) ? 
      new XMLAttribute((eL) objOrig) : 
      (XMLAttribute) objOrig;
  }
  
  /**
   * Unwraps an XMLAttribute to its eL through its a method; an eL passes through unchanged.
   */
  protected Object b(Object objOrig) {
    return !(objOrig instanceof eL) ? 
      (eL) ((XMLAttribute) objOrig).a() : 
      (eL) objOrig;
  }
  
  XMLAttributeList(List list, boolean readOnly) {
    super(list, readOnly);
  }
  
  public XMLAttribute item(int index) {
    return (XMLAttribute) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  public boolean addAll(int index, Collection c) {
  
    // Throws when the inherited b is set; clone passes the same b to the new list as readOnly.
    if (b)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    Iterator it = c.iterator();
    // The result is true exactly when c has at least one element, regardless of what each add
    // does.
    boolean result = it.hasNext();
  
    while (it.hasNext()) {
      XMLAttribute item = (XMLAttribute) it.next();
      try {
        // Clones go in at successive positions, so c's order is kept: index 2 with [x, y] puts x
        // at 2 and y at 3. If cloning is refused, the same instance is shared.
        add(index, (XMLAttribute) item.clone());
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
      v.add(((XMLAttribute) get(i)).clone()); 
    }

    return new XMLAttributeList(v, b);
  }


}

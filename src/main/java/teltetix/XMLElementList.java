/*
 * Typed list of XMLElement wrappers built on l: a and b convert between the wrapper and its i
 * form, and bulk adds and clone copy elements by cloning them.
 */
package teltetix;

import XcoreXipworksX81X4132.i;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * XMLElement Collection
 * 
*/

public final class XMLElementList extends l implements Cloneable {

  /**
   * Wraps an i in a new XMLElement; an object that is already an XMLElement is returned unchanged.
   */
  protected Object a(Object objOrig) {
    return !(objOrig instanceof XMLElement) ? 
      new XMLElement((i) objOrig) : 
      (XMLElement) objOrig;
  }
  
  /**
   * Unwraps an XMLElement to its i through its a method; an i passes through unchanged.
   */
  protected Object b(Object objOrig) {
    return !(objOrig instanceof i) ? 
      (i) ((XMLElement) objOrig).a() : 
      (i) objOrig;
  }
  
  XMLElementList(List list, boolean readOnly) {
    super(list, readOnly);
  }
  
  public XMLElement item(int index) {
    return (XMLElement) get(index);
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
      XMLElement item = (XMLElement) it.next();
      try {
        // Each clone goes one position after the last, keeping c's order: index 0 with [p, q] puts
        // p at 0 and q at 1. Without clone support, the instance itself is added.
        add(index, (XMLElement) item.clone());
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
      v.add(((XMLElement) get(i)).clone()); 
    }

    return new XMLElementList(v, b);
  }


}

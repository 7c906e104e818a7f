/*
 * Holds CalReportFilter items over a backing List; a wraps an el value as CalReportFilter unless
 * it already is one, and b does the reverse. addAll and clone copy items, and b as a field holds
 * the read-only setting.
 */
package teltetix;

import XcoreXipworksX81X4132.el;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class CalReportFilterList extends l  implements Cloneable {

  CalReportFilterList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof CalReportFilter) ? jo : new CalReportFilter((el) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof el) ? jo : ((CalReportFilter) jo).a();
  }

  public CalReportFilter item(int index) {
    return (CalReportFilter) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Each filter is inserted as its clone, falling back to the filter itself; with index 2 and
   * three items, they occupy positions 2, 3 and 4.
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      CalReportFilter item = (CalReportFilter) i.next();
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
   * The copy keeps item order and the read-only flag.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector clone = new Vector();
    for (int ctr = 0; ctr < size(); ctr++) {
      clone.add(((CalReportFilter) get(ctr)).clone());
    }
    return new CalReportFilterList(clone, b);
  }

}

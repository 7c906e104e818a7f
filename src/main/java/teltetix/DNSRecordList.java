/*
 * Stores DNSRecord items over a backing List; a turns an fg value into a DNSRecord, b turns one
 * back, and both pass through values already converted. The flag b makes the list read-only for
 * addAll.
 */
package teltetix;

import XcoreXipworksX81X4132.fg;
import XcoreXipworksX81X4132.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class DNSRecordList extends l  implements Cloneable {

  DNSRecordList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof DNSRecord) ? jo : new DNSRecord((fg) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof fg) ? jo : ((DNSRecord) jo).a();
  }

  public DNSRecord item(int index) {
    return (DNSRecord) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * The return value is fixed from c.hasNext() before any insert, so it is true for any non-empty
   * c. A non-DNSRecord element stops the loop with ClassCastException.
   */
  public boolean addAll(int index, Collection c) {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator i = c.iterator();
    boolean result = i.hasNext();
    while (i.hasNext()) {
      DNSRecord item = (DNSRecord) i.next();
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
      clone.add(((DNSRecord) get(ctr)).clone());
    }
    return new DNSRecordList(clone, b);
  }

}

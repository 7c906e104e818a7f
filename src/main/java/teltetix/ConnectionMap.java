/*
 * Maps keys to Connection values over a backing Map, converting cQ to Connection in a and back in
 * b. Here the field a, not b, is the read-only flag passed into clones.
 */
package teltetix;

import XcoreXipworksX81X4132.aT;
import XcoreXipworksX81X4132.cQ;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

final public class ConnectionMap extends aT  implements Cloneable {

  ConnectionMap(Map m, boolean readOnly) {
    super(m, readOnly);
  }

  protected Object a(Object jo) {
    return (jo instanceof Connection) ? jo : new Connection((cQ) jo);
  }

  protected Object b(Object jo) {
    return (jo instanceof cQ) ? jo : ((Connection) jo).a();
  }

  public Connection item(Object key) {
    return (Connection) get(key);
  }

  /**
   * Builds a Hashtable of cloned connections under the same keys; Hashtable rejects null keys and
   * null values.
   */
  public Object clone() throws CloneNotSupportedException {
    Hashtable clone = new Hashtable();
    for (Iterator i = keySet().iterator(); i.hasNext(); ) {
      Object key = i.next();
      clone.put(key, ((Connection) get(key)).clone());
    }
    return new ConnectionMap(clone, a);
  }

}

/*
 * Typed map of XMPPUserInfo wrappers built on aT, where a and b convert between the wrapper and
 * its fx form, and clone copies every value.
 */
package teltetix;

import XcoreXipworksX81X4132.aT;
import XcoreXipworksX81X4132.fx;

import java.util.Hashtable;
import java.util.Map;

/**
 * XMPPUserInfo Collection
 * 
*/

public final class XMPPUserInfoMap extends aT implements Cloneable {

  /**
   * Wraps an fx in a new XMPPUserInfo; an existing XMPPUserInfo is returned unchanged.
   */
  protected Object a(Object objOrig) {
    return !(objOrig instanceof XMPPUserInfo) ? 
      new XMPPUserInfo((fx) objOrig) : 
      (XMPPUserInfo) objOrig;
  }
  
  protected Object b(Object objOrig) {
    return !(objOrig instanceof fx) ? 
      (fx) ((XMPPUserInfo) objOrig).a() : 
      (fx) objOrig;
  }
  
  XMPPUserInfoMap(Map map, boolean readOnly) {
    super(map, readOnly);
  }
  
  public XMPPUserInfo item(Object key) {
    return (XMPPUserInfo) get(key);
  }
  
  public Object clone() throws CloneNotSupportedException {
    Hashtable v = new Hashtable();
    java.util.Iterator it = keySet().iterator();
    Object key = null;
    while (it.hasNext()) {
      key = it.next();
      // Keys are shared while each value is cloned into a new Hashtable, which rejects null keys
      // or values.
      v.put(key, ((XMPPUserInfo) get(key)).clone()); 
    }
  
    // The inherited a is passed as readOnly, so the copy keeps it.
    return new XMPPUserInfoMap(v, a);
  }


}

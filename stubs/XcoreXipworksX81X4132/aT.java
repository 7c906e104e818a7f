// Stand-in (stubs/) for the outside network library's typed map base: values are kept as core
// objects, wrapped on the way out by the subclass's a(Object) and unwrapped on the way in by
// b(Object). A read-only map (field a) refuses changes.
package XcoreXipworksX81X4132;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class aT extends AbstractMap {

  private final Map c;
  protected boolean a;

  protected aT(Map map, boolean readOnly) {
    c = map;
    a = readOnly;
  }

  protected abstract Object a(Object core);

  protected abstract Object b(Object item);

  public Object get(Object key) {
    Object core = c.get(key);
    return core == null ? null : a(core);
  }

  public Object put(Object key, Object item) {
    d();
    Object old = c.put(key, b(item));
    return old == null ? null : a(old);
  }

  public Object remove(Object key) {
    d();
    Object old = c.remove(key);
    return old == null ? null : a(old);
  }

  public Set keySet() {
    return Collections.unmodifiableSet(c.keySet());
  }

  public Set entrySet() {
    Map items = new LinkedHashMap();
    for (Object key : c.keySet()) {
      items.put(key, get(key));
    }
    return Collections.unmodifiableMap(items).entrySet();
  }

  private void d() {
    if (a) {
      throw new UnsupportedOperationException("Operation prohibited: map is read-only.");
    }
  }
}

// Stand-in (stubs/) for the outside network library's typed list base: items are kept as core
// objects, wrapped on the way out by the subclass's a(Object) and unwrapped on the way in by
// b(Object). A read-only list (field b) refuses changes.
package XcoreXipworksX81X4132;

import java.util.AbstractList;
import java.util.List;

public abstract class l extends AbstractList {

  private final List c;
  protected boolean b;

  protected l(List list, boolean readOnly) {
    c = list;
    b = readOnly;
  }

  protected abstract Object a(Object core);

  protected abstract Object b(Object item);

  public Object get(int index) {
    return a(c.get(index));
  }

  public int size() {
    return c.size();
  }

  public void add(int index, Object item) {
    d();
    c.add(index, b(item));
  }

  public Object set(int index, Object item) {
    d();
    return a(c.set(index, b(item)));
  }

  public Object remove(int index) {
    d();
    return a(c.remove(index));
  }

  private void d() {
    if (b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
  }
}

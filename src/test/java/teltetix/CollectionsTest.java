/*
 * Tests the typed wrappers over library core objects. Reading an item wraps the stored core
 * without copying it, while addAll and clone store copies. Read-only lists, and the clones made
 * from them, refuse changes.
 */
package teltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import XcoreXipworksX81X4132.bS;
import XcoreXipworksX81X4132.cQ;
import XcoreXipworksX81X4132.eL;

import org.junit.Test;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class CollectionsTest {

    @Test
    public void typedListsWrapCopyAndGuardTheirItems() throws Exception {
        bS core = new bS();
        AtomEntryList list = new AtomEntryList(new Vector(Arrays.asList(core)), false);
        // item(0).a() hands back the very core object stored in the Vector.
        assertSame(core, list.item(0).a());

        AtomEntryList more = new AtomEntryList(new Vector(), false);
        assertTrue(more.addAll(list));
        assertEquals(1, more.size());
        // addAll stores a copy of each core, so the two lists do not share a core.
        assertNotSame(core, more.item(0).a());

        AtomEntryList copy = (AtomEntryList) list.clone();
        assertEquals(1, copy.size());
        assertNotSame(core, copy.item(0).a());

        // The true argument makes this list read-only.
        XMLAttributeList readOnly = new XMLAttributeList(new Vector(Arrays.asList(new eL())), true);
        try {
            readOnly.addAll(new XMLAttributeList(new Vector(Arrays.asList(new eL())), false));
            fail("a read-only list refuses changes");
        } catch (UnsupportedOperationException expected) {
            // The refused addAll leaves the list at its single item.
            assertEquals(1, readOnly.size());
        }
        // Cloning keeps the read-only flag, as the next check shows.
        XMLAttributeList readOnlyCopy = (XMLAttributeList) readOnly.clone();
        try {
            readOnlyCopy.remove(0);
            fail("the copy of a read-only list is read-only too");
        } catch (UnsupportedOperationException expected) {
            assertEquals(1, readOnlyCopy.size());
        }
    }

    @Test
    public void aMapsCloneCopiesItsValues() throws Exception {
        cQ core = new cQ();
        Hashtable values = new Hashtable();
        values.put("one", core);
        ConnectionMap map = new ConnectionMap(values, false);
        assertSame(core, map.item("one").a());
        // As with the lists, the map's clone copies each value's core, which the test checks
        // through item(key).a().
        ConnectionMap copy = (ConnectionMap) map.clone();
        assertEquals(1, copy.size());
        assertNotSame(core, copy.item("one").a());
    }
}

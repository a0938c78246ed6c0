package sun.tools.agent;

import java.util.Hashtable;

/* HashSet is an implementation of Set
 * based on a hash table.
 */

class HashSet extends Set {
    private Hashtable h = new Hashtable();

    boolean add(Object o) {
	// Each element is its own key; put returns null only for a new key, so add is true only when
	// the set grew.
	return h.put(o, o) == null;
    }

    Iterator iterator() {
	// Order follows the Hashtable, not the order of adding.
	return new EnumerationIterator(h.keys());
    }
}

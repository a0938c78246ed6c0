package sun.tools.agent;

import java.util.Vector;

/* ArrayList is an implementation of List
 * based on a growable array.
 */

class ArrayList extends List {
	private Vector v;

	/* Creates a new ArrayList with no internal components.
	 */
	ArrayList() {
	    v = new Vector();
	}

	/* Creates a new ArrayList with the specified 
	 * number of internal components.
	 *
	 * @param initialCapacity the initial capacity of the ArrayList.
	 */
	ArrayList(int initialCapacity) {
	    v = new Vector(initialCapacity);
	}

	int size() {
	    return v.size();
	}

	Iterator iterator() {
	    // The Enumeration from a Vector does not detect changes, so adding while iterating is not
	    // reported as an error.
	    return new EnumerationIterator(v.elements());
	}

	boolean add(Object o) {
	    v.addElement(o);
	    return true;
	}

	Object get(int index) {
	    return v.elementAt(index);
	}
}

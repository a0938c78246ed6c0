/*
 * Adapts an Enumeration to the package's Iterator type by forwarding hasNext and next.
 */
package sun.tools.agent;

import java.util.Enumeration;

class EnumerationIterator extends Iterator {
    private Enumeration e;

    EnumerationIterator(Enumeration e) {
	this.e = e;
    }

    boolean hasNext() {
	return e.hasMoreElements();
    }

    Object next() {
	return e.nextElement();
    }
}

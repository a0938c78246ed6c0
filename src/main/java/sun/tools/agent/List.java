package sun.tools.agent;

/* An ordered collection, as far as the agent uses one.
 */

abstract class List {
    abstract int size();

    abstract Iterator iterator();

    abstract boolean add(Object o);

    /**
     * The index counts from 0 up to size() - 1.
     */
    abstract Object get(int index);
}

/*
 * Minimal iteration contract returned by the agent's own Set and List types.
 */
package sun.tools.agent;

abstract class Iterator {
    abstract boolean hasNext();

    abstract Object next();
}

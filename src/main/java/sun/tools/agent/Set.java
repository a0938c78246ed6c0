package sun.tools.agent;

/* A collection without duplicates, as far as the agent uses one.
 */

abstract class Set {
    /**
     * No element appears twice; the order is the subclass's.
     */
    abstract Iterator iterator();
}

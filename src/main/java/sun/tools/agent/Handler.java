package sun.tools.agent;

import java.util.Hashtable;

/**
 * Holds the agent's event cache, which CachedClass.freeAllBut drops with the cached classes.
 */
class Handler {
    /**
     * One shared instance, so clearCache empties the cache for every user.
     */
    static Handler the_event = new Handler();

    private Hashtable cache = new Hashtable();

    void clearCache() {
	cache.clear();
    }
}

package sun.tools.agent;

/**
 * A line of a method and the range of bytecode indexes that it covers.
 */
class Location {
    final CachedMethod method;
    final int line;
    final int startBCI;
    /**
     * Inclusive: sum's last line runs from 36 to 43, and bci 43 still maps to it.
     */
    final int endBCI;

    Location(CachedMethod method, int line, int startBCI, int endBCI) {
	this.method = method;
	this.line = line;
	this.startBCI = startBCI;
	this.endBCI = endBCI;
    }
}

package sun.tools.agent;

/**
 * One entry of a method's line table, as the native getLineTable hands it back.
 */
class LineEntry {
    final int line;
    final long startLocation;

    LineEntry(int line, long startLocation) {
	this.line = line;
	this.startLocation = startLocation;
    }
}

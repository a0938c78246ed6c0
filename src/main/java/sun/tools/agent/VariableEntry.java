package sun.tools.agent;

/**
 * One entry of a method's local variable table, as the native getVariableTable hands it back.
 */
class VariableEntry {
    final String name;
    final String signature;
    final long startLocation;
    final int scopeLength;
    /**
     * Local variable index. In sum, this is 0, base takes 1 and 2 as a long, n is 3 and inner 4.
     */
    final int slot;

    VariableEntry(String name, String signature, long startLocation, int scopeLength, int slot) {
	this.name = name;
	this.signature = signature;
	this.startLocation = startLocation;
	this.scopeLength = scopeLength;
	this.slot = slot;
    }
}

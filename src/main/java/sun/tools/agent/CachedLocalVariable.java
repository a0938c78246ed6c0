package sun.tools.agent;

class CachedLocalVariable{
    final CachedMethod method;
    final String name;
    final String signature;
    final int	startBCI;
    final int 	scopeLength;
    final int	slot;

    CachedLocalVariable(CachedMethod method, String name, String signature, int startBCI, int scopeLength, int slot) {
	this.method = method;
	this.name = name;
	this.signature = signature;
	this.startBCI = startBCI;
	this.scopeLength = scopeLength;
	this.slot = slot;
    }

    boolean isVisible(int bci) {
	// Scope is half-open. With startBCI 10 and scopeLength 5, bci 10 to 14 are visible and 15 is
	// not.
	if ((startBCI <= bci) && (bci < (startBCI+scopeLength))) {
	    return true;
	}
	return false;
    }

    boolean isArgument() {
	try {
	    return method.isArgument(this);
	}
	catch (AbsentInformationException e) {
	    // The variable came from its method's own table, so missing information here is treated as
	    // internal.
	    throw new InternalError("Local variable missing from its method's table");
	}
    }
}

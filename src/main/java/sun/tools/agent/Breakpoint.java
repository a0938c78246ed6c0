/*
 * Keeps one table of breakpoints keyed by method and bytecode index, and mirrors each addition and
 * removal into native calls that set or clear the breakpoint in the VM. Lookups build a throwaway
 * DUMMY probe whose equals and hashCode use only the method and bci, so type and thread never
 * affect which entry matches. An add registers natively before storing, so a native rejection
 * leaves the table unchanged. A delete removes the entry from the table first and then clears it
 * natively.
 */
package sun.tools.agent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

class Breakpoint {
    CachedMethod	method;
    int			bci;
    int			type;
    /**
     * Null from construction; changed only through setThread.
     */
    Thread		thread;		

    static final int	DUMMY = 0; // used only for lookup probes
    static final int	NORMAL = 1;		
    static final int	ONESHOT	= 2;		

    /**
     * toString has no label for this type or SCATTERSHOT, so both print as "bkpt(dummy)".
     */
    static final int	CONDITIONAL = 3;

    static final int	SCATTERSHOT = 4;


    /**
     * Maps each breakpoint to itself, so a lookup with a probe returns the stored instance with
     * its real type and thread.
     */
    private static Hashtable the_bkptHash = new Hashtable();

    private Breakpoint(CachedMethod method, int bci, int type) {
	this.method = method;
	this.bci = bci;
	this.type = type;
	this.thread = null;
    }

    public int hashCode() {
	// Adds the method ID and bci as longs, then truncates to int; for example, methodID
	// 0x100000005 with bci 3 hashes to 8.
	return (int)(method.methodID + bci);
    }

    public boolean equals(Object o) {
	if (o instanceof Breakpoint) {
	    Breakpoint b = (Breakpoint)o;
	    // The method is compared by reference, not by ID, so a probe must hold the same
	    // CachedMethod object as the stored breakpoint to match.
	    if ((b.method == method) && (b.bci == bci)) {
		return true;
	    } 
	    return false;
	}
	return false;
    }
	
    void setThread(Thread thread) {
	this.thread = thread;
    }

    Class getRealClass() {
	return method.getRealClass();
    }

    CachedMethod getMethod(){
	return method;
    }

    public String toString() {
	String s = "bkpt(dummy)";
	switch (type) {
	case NORMAL:    s = "bkpt"; break;
	case ONESHOT:   s = "bkpt(oneshot)"; break;
	case CONDITIONAL: break;
	case SCATTERSHOT: break;
	default: break;
	}
	// Gives, for example, "bkpt(oneshot):run(12)".
	return "" + s + ":" + method.getName() + "(" + bci + ")";
    }


    private static native void setBreakpoint(Class realClass, long methodID, int bci);

    private static native void clrBreakpoint(Class realClass, long methodID, int bci);


    /**
     * Query for an existing breakpoint
     */
    static boolean exists(CachedMethod method, int bci) {
	// The DUMMY type does not matter, because equality ignores type.
	Breakpoint probe = new Breakpoint(method, bci, DUMMY); 

	return the_bkptHash.containsKey(probe);
    }

    /**
     * Query for an existing breakpoint
     */
    static Breakpoint get(CachedMethod method, int bci) {
	Breakpoint probe = new Breakpoint(method, bci, DUMMY); 
	
	return (Breakpoint)the_bkptHash.get(probe);
    }

    static Enumeration allBreakpoints() {
	return the_bkptHash.elements();
    }

    static void clearAllBreakpoints() {
	for (Enumeration e=allBreakpoints(); e.hasMoreElements(); ) {
	    Breakpoint bp = (Breakpoint)e.nextElement();
	    // A failure on one breakpoint is swallowed so that the remaining ones are still tried.
	    try {
		deleteBreakpoint(bp);
	    } 
	    catch (Exception ex) {
	    }
	}
    }

    private synchronized static void internalAddBreakpoint(Breakpoint bp) throws IOException {
	Breakpoint existing = (Breakpoint)the_bkptHash.get(bp);
	    
	// When an equal breakpoint is already stored, it is kept and the new object is not added.
	if (existing == null) {
	    Agent.message("Adding breakpoint " + bp);
	    try {
		// The native set runs before the put, so an IllegalArgumentException, rethrown as
		// IOException, leaves the table without the entry.
		setBreakpoint(bp.getRealClass(), bp.method.methodID, bp.bci);  
	    }
	    catch (IllegalArgumentException e){
		throw new IOException("Invalid breakpoint: " + bp + " - " + e.getMessage());
	    }

	    the_bkptHash.put(bp, bp);
	} else {
	    Agent.message("Breakpoint already exists " + bp);
	}
    }

    /**
     * Add a Breakpoint
     */
    static Breakpoint addBreakpoint(CachedMethod method, int bci, int type) throws IOException {
	Breakpoint bp = new Breakpoint(method, bci, type);

	internalAddBreakpoint(bp);

	// Returned even when an equal breakpoint already existed and the stored one was kept instead.
	return bp;
    }

    /**
     * Delete a Breakpoint
     */
    synchronized static void deleteBreakpoint(Breakpoint bkpt) throws IOException {
	// Removed before the native clear, so the entry is gone from the table even if the clear
	// fails.
	the_bkptHash.remove(bkpt);
	
	try {
	    clrBreakpoint(bkpt.getRealClass(), bkpt.method.methodID, bkpt.bci);
	} 
	catch (IllegalArgumentException e){
	    throw new IOException("Invalid breakpoint: " + bkpt + " - " + e.getMessage());
	}
    }
	

    /**
     * Delete a Breakpoint
     */
    synchronized static void deleteBreakpoint(CachedMethod method, int bci) throws IOException {
	Breakpoint probe = new Breakpoint(method, bci, DUMMY);
	Breakpoint bkpt = (Breakpoint)the_bkptHash.get(probe);

	// An unknown method and bci pair is ignored without error.
	if (bkpt == null) {
	    return;
	}

	deleteBreakpoint(bkpt);
    }

    /**
     * List all the Breakpoints
     */
    synchronized static Breakpoint[] listBreakpoints() {

	// The array is sized from the table, then filled from its enumeration; if the enumeration runs
	// short, the error is logged and null is returned.
	Breakpoint list[] = new Breakpoint[the_bkptHash.size()];

	Enumeration e = the_bkptHash.elements();

	for (int i=0;  i<list.length;  i++) {
	    try {
		list[i] = (Breakpoint)(e.nextElement());
	    } 
	    catch (NoSuchElementException ex){
		Agent.error("Internal error" + Agent.exceptionStackTrace(ex));
		return null;
	    }
	}

	return list;
    }
}

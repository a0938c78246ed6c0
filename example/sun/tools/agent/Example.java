/*
 * Loads the class named by the first argument through the agent's class cache and prints its
 * source file, superclass, fields, methods and line numbers. It then maps the line given as the
 * second argument to a Location and prints the local variables visible at that location's first
 * bytecode index. Finally it sets and deletes a breakpoint there. A missing class, a line without
 * code, or absent debug information is reported and ends the run.
 */
package sun.tools.agent;

/**
 * Inspects a class and sets a breakpoint at one of its lines. Run it in a JVM started with
 * -agentpath:target/libagent.so, with a class name and a line number.
 */
class Example {
    public static void main(String[] args) throws Exception {
	CachedClass c;
	try {
	    c = CachedClass.getCachedClass(args[0]);
	}
	catch (ClassNotFoundException e) {
	    System.out.println("No such class: " + args[0]);
	    return;
	}
	int line = Integer.parseInt(args[1]);
	try {
	    System.out.println("class " + c + ", source " + c.getSourceFileName() + ", superclass " + c.getSuperclass());
	    CachedField[] fields = c.getFields();
	    for (int i = 0; i < fields.length; i++) {
		System.out.println("field " + fields[i].name + " " + fields[i].signature);
	    }
	    CachedMethod[] methods = c.getMethods();
	    for (int i = 0; i < methods.length; i++) {
		CachedMethod m = methods[i];
		// getLinenumber is only called when the method has line entries; a method with none is
		// printed as having no code.
		String first = m.getLinenumberCount() > 0 ? ", line " + m.getLinenumber() : ", no code";
		System.out.println("method " + m.getName() + m.getTypeSignature() + first);
	    }
	    int[] lines = c.getLinenumbers();
	    String s = "lines";
	    for (int i = 0; i < lines.length; i++) {
		s += " " + lines[i];
	    }
	    System.out.println(s);

	    Location loc = c.lineToLocation(line);
	    if (loc == null) {
		System.out.println("Line " + line + " has no code");
		return;
	    }
	    System.out.println("line " + line + " in " + loc.method + ", bci " + loc.startBCI + " to " + loc.endBCI);
	    for (Iterator iter = loc.method.getVisibleLocalVariables(loc.startBCI).iterator(); iter.hasNext();) {
		CachedLocalVariable v = (CachedLocalVariable)iter.next();
		System.out.println("local " + v.name + " " + v.signature + (v.isArgument() ? " (argument)" : ""));
	    }

	    // Listing before and after the delete shows the breakpoint appear and go again, so this
	    // run leaves none set.
	    Breakpoint bp = Breakpoint.addBreakpoint(loc.method, loc.startBCI, Breakpoint.NORMAL);
	    printBreakpoints();
	    Breakpoint.deleteBreakpoint(bp);
	    printBreakpoints();
	}
	catch (AbsentInformationException e) {
	    System.out.println("Absent information: " + e.getMessage());
	}
    }

    static void printBreakpoints() {
	Breakpoint[] list = Breakpoint.listBreakpoints();
	String s = "breakpoints:";
	for (int i = 0; i < list.length; i++) {
	    s += " " + list[i];
	}
	System.out.println(s);
    }
}

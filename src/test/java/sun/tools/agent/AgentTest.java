/*
 * Checks the agent's class cache, method and field lookups, line and bytecode mapping, local
 * variables and breakpoints against Fixture. The expected line numbers and bytecode indexes depend
 * on Fixture's exact layout. fixture() and sum() go through the cache on every call, so the
 * assertSame checks also show that repeated lookups return one shared instance. The caches and
 * breakpoints are static and shared by all tests, and the breakpoint tests delete what they set so
 * the counts in one test are not thrown off by another.
 */
package sun.tools.agent;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import org.junit.Test;

import static org.junit.Assert.*;

/* Runs in a JVM started with -agentpath:target/libagent.so. Lines named here are Fixture.java's. */
public class AgentTest {
    static CachedClass fixture() throws ClassNotFoundException {
	return CachedClass.getCachedClass("sun.tools.agent.Fixture");
    }

    static CachedMethod sum() throws ClassNotFoundException {
	return fixture().getMethod("sum", "(JI)J");
    }

    @Test
    public void classCache() throws Exception {
	CachedClass c = fixture();
	// Lookups by name and by Class object must give the same cached instance, and findCachedClass
	// must return it too.
	assertSame(c, CachedClass.getCachedClass(Fixture.class));
	assertSame(c, CachedClass.findCachedClass(Fixture.class));
	assertEquals("sun.tools.agent.Fixture", c.getName());
	assertEquals("java.lang.Object", c.getSuperclass().getName());
	// Object has no superclass, so the chain ends in null one step above Fixture's superclass.
	assertNull(c.getSuperclass().getSuperclass());
    }

    @Test
    public void sourceFile() throws Exception {
	assertEquals("Fixture.java", fixture().getSourceFileName());
    }

    @Test
    public void methods() throws Exception {
	CachedClass c = fixture();
	CachedMethod[] methods = c.getMethods();
	String names = "";
	for (int i = 0; i < methods.length; i++) {
	    names += " " + methods[i].getName() + methods[i].getTypeSignature();
	    // Each method found through getMethods must also be the instance that a lookup on its
	    // method ID returns.
	    assertSame(methods[i], c.getMethod(methods[i].methodID));
	}
	assertTrue(names.contains(" sum(JI)J") && names.contains(" twice(I)I") && names.contains(" <init>()V"));
	assertSame(c, sum().getDefiningClass());
	CachedMethod twice = c.getMethod("twice", "(I)I");
	assertEquals("twice", twice.getName());
	assertTrue(Modifier.isStatic(twice.getModifiers()));
	assertFalse(Modifier.isStatic(sum().getModifiers()));
	// hashCode is not declared in Fixture, yet getMethod finds it and reports Object as its
	// defining class, so the lookup reaches superclass methods.
	assertEquals("java.lang.Object", c.getMethod("hashCode", "()I").getDefiningClass().getName());
    }

    @Test
    public void fields() throws Exception {
	CachedClass c = fixture();
	CachedField[] fields = c.getFields();
	assertEquals(2, fields.length);
	CachedField count = c.getField("count", "I");
	CachedField label = c.getField("label", "Ljava/lang/String;");
	assertEquals("Ljava/lang/String;", label.signature);
	assertSame(count, c.getField(count.fieldID));
	// Either order is accepted, since the test does not rely on the order getFields returns.
	assertTrue((fields[0] == count && fields[1] == label) || (fields[0] == label && fields[1] == count));
    }

    @Test
    public void lineNumbers() throws Exception {
	// <clinit> (line 6) follows the other methods, and sum's loop gives line 18 twice.
	assertArrayEquals(new int[] {4, 6, 9, 14, 15, 17, 18, 19, 20}, fixture().getLinenumbers());
	CachedMethod sum = sum();
	// Unlike the class-wide array above, which is ascending with each line once, sum's own array
	// keeps its line table's order and repeats 18 after 19.
	assertArrayEquals(new int[] {14, 15, 17, 18, 19, 18, 20}, sum.getLinenumbers());
	assertEquals(7, sum.getLinenumberCount());
	assertEquals(14, sum.getLinenumber());
	// location() spans the whole method, from bytecode index 0 to its last index, 43.
	Location loc = sum.location();
	assertEquals(0, loc.startBCI);
	assertEquals(43, loc.endBCI);
    }

    @Test
    public void locations() throws Exception {
	Location loc = fixture().lineToLocation(18);
	assertSame(sum(), loc.method);
	assertEquals(14, loc.startBCI);
	assertEquals(23, loc.endBCI);
	loc = sum().lineToLocation(20);
	assertEquals(36, loc.startBCI);
	assertEquals(43, loc.endBCI);
	assertEquals(18, sum().bciToLocation(30).line);
    }

    @Test
    public void noLocation() throws Exception {
	assertNull(fixture().lineToLocation(16));
	assertNull(sum().lineToLocation(16));
	assertEquals(20, sum().bciToLocation(43).line);
	assertNull(sum().bciToLocation(44));
    }

    @Test
    public void bytecode() throws Exception {
	// twice: iload_0, iconst_2, imul, ireturn
	CachedMethod twice = fixture().getMethod("twice", "(I)I");
	// byteAt(2) is the third instruction, imul; shortAt(0) and intAt(0) join bytes 0 and 1, then
	// bytes 0 to 3, with the first byte highest.
	assertEquals(0x68, twice.byteAt(2));
	assertEquals(0x1a05, twice.shortAt(0));
	assertEquals(0x1a0568ac, twice.intAt(0));
    }

    @Test
    public void localVariables() throws Exception {
	// The class file lists inner (slot 4) before this and the arguments.
	CachedMethod sum = sum();
	// this, base and n count as arguments, and the long base counts once though it takes two
	// slots.
	assertEquals(3, sum.getArgumentCount());
	// At bci 5 inner is in scope; by bci 14 its block has ended and later is visible instead. The
	// expected order puts this and the arguments first, not the class-file order, and * marks an
	// argument.
	assertEquals(" this* base* n* inner", namesAt(sum, 5));
	assertEquals(" this* base* n* later", namesAt(sum, 14));
    }

    static String namesAt(CachedMethod method, int bci) throws AbsentInformationException {
	String names = "";
	for (Iterator i = method.getVisibleLocalVariables(bci).iterator(); i.hasNext();) {
	    CachedLocalVariable v = (CachedLocalVariable)i.next();
	    names += " " + v.name + (v.isArgument() ? "*" : "");
	}
	return names;
    }

    @Test
    public void breakpoints() throws Exception {
	CachedMethod sum = sum();
	Breakpoint bp = Breakpoint.addBreakpoint(sum, 14, Breakpoint.NORMAL);
	assertTrue(Breakpoint.exists(sum, 14));
	assertSame(bp, Breakpoint.get(sum, 14));
	// toString gives the method name and the bytecode index.
	assertEquals("bkpt:sum(14)", bp.toString());
	Breakpoint.addBreakpoint(sum, 24, Breakpoint.ONESHOT);
	// The ONESHOT breakpoint at 24 counts alongside the NORMAL one at 14.
	assertEquals(2, Breakpoint.listBreakpoints().length);
	Breakpoint.deleteBreakpoint(sum, 24);
	assertFalse(Breakpoint.exists(sum, 24));
	Breakpoint.clearAllBreakpoints();
	assertEquals(0, Breakpoint.listBreakpoints().length);
	// Set again: the JVM would refuse a duplicate had it kept the cleared one.
	bp = Breakpoint.addBreakpoint(sum, 14, Breakpoint.NORMAL);
	Breakpoint.deleteBreakpoint(bp);
	assertFalse(Breakpoint.exists(sum, 14));
    }

    @Test
    public void invalidBreakpoints() throws Exception {
	CachedMethod sum = sum();
	try {
	    // 44 is one past sum's last bytecode index, so adding fails with an IOException naming the
	    // breakpoint and nothing is recorded.
	    Breakpoint.addBreakpoint(sum, 44, Breakpoint.NORMAL);
	    fail();
	} catch (IOException e) {
	    assertTrue(e.getMessage().startsWith("Invalid breakpoint: bkpt:sum(44)"));
	}
	assertFalse(Breakpoint.exists(sum, 44));
	Breakpoint bp = Breakpoint.addBreakpoint(sum, 0, Breakpoint.NORMAL);
	Breakpoint.deleteBreakpoint(bp);
	try {
	    // A second delete of the same breakpoint also fails with an IOException.
	    Breakpoint.deleteBreakpoint(bp);
	    fail();
	} catch (IOException e) {
	    assertTrue(e.getMessage().startsWith("Invalid breakpoint: bkpt:sum(0)"));
	}
    }

    @Test
    public void freeAllBut() throws Exception {
	CachedClass c = fixture();
	CachedMethod sum = sum();
	CachedField count = c.getField("count", "I");
	// Caches Object's class too, so freeAllBut has something to drop.
	CachedClass.getCachedClass(Object.class);
	HashSet keep = new HashSet();
	keep.add(c);
	CachedClass.freeAllBut(keep);
	assertSame(c, CachedClass.findCachedClass(Fixture.class));
	// A kept class holds on to its cached methods and fields, so lookups by ID return the same
	// instances.
	assertSame(sum, c.getMethod(sum.methodID));
	assertSame(count, c.getField(count.fieldID));
	// Object was not in the keep set, so its cache entry is gone.
	assertNull(CachedClass.findCachedClass(Object.class));
    }

    @Test
    public void sortsWithRepeats() {
	int[] a = new int[48];
	for (int i = 0; i < a.length; i++)
	    a[i] = (i * 37) % 11;
	// 48 values that fall in 0 to 10 must repeat; for example i = 1, 2, 3 give 4, 8, 1. The JDK's
	// sort supplies the expected order.
	int[] expected = (int[])a.clone();
	java.util.Arrays.sort(expected);
	// Arrays here is the package's own class, since java.util.Arrays is not imported, and its
	// result must match the JDK's.
	Arrays.sort(a);
	assertArrayEquals(expected, a);
    }

    @Test
    public void absentInformation() throws Exception {
	// The test expects a proxy class generated at run time to have neither a source file name nor
	// line numbers.
	Class proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Runnable.class},
		(p, m, args) -> null).getClass();
	CachedClass c = CachedClass.getCachedClass(proxy);
	try {
	    c.getSourceFileName();
	    fail();
	} catch (AbsentInformationException e) {
	}
	try {
	    c.getLinenumbers();
	    fail();
	} catch (AbsentInformationException e) {
	}
    }
}

package sun.tools.agent;

/* The tests name this class's lines: keep each where it is. */
class Fixture {
    /**
     * One instance and one static field, so the tests reach both field lookups.
     */
    int count;
    static String label = "fixture";

    static int twice(int n) {
	return n * 2;
    }

    long sum(long base, int n) {
	{
	    int inner = n + 1;
	    base += inner;
	}
	int later = n;
	for (int i = 0; i < later; i++)
	    base += i;
	return base + count;
    }
}

package sun.tools.agent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The agent's output: messages go to standard output, errors to standard error.
 */
class Agent {
    static void message(String s) {
	System.out.println(s);
    }

    static void error(String s) {
	System.err.println(s);
    }

    /**
     * Gives the whole stack trace as one string, so it can be passed to message or error.
     */
    static String exceptionStackTrace(Throwable t) {
	StringWriter sw = new StringWriter();
	t.printStackTrace(new PrintWriter(sw));
	return sw.toString();
    }
}

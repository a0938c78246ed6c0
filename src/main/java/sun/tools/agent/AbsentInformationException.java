package sun.tools.agent;

/**
 * Thrown when the JVM holds no such debug information, as a source file, line table or variable
 * table, for a class or method.
 */
class AbsentInformationException extends Exception {
    /**
     * The message is all a caller gets; Example prints it after "Absent information:".
     */
    AbsentInformationException(String message) {
	super(message);
    }
}

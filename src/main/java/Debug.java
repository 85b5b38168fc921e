/**
 * Static switches and two console helpers: assertCondition prints a message only when the
 * condition is false and a description is given, catching any exception; trace prints only while
 * traceEnabled holds.
 */
public final class Debug {
	public static boolean assertsEnabled = false;
	public static boolean traceEnabled = true;
	public static boolean verboseEnabled = false;
	public static boolean profilingEnabled = false;
	public static boolean loggingEnabled = false;
	public static boolean cheatsEnabled = false;
	
	public static final void assertCondition(boolean cond, String desc) {
		try {
			if (cond || desc == null) return;
			System.out.print(" !!! ASSERT: ");
			System.out.println(desc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static final void trace(String desc) {
		if (!traceEnabled) {
			return;
		}
		System.out.print("Trace > ");
		System.out.println(desc);
	}
}

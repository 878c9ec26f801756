package jdev;

import org.junit.Test;

public class ExitTest extends GameTest {
	static boolean gameThreadRuns() {
		// The game thread is recognised by a Util.run frame on some stack. Once none is left, its
		// loop has returned.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals("jdev.Util") && frame.getMethodName().equals("run"))
					return true;
		return false;
	}

	@Test
	public void exitEndsTheMidlet() {
		waitFor("the game thread", ExitTest::gameThreadRuns);
		// The cursor wraps from the first item up to the last, exit.
		press(UP);
		press(FIRE);
		waitFor("the game thread to end", () -> !gameThreadRuns());
	}
}

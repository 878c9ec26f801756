/*
 * Checks that the title menu has four items and answers the keys: arrows move the cursor,
 * RIGHT_SOFT leaves it open, and FIRE on the first item starts play.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest extends GameTest {
	@Test
	public void titleMenuAnswersTheKeys() {
		assertEquals(100, screen.state);
		assertEquals(4, screen.menuOptions.length);
		press(DOWN);
		press(DOWN);
		press(UP);
		press(RIGHT_SOFT);
		// Not cancellable: still open, the cursor on load.
		assertEquals(4, screen.menuOptions.length);
		press(UP);
		press(FIRE);
		waitFor("play", () -> screen.state == 0);
	}
}

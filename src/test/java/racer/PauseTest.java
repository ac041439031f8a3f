/*
 * Drives one race into the pause menu and checks each of its entries, then runs a second race to
 * test the exit entry. It starts its own game through Game.toMenu and ends by quitting it.
 */
package racer;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: the pause menu and the screens it opens. */
public class PauseTest{
	@Test
	public void pauseMenu() throws Exception{
		Game.toMenu();
		RacerCanvas r=Game.race(0);
		Game.command(r.pauseCommand);
		assertEquals(RacerCanvas.PAUSE,r.state);
		long clock=RacerCanvas.raceTime;
		// While paused, the race clock must not advance.
		Thread.sleep(300);
		assertEquals("the clock stops",clock,RacerCanvas.raceTime);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(RacerCanvas.OPTIONS,r.state);
		Game.command(r.changeCommand);
		assertTrue(RacerCanvas.musicOn);
		Game.command(r.cancelCommand);
		assertEquals(RacerCanvas.PAUSE,r.state);
		RacerCanvas.musicOn=false;
		Game.menu().loadSettings();
		assertTrue("the options are saved",RacerCanvas.musicOn);
		// After each screen closes, the pause highlight is back on the first entry. From there, 2
		// or 3 presses down reach the about and help entries.
		for(int item=2;item<=3;item++){
			for(int i=0;i<item;i++)
				Game.press(Game.DOWN);
			Game.press(Game.FIRE);
			assertEquals(item==2?RacerCanvas.ABOUT_SCREEN:RacerCanvas.VERSION_HELP_SCREEN,r.state);
			Game.command(r.cancelCommand);
			assertEquals(RacerCanvas.PAUSE,r.state);
		}
		// Up from the first entry wraps round: two presses reach quit race, and one press reaches
		// exit game.
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals("quit race asks first",RacerCanvas.QUIT_CONFIRM,r.state);
		Game.command(r.noCommand);
		assertEquals(RacerCanvas.PAUSE,r.state);
		Game.press(Game.FIRE);
		assertEquals("resume",RacerCanvas.RACING,r.state);
		Game.waitFor(() -> RacerCanvas.raceTime>clock);
		// Showing another screen over a running race pauses it without any key press.
		Display.getDisplay(RacerMain.app).setCurrent(new Form(""));
		Game.waitFor(() -> r.state==RacerCanvas.PAUSE);
		Display.getDisplay(RacerMain.app).setCurrent(r);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.command(r.yesCommand);
		Game.mode(2);
		RacerCanvas r2=Game.race(0);
		Game.command(r2.pauseCommand);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals("exit game asks first",RacerCanvas.EXIT_CONFIRM,r2.state);
		Game.command(r2.noCommand);
		assertEquals(RacerCanvas.PAUSE,r2.state);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.display().commandAction(r2.yesCommand,r2);
		Game.waitFor(() -> MIDletBridge.getMIDletContext(RacerMain.app)==null);
	}
}

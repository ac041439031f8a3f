/*
 * Runs in one game that @BeforeClass brings to the main menu. The tests go in name order, and each
 * ends back in mode 2 for the next one. The first test drives a full race by keys. The others end
 * races at once through finish to check what a win and a loss lead to.
 */
package racer;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4 and 5: a race steered by keys to its results, and the way back to the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest{
	@BeforeClass
	public static void start() throws Exception{
		Game.toMenu();
	}

	@Test
	public void test1RaceToTheFinish() throws Exception{
		Game.press(Game.FIRE);
		Game.mode(3);
		Game.press(Game.FIRE);
		Game.waitFor(() -> RacerMain.current instanceof RacerCanvas);
		RacerCanvas r=(RacerCanvas)RacerMain.current;
		assertEquals(RacerCanvas.INTRO,r.state);
		assertTrue(RacerCanvas.cars[3].isPlayer);
		long start=System.currentTimeMillis();
		Game.waitFor(() -> r.state==RacerCanvas.RACING);
		// INTRO covers the start lights, so it must last more than 4 of their 5 seconds.
		assertTrue("the lights take 5 s",System.currentTimeMillis()-start>4000);
		Game.drive(r);
		assertEquals(RacerCanvas.FINISHED,r.state);
		// lapsDone reaches 4, while the total sums lapTimes 0 to 2, which is three laps.
		assertEquals(4,r.lapsDone[3]);
		Game.waitFor(() -> r.state==RacerCanvas.RESULTS_BITMAP);
		long total=r.lapTimes[0]+r.lapTimes[1]+r.lapTimes[2];
		assertEquals(total,r.totalLapTime);
		assertTrue("three laps take two to three minutes: "+total,total>100000&&total<200000);
		long[] best=GameMenu.bestTimes[0].clone();
		// binarySearch needs a sorted array, so this check also relies on the best times being
		// kept in ascending order.
		assertTrue("the time is in the table",java.util.Arrays.binarySearch(best,total)>=0);
		Game.menu().loadSettings();
		assertArrayEquals("and saved",best,GameMenu.bestTimes[0]);
		int place=RacerCanvas.placing[3];
		Game.press(Game.FIRE);
		// A first place unlocks the track and shows its picture in mode 7. Any other place returns
		// to the main menu.
		Game.mode(place==1?7:2);
		assertEquals(place==1,GameMenu.unlocked[0]);
		if(place==1){
			// The picture ignores keys for about 1.5 s, so the test waits 1.6 s before pressing
			// FIRE.
			Thread.sleep(1600);
			Game.press(Game.FIRE);
			Game.mode(2);
		}
	}

	/** Ends a race at once through the pause menu's state change, with the player in the place. */
	static RacerCanvas finish(int track,int place) throws Exception{
		RacerCanvas r=Game.race(track);
		Game.command(r.pauseCommand);
		assertEquals(RacerCanvas.PAUSE,r.state);
		// Pausing first stops the race. The placing is then forced and FINISHED set, which leads
		// to the results screen that FIRE leaves.
		RacerCanvas.placing[3]=place;
		r.setState(RacerCanvas.FINISHED);
		Game.waitFor(() -> r.state==RacerCanvas.RESULTS_BITMAP);
		Game.press(Game.FIRE);
		return r;
	}

	@Test
	public void test2WinShowsThePicture() throws Exception{
		finish(1,1);
		Game.mode(7);
		assertTrue(GameMenu.unlocked[1]);
		assertSame(Game.menu(),RacerMain.current);
		Game.press(Game.FIRE);
		assertEquals("keys wait 1.5 s",7,GameMenu.mode);
		Thread.sleep(1600);
		Game.press(Game.FIRE);
		Game.mode(2);
	}

	@Test
	public void test3LossGoesToTheMenu() throws Exception{
		finish(2,2);
		Game.mode(2);
		assertFalse(GameMenu.unlocked[2]);
		Game.menu().loadSettings();
		// The unlock won in the previous test must be read back from storage.
		assertTrue("the unlock is saved",GameMenu.unlocked[1]);
	}
}

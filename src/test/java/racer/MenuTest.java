/*
 * Runs the menu screens in one game session, with the tests going in name order. The first test
 * starts the game and the last one quits it. Each test begins on the main menu (mode 2) with the
 * highlight where the previous test left it, so every step depends on the tests before it. Static
 * fields of GameMenu and RacerCanvas are set directly in places, to prepare a case or to check
 * that a setting was saved.
 */
package racer;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1-3 and 7-13: the menu screens, in one run of the game that the last test ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest{
	@Test
	public void test01Intro() throws Exception{
		Game.start();
		// State -2 is the language screen, which opens before anything else.
		Game.waitFor(() -> GameMenu.state==-2);
		GameMenu m=Game.menu();
		// One press down highlights an entry whose confirm label is French. Two presses up then
		// give pending index 2, and the last press down ends on English, as the English texts and
		// languageIndex 0 checked later show.
		Game.press(Game.DOWN);
		assertEquals("Choisir",m.leftCommand.getLabel());
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(2,GameMenu.pendingLanguage);
		Game.press(Game.DOWN);
		Game.command(m.leftCommand);
		Game.waitFor(() -> GameMenu.state==0);
		assertEquals("Play music?",GameMenu.texts[0]);
		assertEquals("Yes",m.yesCommand.getLabel());
		Game.command(m.noCommand);
		assertFalse(RacerCanvas.musicOn);
		Game.waitFor(() -> GameMenu.state==7);
		// Music is forced on in memory, so reloading the saved settings can only turn it off if
		// the no answer was actually stored.
		RacerCanvas.musicOn=true;
		m.loadSettings();
		assertFalse("the music answer is saved",RacerCanvas.musicOn);
		assertEquals(0,GameMenu.languageIndex);
		Game.press(Game.FIRE);
		Game.mode(2);
	}

	@Test
	public void test02MainMenu() throws Exception{
		assertEquals(7,GameMenu.menuItems.length);
		// Up from the first item wraps to the last of the seven. Three presses down then wrap
		// round to item 2, which opens mode 5.
		Game.press(Game.UP);
		assertEquals(6,GameMenu.selection);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.command(Game.menu().leftCommand);
		Game.mode(5);
		Game.press(Game.FIRE);
		Game.mode(2);
		assertEquals("the same item is highlighted",2,GameMenu.selection);
		// Two presses up put the highlight back on the first item, where the next test expects it.
		Game.press(Game.UP);
		Game.press(Game.UP);
	}

	@Test
	public void test03TrackChoice() throws Exception{
		Game.press(Game.FIRE);
		Game.mode(3);
		assertEquals("Oval Park",GameMenu.menuItems[0]);
		// Left from the first track wraps to index 4, and the highlight and the chosen track move
		// together.
		Game.press(Game.LEFT);
		assertEquals(4,GameMenu.selection);
		assertEquals(4,GameMenu.selectedTrack);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(1,GameMenu.selectedTrack);
		Game.command(Game.menu().backCommand);
		Game.mode(2);
		Game.press(Game.FIRE);
		Game.mode(3);
		assertEquals("a new choice starts at the first track",0,GameMenu.selectedTrack);
		Game.command(Game.menu().backCommand);
		Game.mode(2);
	}

	@Test
	public void test07Gallery() throws Exception{
		// Only the second picture is unlocked, so FIRE on the first must leave the gallery open.
		// The short sleep gives a wrongly opened picture time to show before the check.
		GameMenu.unlocked[1]=true;
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.mode(6);
		Game.press(Game.FIRE);
		Thread.sleep(100);
		assertEquals("a locked picture does not open",6,GameMenu.mode);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.mode(7);
		assertEquals(320,GameMenu.frameImage.getHeight());
		Game.command(Game.menu().backCommand);
		Game.mode(6);
		// Back keeps the highlight both in the gallery and on the main menu's gallery item, and
		// the next test's single press down relies on that.
		assertEquals(1,GameMenu.selection);
		Game.command(Game.menu().backCommand);
		Game.mode(2);
		assertEquals(1,GameMenu.selection);
	}

	@Test
	public void test08BestTimes() throws Exception{
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.mode(5);
		// Left wraps from the first track to the last, and right wraps back to the first.
		Game.press(Game.LEFT);
		assertEquals(4,GameMenu.selection);
		Game.press(Game.RIGHT);
		assertEquals(0,GameMenu.selection);
		Game.command(Game.menu().backCommand);
		Game.mode(2);
	}

	@Test
	public void test09Options() throws Exception{
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.mode(11);
		GameMenu m=Game.menu();
		// The left command and FIRE both toggle the highlighted option. The command turns music
		// on, and FIRE turns it off again, which must also stop the title music started just
		// before.
		Game.command(m.leftCommand);
		assertTrue(RacerCanvas.musicOn);
		RacerMain.app.playSound(0);
		assertEquals(0,RacerMain.music);
		Game.press(Game.FIRE);
		assertEquals("turning music off stops it at once",-1,RacerMain.music);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertFalse(RacerCanvas.sfxOn);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.mode(12);
		// One press down in the language list plus the left command switch to French. The change
		// reaches the options texts, the command labels and the main menu at once.
		Game.press(Game.DOWN);
		Game.command(m.leftCommand);
		Game.mode(11);
		assertEquals("Course",GameMenu.texts[4]);
		assertEquals("Retour",m.backCommand.getLabel());
		Game.command(m.backCommand);
		Game.mode(2);
		assertEquals("Course",GameMenu.menuItems[0]);
		// Changing the fields in memory and then reloading proves that French and effects-off were
		// saved. Afterwards English with effects on is restored and saved for the later tests.
		GameMenu.languageIndex=0;
		RacerCanvas.sfxOn=true;
		m.loadSettings();
		assertEquals(1,GameMenu.languageIndex);
		assertFalse(RacerCanvas.sfxOn);
		GameMenu.pendingLanguage=0;
		GameMenu.loadLanguage();
		RacerCanvas.sfxOn=true;
		GameMenu.saveSettings();
	}

	@Test
	public void test10AboutHelp() throws Exception{
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.mode(4);
		// Each line must fit the screen width less 60 pixels at 12 pixels a character, unless it
		// has no space to break at.
		for(String line:GameMenu.pageLines)
			assertTrue(line,line.length()*12<RacerCanvas.canvasWidth-60||line.indexOf(' ')<0);
		// As many presses down as there are lines is enough to reach the end. The selection then
		// stays at the line count minus scrollPos, and one press up moves it back by one.
		for(int i=0;i<GameMenu.pageLines.length;i++)
			Game.press(Game.DOWN);
		int last=GameMenu.selection;
		assertEquals("scrolling stops at the last page",GameMenu.pageLines.length-GameMenu.scrollPos,last);
		Game.press(Game.UP);
		assertEquals(last-1,GameMenu.selection);
		Game.command(Game.menu().backCommand);
		Game.mode(2);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.mode(9);
		assertEquals("Racer",GameMenu.helpLines[0]);
		assertEquals("V 1.0.0",GameMenu.helpLines[1]);
		Game.press(Game.FIRE);
		Game.mode(2);
	}

	@Test
	public void test12SavedSettings() throws Exception{
		GameMenu m=Game.menu();
		// Track 3 gets a best time of 99000 ms and an unlock, and both must survive a save
		// followed by a reload.
		GameMenu.bestTimes[3][0]=99000;
		GameMenu.unlocked[3]=true;
		GameMenu.saveSettings();
		GameMenu.bestTimes[3][0]=0;
		GameMenu.unlocked[3]=false;
		m.loadSettings();
		assertEquals(99000,GameMenu.bestTimes[3][0]);
		assertTrue(GameMenu.unlocked[3]);
		// Record ids start at 1, so the record count is the id of the last record. That record is
		// overwritten with three bytes, too short for the settings, so loading must fall back to
		// the 120000 ms default and a locked track.
		RecordStore rs=RecordStore.openRecordStore("Boxenluder",false);
		rs.setRecord(rs.getNumRecords(),new byte[]{1,0,0},0,3);
		rs.closeRecordStore();
		m.loadSettings();
		assertEquals("a short record resets the scores",120000,GameMenu.bestTimes[3][0]);
		assertFalse(GameMenu.unlocked[3]);
	}

	@Test
	public void test13Sound() throws Exception{
		RacerMain a=RacerMain.app;
		// Mode 0 closes and drops every player without loading any, so a null entry afterwards
		// shows that a sound was blocked by its option.
		a.setSoundMode(0);
		RacerCanvas.musicOn=false;
		a.playSound(0);
		assertNull(RacerMain.players[0]);
		RacerCanvas.musicOn=true;
		a.playSound(0);
		assertNotNull(RacerMain.players[0]);
		RacerCanvas.sfxOn=false;
		a.playSound(1);
		assertNull(RacerMain.players[1]);
		RacerCanvas.sfxOn=true;
		RacerMain.playCollision();
		assertNotNull(RacerMain.players[5]);
		a.stopAll();
		RacerCanvas.musicOn=false;
	}

	@Test
	public void test14Exit() throws Exception{
		// Tests 12 and 13 leave the highlight on the help item, so one press down reaches exit.
		// Answering no returns to the menu with exit still highlighted.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.mode(10);
		Game.command(Game.menu().noCommand);
		Game.mode(2);
		assertEquals(6,GameMenu.selection);
		Game.press(Game.FIRE);
		Game.mode(10);
		// The yes command is sent without Game.command's settle step. The test waits instead until
		// the emulator no longer holds a context for the quit MIDlet.
		Game.display().commandAction(Game.menu().yesCommand,RacerMain.current);
		Game.waitFor(() -> MIDletBridge.getMIDletContext(RacerMain.app)==null);
	}
}

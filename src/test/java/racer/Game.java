package racer;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in the emulator, in this JVM (one start a JVM), and uses it through its keys. */
final class Game{
	static final int FIRE=-5, UP=-1, DOWN=-2, LEFT=-3, RIGHT=-4;

	interface Check{
		boolean ok();
	}

	static void start() throws Exception{
		Headless.main(new String[]{"--appclassloader","system","--propertiesjad","racer.jad","racer.RacerMain"});
		waitFor(() -> RacerMain.app!=null&&RacerMain.app.menu!=null);
	}

	static GameMenu menu(){
		return RacerMain.app.menu;
	}

	static DisplayAccess display(){
		return MIDletBridge.getMIDletAccess(RacerMain.app).getDisplayAccess();
	}

	static void press(int key) throws Exception{
		display().keyPressed(key);
		display().keyReleased(key);
		settle();
	}

	static void command(Command c) throws Exception{
		display().commandAction(c,RacerMain.current);
		settle();
	}

	/** Waits until the events sent so far have been handled. */
	static void settle() throws Exception{
		boolean[] done={false};
		Display.getDisplay(RacerMain.app).callSerially(() -> done[0]=true);
		waitFor(() -> done[0]);
	}

	static void waitFor(Check check) throws Exception{
		long end=System.currentTimeMillis()+20000;
		while(!check.ok()){
			assertTrue("timed out",System.currentTimeMillis()<end);
			Thread.sleep(10);
		}
	}

	/** Waits until the menu shows the mode and takes keys. */
	static void mode(int mode) throws Exception{
		waitFor(() -> RacerMain.current==menu()&&GameMenu.mode==mode&&!menu().switching);
	}

	/** Starts the game and goes through its first intro: English, no music. */
	static void toMenu() throws Exception{
		start();
		waitFor(() -> GameMenu.state==-2);
		command(menu().leftCommand);
		waitFor(() -> GameMenu.state==0);
		command(menu().noCommand);
		waitFor(() -> GameMenu.state==7);
		press(FIRE);
		mode(2);
	}

	/** From the main menu, starts a race on the track and waits for the lights to go out. */
	static RacerCanvas race(int track) throws Exception{
		press(FIRE);
		mode(3);
		for(int i=0;i<track;i++)
			press(RIGHT);
		press(FIRE);
		waitFor(() -> RacerMain.current instanceof RacerCanvas);
		RacerCanvas r=(RacerCanvas)RacerMain.current;
		waitFor(() -> r.state==RacerCanvas.RACING);
		return r;
	}

	/** Steers the player by the left and right keys towards its next checkpoint until the race ends. */
	static void drive(RacerCanvas r) throws Exception{
		int held=0;
		while(r.state==RacerCanvas.RACING){
			CarSprite c=RacerCanvas.cars[3];
			byte[] cp=r.checkpoints[r.checkIndex[3]];
			int diff=c.angleDiffTo(cp[0],cp[1]);
			int key=diff<-1?LEFT:diff>1?RIGHT:0;
			if(key!=held){
				if(held!=0)
					display().keyReleased(held);
				if(key!=0)
					display().keyPressed(key);
				held=key;
			}
			Thread.sleep(30);
		}
	}
}

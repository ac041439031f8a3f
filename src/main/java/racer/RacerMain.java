package racer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the menu canvas, switches between the menu and the race, loads the numbered
 * resources, draws the bitmap font and plays the sounds.
 */
public final class RacerMain extends MIDlet{
	static RacerMain app;
	static Displayable current;
	static Image fontImage;
	// The digit keys give no game action, so 4/6 (or 1/3) steer and 2/8 move in menus.
	static int keyLeft=Canvas.KEY_NUM4;
	static int keyLeftAlt=Canvas.KEY_NUM1;
	static int keyRight=Canvas.KEY_NUM6;
	static int keyRightAlt=Canvas.KEY_NUM3;
	static int keyUp=Canvas.KEY_NUM2;
	static int keyDown=Canvas.KEY_NUM8;
	static int pendingScreen;
	static boolean restartFlag;
	// Sound ids: 0 title music, 1 start signal, 2 finish, 3 intro jingle, 4 race music, 5 collision.
	// players[id] plays sound id, music only while musicOn, effects only while sfxOn.
	static final boolean[] isMusic={true,false,false,true,true,false};
	static final Player[] players=new Player[isMusic.length];
	static int music=-1;
	GameMenu menu;

	protected void startApp(){
		if(menu!=null)
			return;
		app=this;
		menu=new GameMenu();
		menu.changeMode(1);
		show(menu);
	}

	protected void pauseApp(){
	}

	protected void destroyApp(boolean unconditional){
		stopAll();
	}

	void show(Displayable d){
		current=d;
		Display.getDisplay(this).setCurrent(d);
	}

	void startRace(){
		show(new RacerCanvas());
	}

	static void quitGame(){
		app.destroyApp(true);
		app.notifyDestroyed();
	}

	InputStream openStream(int id){
		return getClass().getResourceAsStream("/"+id);
	}

	Image loadImage(int id){
		InputStream is=openStream(id);
		try{
			return Image.createImage(is);
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}finally{
			try{
				is.close();
			}catch(IOException e){
			}
		}
	}

	/**
	 * The font image holds one row of 12x18 cells per style, for the characters from 32 to 255.
	 */
	static void drawText(Graphics g,String text,int x,int y,int anchor,int style){
		if((anchor&Graphics.HCENTER)!=0)
			x-=text.length()*6;
		else if((anchor&Graphics.RIGHT)!=0)
			x-=text.length()*12;
		if((anchor&Graphics.VCENTER)!=0)
			y-=9;
		else if((anchor&(Graphics.BOTTOM|Graphics.BASELINE))!=0)
			y-=18;
		for(int i=0;i<text.length();i++){
			int c=text.charAt(i)-32;
			if(c>0&&c<224)
				g.drawRegion(fontImage,c*12,style*18,12,18,0,x+i*12,y,Graphics.TOP|Graphics.LEFT);
		}
	}

	static void drawNumber(Graphics g,int n,int x,int y,int anchor){
		drawText(g,Integer.toString(n),x,y,anchor,0);
	}

	void loadSound(int id){
		if(players[id]==null){
			try{
				players[id]=Manager.createPlayer(getClass().getResourceAsStream("/s"+id),"audio/midi");
				players[id].setLoopCount(isMusic[id]?-1:1);
				players[id].prefetch();
			}catch(Exception e){
				// Without a sound device the player stays silent and the game goes on.
			}
		}
	}

	static boolean allowed(int id){
		return isMusic[id]?RacerCanvas.musicOn:RacerCanvas.sfxOn;
	}

	void playSound(int id){
		if(!allowed(id))
			return;
		if(isMusic[id]&&music!=id){
			stopSound();
			music=id;
		}
		loadSound(id);
		try{
			if(players[id].getState()!=Player.STARTED){
				players[id].setMediaTime(0);
				players[id].start();
			}
		}catch(Exception e){
		}
	}

	void playMusic(int id){
		if(RacerCanvas.musicOn)
			playSound(id);
	}

	static void stop(int id){
		try{
			players[id].stop();
		}catch(Exception e){
		}
	}

	void stopSound(){
		if(music>=0)
			stop(music);
		music=-1;
	}

	void stopAll(){
		for(int i=0;i<players.length;i++)
			stop(i);
		music=-1;
	}

	void pauseMusic(){
		if(music>=0)
			stop(music);
	}

	void resumeMusic(){
		if(music>=0&&RacerCanvas.musicOn)
			try{
				players[music].start();
			}catch(Exception e){
			}
	}

	/**
	 * Frees every player, then loads again the sounds of the kinds in mode (1 effects, 2 music)
	 * whose option is on, so the next screen starts them without delay.
	 */
	void setSoundMode(int mode){
		stopAll();
		for(int i=0;i<players.length;i++){
			if(players[i]!=null)
				players[i].close();
			players[i]=null;
			if((mode&(isMusic[i]?2:1))!=0&&allowed(i))
				loadSound(i);
		}
	}

	/**
	 * Brings the menu back after a race: cue 2 (a win) shows the track's unlocked picture, any
	 * other cue the main menu. The title music plays again.
	 */
	void playCue(int cue){
		show(menu);
		menu.changeMode(cue==2?7:2);
		playSound(0);
	}

	static void playCollision(){
		app.playSound(5);
	}
}

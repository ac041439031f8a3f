/*
 * Runs one race of four cars on a MIDP canvas and the in-race menus around it. The constructor
 * reads the selected track record from a data stream, places the cars on a two-column grid, loads
 * images and starts a thread whose run loop calls update and then repaints at about 25 frames per
 * second while the state is below PAUSE. update moves timers, race placings, waypoint progress,
 * laps, car pacing, checkpoint steering and collisions forward, and paint draws the HUD and the
 * scrolled world or a full-screen menu. Key presses, and soft commands turned into the key codes
 * -101 and -102, drive setState, which swaps the soft commands for each state. The static cars,
 * placing and image fields are shared with the static drawSprite and formatTime helpers.
 */
package racer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RacerCanvas extends Canvas implements Runnable, CommandListener{
	public static int canvasWidth;
	public static int canvasHeight;
	static int hudX = 0;
	static int hudY = 0;
	static int hudHeight = 20;
	static int boardX = 0;
	static int boardY = hudHeight;
	static int boardWidth=canvasWidth;
	static int boardHeight=canvasHeight-hudHeight;
	/**
	 * State values below PAUSE are race screens, which get the HUD and the world and are advanced
	 * by the run loop. Values from PAUSE up are full-screen menus, during which the loop only
	 * sleeps.
	 */
	static final int INTRO=1;
	static final int RACING=2;
	static final int FINISHED=3;
	static final int UNLOCK_BITMAP=5;
	static final int RESULTS_BITMAP=6;
	static final int PAUSE=10;
	static final int ABOUT_SCREEN=11;
	static final int VERSION_HELP_SCREEN=12;
	static final int QUIT_CONFIRM=13;
	static final int EXIT_CONFIRM=14;
	static final int BACK_TO_MENU=20;
	static final int OPTIONS=15;
	static final int EXIT=7;
	int menuIndex=0;
	/**
	 * Per-car arrays are indexed 0 to 3, and index 3 is always the player. progress counts
	 * waypoints reached without wrapping, so progress % waypoints.length is the waypoint the car
	 * is heading for.
	 */
	final int[] progress=new int[4];
	/**
	 * Holds the raceTime at which each car last reached a waypoint. update and drawScene use it to
	 * detect a stuck or lost car.
	 */
	final long[] lastLapTime=new long[4];
	final int[] lapsDone=new int[4];
	/**
	 * 1-based race position of each car. It is static so drawSprite can pick the medal row from
	 * placing[3].
	 */
	static final int[] placing=new int[4];
	final int[] checkIndex=new int[4];
	/**
	 * Static, so the sprites outlive this canvas and the constructor only builds the ones that are
	 * still null.
	 */
	static final CarSprite[] cars=new CarSprite[ 4 ];
	final Thread thread=new Thread( this );
	int state=INTRO;
	int prevState;
	static Backdrop track;
	long elapsedTime;
	long totalTime;
	int frameCount;
	int fps;
	static boolean  running;
	/**
	 * Each waypoint row is x, y, width, height in 8-pixel tiles. Each checkpoint row is an x, y
	 * tile.
	 */
	byte[][] waypoints;
	byte[][] checkpoints;
	long lapTime=0;
	/**
	 * Holds one time per completed lap, filled by update as lapTimes[lapsDone[3]-2].
	 */
	long[] lapTimes;
	/**
	 * Counts only once the player has crossed waypoint 0 the first time, so the grid start is not
	 * timed.
	 */
	static long raceTime;
	long displayTime;
	/**
	 * Set in drawScene from the player's velocity and used by drawSprite as the pixel width of the
	 * speed bar.
	 */
	static long speed;
	byte startX;
	byte startY;
	byte lapsToWin;
	int place;
	int waypoint;
	int otherWaypoint;
	long dx;
	long dy;
	long distance;
	long otherDistance;
	static int cameraX;
	static int cameraY;
	long fpsStart;
	long frameTime;
	static boolean sfxOn=true;
	static boolean musicOn=true;
	public static boolean tutorialOn=true;
	static Image mapImage;
	static Image spriteSheet;
	static Image lightsImage;
	static Image carImage;
	/**
	 * Shared scratch buffer for formatTime and drawHud. Each use clears it first and hands out a
	 * toString snapshot.
	 */
	static final StringBuffer textBuffer=new StringBuffer(30);
	String pendingMessage=null;
	String pendingHint=null;
	Command pauseCommand=new Command(GameMenu.texts[17],Command.OK,1);
	Command cancelCommand=new Command(GameMenu.texts[16],Command.CANCEL,1);
	Command selectCommand=new Command(GameMenu.texts[15],Command.OK,1);
	Command yesCommand=new Command(GameMenu.texts[1],Command.OK,1);
	Command changeCommand=new Command(GameMenu.texts[53],Command.OK,1);
	Command noCommand=new Command(GameMenu.texts[2],Command.CANCEL,1);
	/**
	 * These digit caches let drawHud repaint only the number cells whose value changed since the
	 * last frame.
	 */
	int secondDigit=0;
	int tensSecondDigit=0;
	int minuteDigit=0;
	int cachedTenths=0;
	int tenthDigit=0;
	int hundredthDigit=0;
	int cachedPlace=0;
	int cachedLaps=0;
	boolean needsHudRedraw=true;
	/**
	 * Minimap scale in 1/128 steps per tile, so a track's longer side maps to 40 pixels.
	 */
	int mapScale;
	int mapOffset;
	static Image bannerImage;
	static Image medalImage;
	long totalLapTime;
	/**
	 * frameReady and painting form the handshake between the run thread and paint. The loop yields
	 * until a paint has completed before it advances again.
	 */
	boolean frameReady=false;
	String[] menuItems;
	boolean painting=false;
	int action;
	int angleIndex;
	int segIndex;
	long lastLapMark;
	long collisionDist;
	long absDx;
	long absDy;
	/**
	 * Flags set by update's stray-player check. drawScene shows a message for 3 seconds after
	 * lastLapMark.
	 */
	boolean playerReset=false;
	boolean playerBehind=false;
	boolean paused=false;
	boolean hintShown=false;
	boolean finished=false;

	/**
	 * Order matters: loadTrack must run first, because the car placement below reads startX and
	 * startY from it.
	 */
	public RacerCanvas(){
		System.gc();
		loadTrack();
		System.gc();
		// Overwrites the lap count read by loadTrack with 3, which also sizes lapTimes. The
		// results screen prints exactly three lap rows.
		lapsToWin=3;
		lapTimes = new long[lapsToWin];
		elapsedTime = 0;
		raceTime = 0;
		menuItems = new String[] {
		    GameMenu.texts[39],
		    GameMenu.texts[8],
		    GameMenu.texts[5],
		    GameMenu.texts[14],
		    GameMenu.texts[40],
		    GameMenu.texts[9]
		};
		// The car image is loaded only when no sprites exist yet. Later canvases reuse the
		// existing sprites.
		if(cars[0]==null && carImage==null){
			carImage=RacerMain.app.loadImage(3);
	  	}
		for(int i=0;i<=3;i++){
	  		if(cars[i]==null){
				cars[i]=new CarSprite(carImage);
				int[] frameArray=new int[8];
				for(int j=0;j<frameArray.length;j++)
					frameArray[j]=8*(((carImage.getHeight()/15)-1)-i)+j;
				cars[i].setFrames(frameArray);
			}
			// Precedence gives (((startY+i*2+1)<<3)+4)<<10, so cars sit two tiles apart
			// vertically, 4 pixels into the tile, in 10-bit fixed point. With startY 10 and i 0,
			// that is 92 pixels.
			cars[i].worldY=((startY+i*2+1)<<3)+4<<10;
			// Even-numbered cars sit 24 pixels right of odd ones, which forms the two grid
			// columns.
			cars[i].worldX=(startX<<3)+(1-i%2)*24<<10;
			placing[i]=i+1;
			cars[i].heading=16384;
			cars[i].velocityX=0;
			cars[i].velocityY=0;
			cars[i].steer(0);
			cars[i].move(0L);
			if(i==3)
				cars[i].isPlayer=true;
			progress[i]=0;
			checkIndex[i]=0;
			lapsDone[i]=0;
		}
		state=INTRO;
		lapTime=0;
		if(spriteSheet==null)
			spriteSheet=RacerMain.app.loadImage(12);
		if(lightsImage==null)
			lightsImage=RacerMain.app.loadImage(9);
		if(bannerImage==null)
			bannerImage=RacerMain.app.loadImage(5);
		if(medalImage==null)
			medalImage=RacerMain.app.loadImage(11);
		if(musicOn)
		    RacerMain.app.playMusic(4);
		else
		    RacerMain.app.playMusic(1);
		setCommandListener(this);
		System.gc();
		// The thread starts last, after every field the run loop and paint read has been set.
		thread.start();
   }

	/**
	 * Reads the selected track from stream 23. The stream begins with a table of 4-byte offsets,
	 * followed by records of width, height, tile shorts, waypoints, checkpoints, start tile and
	 * lap count.
	 */
	public final void loadTrack(){
		InputStream is=RacerMain.app.openStream(23);
		DataInputStream dis=new DataInputStream( is );
		try{
			// Skips to this track's table entry, reads its offset, then skips the offset minus the
			// (selectedTrack+1)*4 bytes already used. For track 2 with offset 500, 12 bytes are
			// used and 488 more are skipped.
			dis.skipBytes(GameMenu.selectedTrack*4);dis.skipBytes(dis.readInt()-((GameMenu.selectedTrack+1)*4)	);
		}catch(IOException e){
		e.printStackTrace();
	}
	try{
	final byte ti=dis.readByte();
	final byte tj=dis.readByte();
	track.setSize(ti,tj);
	Backdrop.tiles = new short[ti][tj];
	// The longer side fills 40 pixels. A 64-tile side gives 5120/64 = 80, in 1/128 units per tile.
	if(ti > tj)
	    mapScale = (40 * 128) / ti;
	else
	{
	    mapScale = (40 * 128) / tj;
	    // Centres the narrower width inside the 40-pixel map. With ti 32 and a scale of 80, the
	    // map is (32*80)>>7 = 20 pixels wide, so the offset is 10.
	    mapOffset = (40 - ((ti * mapScale) >> 7)) / 2;
	}
	// Tiles are stored row by row, with the column index varying fastest.
	for(int j = 0; j<tj; j++){
	    for(int i=0;i<ti;i++)
	    	Backdrop.tiles[ i ][ j ] = dis.readShort();
	}
	byte waypointCount=dis.readByte();
	waypoints=new byte[waypointCount][4];
	for(int i=0;i<waypointCount;i++){
	    for(int j=0;j<4;j++)
		waypoints[i][j]=dis.readByte();
	}
	byte checkpointCount=dis.readByte();
	checkpoints=new byte[checkpointCount][2];
	for(int i=0;i<checkpointCount;i++){
	    for(int j=0;j<2;j++)
		checkpoints[i][j]=dis.readByte();
	    }
	startX=dis.readByte();
	startY=dis.readByte();
	lapsToWin=dis.readByte();
	}catch(IOException x){
	    x.printStackTrace();
		}finally{
	    try{dis.close();}catch(IOException x){}
		}
    }

	public final void drawWorld(Graphics g){
		// Centres the camera on the player, with world coordinates shifted down by 10 bits to
		// pixels, then clamps it so the view stays inside the track bitmap.
		cameraX=(int)(cars[3].worldX>>10)-boardWidth/2;
       	if(cameraX<0)
        	cameraX=0;
        if((cameraX+boardWidth) >= track.width)
            cameraX=(track.width-boardWidth)-1;
		cameraY=(int)(cars[3].worldY>>10)-boardHeight/2;
        if(cameraY<0)
           	cameraY=0;
        if( ( cameraY + boardHeight) >= track.height)
        	cameraY=(track.height-boardHeight)-1;
        // Translates once, so the track and cars draw in world pixels. The matching translate at
        // the end restores the board origin for drawScene.
        g.translate(-cameraX,-cameraY);
        track.draw(g);
       	// Draws from car 3 down to car 0, so the player is drawn first and later cars overlap it.
       	// Cars whose 14x15 box lies outside the view are skipped.
       	for(int i=cars.length-1;i>=0;i--){
			if(cars[i].screenX<cameraX+boardWidth && cars[i].screenY<cameraY+boardHeight && cars[i].screenX+14>cameraX && cars[i].screenY+15>cameraY)
               	cars[i].draw(g);
        }
        g.translate(cameraX, cameraY);
   }

	public final void paint( Graphics g ){
		// Guards against a nested paint while one is in progress.
		if(painting)
	    	return;
		painting=true;
		if(state<PAUSE){ 
			// The HUD strip and the board each get their own clip and origin, so drawHud and
			// drawScene work in local coordinates.
			g.setClip( hudX, hudY, boardWidth, hudHeight);
	    	g.translate( hudX, hudY);
	    	drawHud( g );
	    	g.translate(-hudX,-hudY);
	    	g.setClip( boardX, boardY, boardWidth, boardHeight);
	    	g.translate( boardX, boardY);
	    	drawScene( g );
	    	g.translate(-boardX,-boardY);
	    	if(state==RESULTS_BITMAP){
				g.setClip(0, 0, canvasWidth, canvasHeight);
				int lineY = boardHeight/2 + hudHeight/2 + 72 ;
				g.setColor(0xFFFFFF);
				g.drawLine(boardWidth/2-40 , lineY+4, boardWidth/2+38 , lineY+4);
				g.setColor(0x000000);
				g.drawLine( boardWidth/2-39 , lineY+5, boardWidth/2+39 , lineY+5);
				drawSprite( g, boardWidth/2 , boardHeight/2 + hudHeight/2 -42, Graphics.BOTTOM|Graphics.HCENTER, (byte)16);
				RacerMain.drawText( g, GameMenu.texts[34], boardWidth/2, boardHeight/2 + hudHeight/2, Graphics.VCENTER|Graphics.HCENTER, 1);
				RacerMain.drawText( g, GameMenu.texts[35]+"1  "+formatTime(lapTimes[0]),boardWidth/2,boardHeight/2+hudHeight/2+18+4,Graphics.VCENTER|Graphics.HCENTER,2);
				RacerMain.drawText( g, GameMenu.texts[35]+"2  "+formatTime(lapTimes[1]),boardWidth/2,boardHeight/2+hudHeight/2+36+6,Graphics.VCENTER|Graphics.HCENTER,2);
				RacerMain.drawText( g, GameMenu.texts[35]+"3  "+formatTime(lapTimes[2]),boardWidth/2,boardHeight/2+hudHeight/2+54+8,Graphics.VCENTER|Graphics.HCENTER,2);
				RacerMain.drawText( g, GameMenu.texts[36]+" "+formatTime(totalLapTime),boardWidth/2,boardHeight/2+hudHeight/2+90+2,Graphics.VCENTER|Graphics.HCENTER,2);
				// The new-record line appears when the total equals the first best-time entry,
				// which updateRecords has just written in setState(RESULTS_BITMAP).
				if( totalLapTime== GameMenu.bestTimes[ GameMenu.selectedTrack][ 0])
					RacerMain.drawText( g, GameMenu.texts[48],boardWidth/2,boardHeight/2+hudHeight/2-36-2,Graphics.VCENTER|Graphics.HCENTER,0);
			}
		}else{ 
			g.setColor(0x50C0F0);
		    g.fillRect(0,0,canvasWidth,canvasHeight);
		    if(state==PAUSE){
		    	// Menu rows are 18 pixels apart and centred vertically. Six items span 108 pixels,
		    	// so the first starts 54 above the centre.
		    	int itemY=(canvasHeight/2)-((((menuItems.length*18)/2)));
			   	for(int itab=0;itab<menuItems.length;itab++){
					RacerMain.drawText(g,menuItems[itab],canvasWidth/2,itemY,Graphics.TOP|Graphics.HCENTER,(itab==menuIndex?1:0));
					itemY+=18;
				}
		    }else if(state==ABOUT_SCREEN){
				GameMenu.paintList(g,GameMenu.pageLines,menuIndex, 30, Graphics.TOP|Graphics.LEFT);
		    }else if(state==VERSION_HELP_SCREEN){
				GameMenu.paintList(g,GameMenu.helpLines,menuIndex,canvasWidth/2,Graphics.TOP|Graphics.HCENTER);
		    }else if(state==QUIT_CONFIRM && running){
		    	RacerMain.drawText(g, GameMenu.texts[44], canvasWidth/2, (canvasHeight/2)-18-1, Graphics.TOP|Graphics.HCENTER, 0 );
    			RacerMain.drawText(g,GameMenu.texts[45], canvasWidth/2, canvasHeight/2, Graphics.TOP|Graphics.HCENTER, 0 );
		    }else if(state==EXIT_CONFIRM ){
			    RacerMain.drawText(g,GameMenu.texts[46], canvasWidth/2, (canvasHeight/2)-18-1, Graphics.TOP|Graphics.HCENTER, 0);
				RacerMain.drawText(g,GameMenu.texts[47], canvasWidth/2, canvasHeight/2, Graphics.TOP|Graphics.HCENTER, 0 ); 
		    }else if(state==OPTIONS){
		    	GameMenu.paintSoundOptions( g);
		    }else{
			RacerMain.drawText(g, GameMenu.texts[19], canvasWidth/2, canvasHeight/2, Graphics.VCENTER|Graphics.HCENTER, 0);
		    }
		}
		// Tells the run loop this frame has been drawn.
		frameReady=true;
		painting=false;
   }	

	public final void keyPressed(int keyCode){
		// -101 and -102 come only from commandAction. The '5' key acts as FIRE like -102.
		if(keyCode!=-101 && keyCode!=-102 && keyCode!=KEY_NUM5){
			// The standard game action comes first and is then overridden by the configured left,
			// right, up and down key codes.
			action=getGameAction(keyCode);
			if(keyCode==RacerMain.keyLeft || keyCode==RacerMain.keyLeftAlt)
				action=LEFT;
			else if(keyCode==RacerMain.keyRight || keyCode==RacerMain.keyRightAlt)
				action=RIGHT;
			else if(keyCode==RacerMain.keyUp)
			    action=UP;
			else if(keyCode==RacerMain.keyDown)
			    action=DOWN;
		}else{
			// -101 leaves action at 0 and acts only through explicit keyCode checks. -102 and '5'
			// both become FIRE.
			action=0;
			if(keyCode==KEY_NUM5 || keyCode==-102)
				action=FIRE;
		}
		if(state==RACING){
			// '*' is a manual respawn of the player.
			if(keyCode==KEY_STAR){
				respawnCar(3);
				Backdrop.reset();
			}
			// In a race, FIRE from the soft command pauses through goBack. The '5' key does not,
			// since it is not -102.
			if(keyCode==-102)
				goBack();
			switch(action){
				case LEFT:
					// Steering stays applied until keyReleased sets it back to 0.
					cars[3].steer(20);
					break;
				case RIGHT:
					cars[3].steer(-20);
					break;
			}
		}else if(state==RESULTS_BITMAP){
			if(keyCode==-102 || action==FIRE){
		    	// Only a first place leads to the unlock screen. Any other placing returns to the
		    	// menu.
		    	if(placing[3]==1){
		    		setState(UNLOCK_BITMAP);
				}else
					setState(BACK_TO_MENU);
		  	}
		}else if(state==PAUSE){
			if(action==FIRE){
	    		switch(menuIndex){
	    	case 0:
        		goBack();
        		break;
	    	case 1:
	    		setState(
		   		OPTIONS
		    	);
        		break;
	    	case 2:
        		setState(ABOUT_SCREEN);
        		break;
	    	case 3:
	    		setState(VERSION_HELP_SCREEN);
             	break;
	    	case 4:
			    setState(QUIT_CONFIRM);
		    	break;
		    case 5:
			    setState(EXIT_CONFIRM);
	    }
			}else if(action==UP){
			    // UP wraps from the first item to the last, and DOWN wraps by modulo.
			    --menuIndex;
			    if(menuIndex < 0)
				menuIndex = menuItems.length - 1;
		    }else if(action==DOWN){
				menuIndex=(menuIndex+1)%menuItems.length;
			}
		  	repaint();
		}else if(state==ABOUT_SCREEN || state==VERSION_HELP_SCREEN){
			if(keyCode==-101 || action==FIRE)
				setState(
					PAUSE
				);
			else if(action==DOWN){
			    // Scrolling down stops when menuIndex reaches the line count minus
			    // GameMenu.scrollPos, so the list never scrolls past its end.
			    if(state==ABOUT_SCREEN && menuIndex<GameMenu.pageLines.length-GameMenu.scrollPos || state==VERSION_HELP_SCREEN && menuIndex<GameMenu.helpLines.length-GameMenu.scrollPos)
					++menuIndex;
			}else if(action==UP){
			    --menuIndex;
				if(menuIndex<0)
					menuIndex=0;
				}
			repaint();
		}else if(state==QUIT_CONFIRM){
			// The No command arrives as -102, which is FIRE, and returns to the pause menu. Yes
			// arrives as -101 and confirms.
			if(action==FIRE)
				setState(
					PAUSE
				);
			else if(keyCode==-101)
			    	setState(BACK_TO_MENU);
		}else if(state==EXIT_CONFIRM){
			if(action==FIRE)
				setState(
					PAUSE
				);
			else if(keyCode==-101)
			   	RacerMain.quitGame();
		}else if(state==OPTIONS){
		    	// Leaving the options screen saves the settings before returning to pause.
		    	if(keyCode==-101){
		    		GameMenu.saveSettings();
				setState(PAUSE);
		    	}else if(action==FIRE){
		    		if(GameMenu.optionFocus==GameMenu.musicRow)
		        		musicOn=!musicOn;
	            	else if(GameMenu.optionFocus==GameMenu.effectsRow)
	        	    	sfxOn=!sfxOn;
	            	else if(GameMenu.optionFocus==GameMenu.vibrationRow)
	        	    	tutorialOn=!tutorialOn;
	    	} else if(action==DOWN)
				GameMenu.optionFocus=(GameMenu.optionFocus+1)%(GameMenu.optionCount-1);
			else if(action==UP){
				--GameMenu.optionFocus;
				if( GameMenu.optionFocus<0)
				    GameMenu.optionFocus=GameMenu.optionCount-2;
			}
			repaint();
		}
   }

	public final void keyReleased(int keyCode){
		// Any key release straightens the player's steering, whichever key was released.
		cars[3].steer(0);
   }

    public void hideNotify(){
		// Pauses when the canvas is hidden. goBack only switches to PAUSE from RACING, so other
		// states just get a HUD redraw.
		if(state!=INTRO && state!=PAUSE )
		    goBack();
   }

	public void showNotify(){
		Backdrop.reset();
		repaint();
   }

	public final void run(){
	  	long delta=1;
	  	fpsStart=System.currentTimeMillis();
	  	long lastExecutionTime=fpsStart;
	  	// Fifteen warm-up frames with zero time draw the intro without advancing it. Each frame
	  	// waits for its paint to finish.
	  	for(int i=0;i<15;i++){
		    update(0);
		    repaint();
	    	serviceRepaints();
	    	while(painting||!frameReady)
	    	    Thread.yield();
	    	frameReady=false;
			try{
	      	Thread.sleep(15);
      	}catch(InterruptedException e){}
	  	}
		Backdrop.reset();
	  	// The main loop runs until setState(RESULTS_BITMAP) or releaseResources clears running.
	  	running=true;
	  	while(running){
			if(state<PAUSE){
		 	// Once a second, the frames counted are stored as fps and the counter restarts.
		 	if(System.currentTimeMillis()-fpsStart>1000){
		    	totalTime-=1000;
		    	fps=frameCount;
		    	frameCount=0;
		    	fpsStart=System.currentTimeMillis();
		    }
			// A long frame is split into two half steps to limit how far a car moves per step. For
			// example, delta 120 becomes two updates of 60.
			if(delta<3*25)
		    	update(delta);
		  	else{
		    	update(delta/2);
		    	update(delta/2);
		  	}
		  	repaint();
	      	serviceRepaints();
	      	while(painting||!frameReady)Thread.yield();
	      	frameReady=false;
		  	frameTime=System.currentTimeMillis()-lastExecutionTime;
		  	// Sleeps out the rest of a 40 ms frame, which is measured from the previous frame's
		  	// timestamp and so includes update and paint.
		  	if(frameTime<1000/25){
			try{
		  		Thread.sleep( 1000/25-frameTime);
		  	}catch(InterruptedException ie){}
	      	}
	      	final long now=System.currentTimeMillis();
		  	// The +1 keeps delta above zero. Gaps over 150 ms or a backwards clock are clamped to
		  	// 150.
		  	delta=now-lastExecutionTime+1;
	      	if(delta>150||delta<0)
				delta=150;
		  	lastExecutionTime=now;
		}else{
		    // In menu states the loop only polls every 250 ms, so the race clock stands still.
		    try{Thread.sleep(250);}catch(InterruptedException e){
	  		  	e.printStackTrace();
			}
	    }
    }
  }

	public final void update(long updateTime){
		// FINISHED keeps cars, timers and collisions running. Placings are recomputed only in
		// RACING, so they freeze at the finish.
		if(state==RACING || state==FINISHED){
		    elapsedTime+=updateTime;
			totalTime+=updateTime;
			lapTime+=updateTime;
			if(lapsDone[3]>0)
			    raceTime+=updateTime;
			if(state==RACING){
		    for(int i=0;i<=3;i++){
				// A car's place is 1 plus the number of cars ahead of it. Cars on more laps are
				// ahead. On the same lap, a car heading for a later waypoint is ahead, with
				// waypoint 0 treated as the last one. On the same waypoint, the car nearer its
				// centre is ahead. Equal distances add nothing, so two cars can share a place.
				place=1;
				waypoint=progress[i]%waypoints.length;
				dx=(((waypoints[waypoint][0]+waypoints[waypoint][2]/2)<<13))-cars[i].worldX;
		    	dy=(((waypoints[waypoint][1]+waypoints[waypoint][3]/2)<<13))-cars[i].worldY;
		    	// dx and dy are in 10-bit fixed point, and squaring then shifting by 10 keeps the
		    	// sum in the same scale before the square root.
		    	distance=CarSprite.sqrt((dx*dx>>10)+(dy*dy>>10));
				for(int j=0;j<=3;j++){
			    	if(j!=i){
							if(lapsDone[i]==lapsDone[j]){
							otherWaypoint=progress[j]%waypoints.length;
							if(waypoint==otherWaypoint){
								dx=((waypoints[otherWaypoint][0]+waypoints[otherWaypoint][2]/2)<<13)-cars[j].worldX;
								dy=((waypoints[otherWaypoint][1]+waypoints[otherWaypoint][3]/2)<<13)-cars[j].worldY;
								otherDistance=CarSprite.sqrt((dx*dx>>10)+(dy*dy>>10));
				if(distance>otherDistance)
					place++;
							}else if(waypoint<otherWaypoint&&waypoint!=0)
								place++;
							else if(waypoint>otherWaypoint&&otherWaypoint==0)
								place++;
							}else if(lapsDone[i]<lapsDone[j])
						place++;
			    	}
				}
		placing[i]=place;
		    }
		    }
		    for(int i=0;i<=3;i++){
				int index=progress[i]%waypoints.length;
				// A car reaches a waypoint when its pixel position is inside the waypoint
				// rectangle widened by 10 pixels on each side. Tiles become pixels with <<3.
				if((int)(cars[i].worldX>>10)+10>waypoints[index][0]<<3&&(
			(int)(cars[i].worldX>>10)-10<(waypoints[index][0]+waypoints[index]
		    [2])<<3)&&(int)(cars[i].worldY>>10)+10>
		    waypoints[index][1]<<3&&(int)(cars[i].worldY>>10)-10<(
			(waypoints[index][1]+waypoints[index][3])<<3)){
				// Reaching waypoint 0 counts a lap crossing. The first crossing starts the race,
				// so lap times are stored from the second crossing on. Crossing 2 writes
				// lapTimes[0].
				if(progress[i]%waypoints.length==0){
			    lapsDone[i]=(lapsDone[i]+1);
			    if(i==3){
					if(lapsDone[i]>1)
				    lapTimes[lapsDone[i]-2]=lapTime;
					lapTime=0;
					totalLapTime=0;
					// Sums every lap slot, so totalLapTime is the total of the completed laps so
					// far.
					for(int l=0; l<lapsToWin; l++)
				    totalLapTime += lapTimes[l];
					// With 3 laps, the race finishes on the fourth crossing of waypoint 0.
					if(lapsDone[3]>lapsToWin&&state==RACING)
				    setState(
							FINISHED
						);
			    }

				}
				progress[i]=(progress[i]+1);
				lastLapTime[i]=raceTime;
				// The two elses bind differently: the first belongs to the placing test and the
				// last to i<3. Cars ahead of the player slow to pace 970-30*i, cars more than one
				// place behind speed up to 1050+30*i, and the rest use 1024. A player waypoint
				// clears both message flags.
				if(i<3)
			    if(
					placing[i]<placing[3])
			    	cars[i].pace=970-(30*i);
				else{
				    if(placing[i]>placing[3]+1)
				    	cars[i].pace=1050+(30*i);
				    else
				    	cars[i].pace=1024;
				}else{
				    playerReset=false;
				    playerBehind=false;
				}
				}
		    }
		    // After 2.5 s without a waypoint, the player's position is checked against every
		    // waypoint ahead except the last three in the cycle. With 20 waypoints and progress 5,
		    // l runs from 6 to 22.
		    if(raceTime-lastLapTime[3]>	2500){
				for(int l=(progress[3]+1);l<=progress[3]+waypoints.length-3;l++
		    	){
				    int index=l%waypoints.length;
				    if((int)(cars[3].worldX>>10)+10>waypoints[index][0]<<3&&(
					(int)(cars[3].worldX>>10)-10<(waypoints[index][0]+waypoints[index]
					[2])<<3)&&(int)(cars[3].worldY>>10)+10>
		    		    waypoints[index][1]<<3&&(int)(cars[3].worldY>>10)-10<(
					(waypoints[index][1]+waypoints[index][3])<<3)){
							lastLapMark=lapTime;

					    // A match more than half a lap ahead only raises playerBehind. A nearer
					    // match puts the player back at its last waypoint. With 20 waypoints and
					    // progress 5, l 17 flags and l 8 respawns.
					    if(l-progress[3]>waypoints.length/2)
								playerBehind=true;
		    		    else{
							    respawnCar(3);
								Backdrop.reset();
								playerReset=true;
							}
		    		}
				}
		    }
			for(int i=0;i<=3;i++){
				// A computer car that has not reached a waypoint for 10 seconds is respawned.
				if((i!=3)&&(raceTime-lastLapTime[i]>10000)){
					respawnCar(i);
		    	}
				// A checkpoint counts as reached within 3 tiles on each axis, and the index then
				// wraps round the list.
				if(((int)(cars[i].worldX>>10))>(((checkpoints[checkIndex[i]][0]-
		    	    3)<<3))&&((int)(cars[i].worldX>>10))<(((
				checkpoints[checkIndex[i]][0]+3)<<3))&&((int)(cars[i].worldY>>10))
				>(((checkpoints[checkIndex[i]][1]-3)<<3))&&((int)(cars[i].worldY>>
				10))<(((checkpoints[checkIndex[i]][1]+3)<<3)))
			    checkIndex[i]=(checkIndex[i]+1)%checkpoints.length;


				// Only computer cars steer themselves, except after the finish, when the player's
				// car is also steered to the checkpoints starting from checkIndex 0.
				if(i<3||state==FINISHED)cars[i].steerTo(checkpoints[checkIndex[i]][0],checkpoints[checkIndex[i]][1]);
				cars[i].move(updateTime);
				// Each pair is tested once because i2 starts at i+1. The two cars get equal and
				// opposite pushes along the angle between them.
				for(int i2=i+1;i2<=3;i2++){
			    	if(cars[i].collidesWith(cars[i2])){
							if(i==3||i2==3)
				    			RacerMain.playCollision();
							angleIndex=cars[i].angleTo(cars[i2].worldX,cars[i2].worldY);
							absDx=Math.abs(cars[i].velocityX-cars[i2].velocityX);
		    		    	absDy=Math.abs(cars[i].velocityY-cars[i2].velocityY);
		    		    	collisionDist=CarSprite.sqrt((absDx*absDx)+(absDy*
			    		    absDy));
							// The push scales with the relative speed but never drops below
							// 100000, so slow touches still separate the cars.
							if(collisionDist<100000)
			    			collisionDist=100000L;
		    		    	cars[i].velocityX-=((updateTime*CarSprite.sinTable[angleIndex]
			    		    *collisionDist>>14)/7);
							cars[i].velocityY+=((updateTime*
			    		    CarSprite.cosTable[angleIndex]*collisionDist>>14)/7);
							cars[i2].velocityX+=((updateTime*
			    		    CarSprite.sinTable[angleIndex]*collisionDist>>14)/7);
							cars[i2].velocityY-=((updateTime*
			    		    CarSprite.cosTable[angleIndex]*collisionDist>>14)/7);
			    	}
				}
			}
			// lapTime restarted at the finish crossing, so the results appear 5 seconds after
			// finishing.
			if(state==FINISHED&&lapTime>5000)
				setState(
				RESULTS_BITMAP
				);
		} else if(state==INTRO){
			elapsedTime+=updateTime;
			// The start sound plays once, at 1.8 seconds. The race starts at 5 seconds, when the
			// light sequence in drawScene ends.
			if(!hintShown&&elapsedTime>1800){
				hintShown=true;
				RacerMain.app.playSound(4);
			}
			if(elapsedTime>5000)
				setState(
					RACING
				);
		} else if((state==RESULTS_BITMAP)){
			needsHudRedraw=true;}
    }

    void respawnCar(int v){
		// Returns at once while the car's respawned flag is set. This method only ever sets that
		// flag.
		if(cars[v].respawned)
			return;
		// The car returns to the centre of the last waypoint it reached. Adding the length first
		// keeps the index positive when progress is 0.
		segIndex=(progress[v]-1+waypoints.length)%waypoints.length;
		cars[v].worldX=(waypoints[segIndex][0]+waypoints[segIndex][2]/
		2)<<13;cars[v].worldY=(waypoints[segIndex][1]+waypoints[segIndex][3
		]/2)<<13;
		segIndex=(progress[v]%waypoints.length);
		long minDist = 0 ;
    		long dist = 1 ;

		int w = 0;
		int w2 = 0;
		// nearest checkpoint to the respawn position
		for(int r = 0 ; (r < checkpoints.length) && (dist != 0); r++){
    		    dist = Math.abs(checkpoints[r][0] - (cars[v].worldX>>13)) + Math.abs(checkpoints[r][1] - (cars[v].worldY>>13));
    		    if((minDist == 0) || (dist < minDist)){
    			minDist = dist;
    			w = r;
    		    }
		}
		// The car faces the checkpoint after the nearest one, wrapping past the end of the list.
		w++;
    		w2 = w%checkpoints.length;
		cars[v].heading=cars[v].angleTo(checkpoints[w2][0]<<13,
		    checkpoints[w2][1]<<13)<<10;
    		// 24576 is 3<<13, a shift of 3 tiles to the right when the target waypoint is index 5.
    		if(segIndex==5)
			cars[v].worldX+=24576;
		cars[v].velocityX=0;
		cars[v].velocityY=0;
		// Resetting lastLapTime restarts both stuck timers for this car.
		lastLapTime[v]=raceTime;
		cars[v].spawnTime=raceTime;
		cars[v].offRoad=false;
		cars[v].respawned=true;
		if(v==3){
		    playerReset=false;
		    playerBehind=false;
		}
	    }

	public final void commandAction( Command command , Displayable d1){
      	// Soft commands reuse keyPressed: pause, select, change and No send -102, which is FIRE,
      	// and cancel and Yes send -101.
      	if(command==pauseCommand || command==selectCommand || command==changeCommand){
		    keyPressed(-102);}else if(command==cancelCommand)
			keyPressed(-101);				
		else if(command==yesCommand)
			keyPressed(-101);
		else if(command==noCommand)
			keyPressed(-102);	
	}

	/**
	 * From RACING, this pauses the music, saves the state and opens the pause menu. From PAUSE, it
	 * restores the saved state and the pause command.
	 */
	void goBack(){
		if(state!=PAUSE){
	    	if(state==RACING){
			RacerMain.app.pauseMusic();
			prevState=state;
			setState(
				PAUSE
			);
	    	}
	    	needsHudRedraw=true;
		}else{
	    	if(prevState==RACING)
				RacerMain.app.resumeMusic();
			removeCommand(selectCommand);
			addCommand(pauseCommand);
			// Returns straight to the saved state without setState, so only the pause command
			// comes back. prevState is set only when pausing from RACING.
			state=prevState;
	    }
   }

    public void addCommand(Command command){
		// Ignores null, so callers can pass a command unconditionally.
		if(command==null){return;}super.addCommand(command);
    }
	public void removeCommand(Command command){
		super.removeCommand(command);
		// Every command removal also clears both pending texts.
		pendingMessage = pendingHint = null;
    }
	public final void setState(int v){
		// All six commands are removed first, so each state ends up with only the commands its
		// case adds.
		removeCommand(selectCommand);
  		removeCommand(cancelCommand);
		removeCommand(pauseCommand);
 		removeCommand(yesCommand);
 		removeCommand(noCommand);
		removeCommand(changeCommand);
	    System.gc();
	    switch(v){
		    case RACING:
		    	addCommand(pauseCommand);
				RacerMain.app.playSound(1);
		    	// The countdown lights are drawn only in drawScene's INTRO branch, so their image
		    	// is dropped once racing starts.
		    	lightsImage=null;
		    break;
	    case FINISHED:
				if(placing[3]==1)
					GameMenu.unlocked[GameMenu.selectedTrack]=true;
		    removeCommand(pauseCommand);
	    	// Restarts the checkpoint index so the post-finish auto-steering begins at checkpoint
	    	// 0.
	    	checkIndex[3]=0;
			RacerMain.app.stopAll();
	    	RacerMain.app.playSound(2);
		    break;
	    case UNLOCK_BITMAP:
			RacerMain.pendingScreen=-1;
			RacerMain.restartFlag=false;
			releaseResources();
			GameMenu.canSkip=true;
			RacerMain.app.playCue(2);
			break;
	    case RESULTS_BITMAP:
	    	updateRecords();
		GameMenu.saveSettings();
			// Clearing running ends the run loop, so no more updates run. releaseResources has the
			// same effect for UNLOCK_BITMAP and BACK_TO_MENU.
			running=false;
			bannerImage=null;
			RacerMain.pendingScreen = -1;
			// This case sets the state and repaints itself, because running is now false and the
			// shared tail below would not repaint.
			state=v;
			repaint();
        break;
		    case EXIT:
			RacerMain.quitGame();
			break;
		    case PAUSE:
				menuIndex=0;
				addCommand(selectCommand);
				repaint();
		    break;
			case ABOUT_SCREEN:
				menuIndex=0;
				addCommand(cancelCommand);
			break;
		    case VERSION_HELP_SCREEN:
				menuIndex=0;
				addCommand(cancelCommand);
			break;
			case QUIT_CONFIRM:
				addCommand(noCommand);
			addCommand(yesCommand);
			break;
		    case EXIT_CONFIRM:
				addCommand(noCommand);
			addCommand(yesCommand);
			break;
	   case OPTIONS:
				addCommand(cancelCommand);
			addCommand(changeCommand);
				GameMenu.optionFocus = 0;
		       break;
		    case BACK_TO_MENU:
	    	releaseResources();
			RacerMain.app.stopAll();
		RacerMain.app.playCue(1);
			break;
		    default:
			break;
	}
	// Shared tail for every case: the new state takes effect, and a repaint follows only while the
	// loop is running.
	state=v;
  	if(running)
  		repaint();
}
	void releaseResources(){
		// Clearing running ends the run loop before the track data and images are dropped.
		running=false;
		Backdrop.background=null;
		spriteSheet=null;
		lightsImage=null;
		carImage=null;
		bannerImage=null;
		medalImage=null;
		mapImage=null;
		waypoints=null;
		checkpoints=null;
		System.gc();
   }
	/**
	 * Inserts totalLapTime into the selected track's best-time row, which is kept in ascending
	 * order, and drops the last entry. The descending scan leaves insertAt at the first entry
	 * slower than the new time. For [50,60,70] and 55, insertAt is 1 and the row becomes
	 * [50,55,60].
	 */
	void updateRecords(){
		int insertAt=-1;
	  	for(int i=((GameMenu.bestTimes[0].length - 1  ));i>= 0  ;i--){
			if(totalLapTime<GameMenu.bestTimes[GameMenu.selectedTrack][i])
		    	insertAt=i;
		}
		if(insertAt==-1)
	    return;
			long currentTime=totalLapTime;
	  	for(int i=insertAt;i<(GameMenu.bestTimes[0].length);i++){
	   		long tmpTime=GameMenu.bestTimes[GameMenu.selectedTrack][i];
	    	GameMenu.bestTimes[GameMenu.selectedTrack][i]=currentTime;
	    	currentTime=tmpTime;
	  	}
    }
	public final static void drawSprite(Graphics g,int x,int y,int anchor,byte spriteId){
		int width=0;
	   	int height=0;
	   	int imgX=0;
		int imgY=0;
		Image image=null;
		// Each id selects a source image and a rectangle in it. An unknown id leaves the image
		// null and the size at zero.
		switch(spriteId){
		    case 1:
				height=8;
				width=5;
				imgY=30;
				imgX=5;
				image=GameMenu.arrowImage;
				break;
			    case 2:
					height=8;
					width=5;
					imgY=30;
					imgX=0;
					image=GameMenu.arrowImage;
						    break;
			    case 3:
					height=15;
					width=19;
					imgY=0;
					imgX=0;
					image=GameMenu.arrowImage;
							 break;
			    case 4:
					height=15;
					width=19;
					imgY=15;
					imgX=0;
					image=GameMenu.arrowImage;
							    break;
			    case 5:
					height=14;
					width=39;
					imgY=0;
					imgX=0;
					image=spriteSheet;
							    break;
			    case 6:
					height=9;
					width=39;
					imgY=36;
					imgX=0;
					image=spriteSheet;
							    break;
			    case 7:
					height=9;
					width=16;
					imgY=45;
					imgX=0;
					image=spriteSheet;
							    break;
			    case 8:
					height=9;
					width=21;
					imgY=45;
					imgX=18;
					image=spriteSheet;
							    break;
			    case 9:
					width=15;
					height=38;
					imgY=0;
					imgX=0;
					image=lightsImage;
							    break;
			    case 10:
					width=8;
					height=8;
					imgY=0;
					imgX=15;
					image=lightsImage;
					y+=3;
	    			x+=4;
					break;
			    case 11:
					width=8;
					height=8;
					imgY=8;
					imgX=15;
					image=lightsImage;
					y+=14;
	    			x+=4;
					break;
			    case 12:
					width=8;
					height=8;
					imgY=16;
					imgX=15;
					image=lightsImage;
					y+=25;
	    			x+=4;
					break;
			    case 13:
					width=40;
					height=40;
					imgY=0;
					imgX=40*GameMenu.selectedTrack;
					image=mapImage;
							    break;
			    case 14:
					width=32;
					height=32;
					imgY=0;
					imgX=32*GameMenu.selectedTrack;
					image=GameMenu.iconImage;
							    break;
			    case 15:
					height=10;
					// The speed bar's width is the current speed, capped at 35 pixels.
					width=(int)speed;
					if(width>35)
				    	width=35;
					imgY=26;
					imgX=2;
					y+=2;
	    			x+=2;
					image=spriteSheet;   
	    			    break;
			    case 16:
					width=51;
					height=51;
				    // The medal row follows the player's placing. Fourth place shows only a
				    // 20-pixel-high strip, raised by 12 pixels.
				    if(placing[3]==4){
				    	height=20;
				    	y-=15-3;
				    }

					imgY=(placing[3]-1)*51;
					imgX=0;
					image=medalImage;
					break;
			    case 17:
					height=7;
					width=11;
					imgY=14;
					imgX=27;
					image=spriteSheet;
					break;
					
				case 18:
			    	height=5;
			    	width=10;
			    	imgY=21;
	        		imgX=28;
	        		image=spriteSheet;
	        		break;
	        		
				case 19:
			    	width=108;
			    	height=34;
			    	imgY=156-56;
			    	imgX=0;
			    	image=GameMenu.overlayImage;
			    	break;
			    	
				case 20:
			    	width=38;
			    	height=56;
			    	imgY=100-56;
			    	imgX=0;
			    	image=GameMenu.overlayImage;
			    break;
			    
				case 21:
			    	width=29;
			    	height=79;
			    	imgY=21;
			    	imgX=79;
			    	image=GameMenu.overlayImage;
			    	break;
			    	
				case 22:
			    	width=36;
			    	height=61;
			    	imgY=100-61;
			    	imgX=44;
			    	image=GameMenu.overlayImage;
			    	break;
			    	
				case 23:
			   		width=44;
			    		height=44;
			    		imgY=0;
			    		imgX=0;
			    		image=GameMenu.overlayImage;
			    		break;
			    		
				case 24:
			    		width=12;
			    		height=9;
			    		imgY=0;
			    		imgX=36;
			                image=GameMenu.flagImage;	
			    		break;
			    		
				case 25:
			    		width=12;
			    		height=9;
			    		imgY=0;
			    		imgX=12;
			                image=GameMenu.flagImage;
			    		break;

				case 26:
			    		width=12;
			    		height=9;
			    		imgY=0;
			    		imgX=24;
			                image=GameMenu.flagImage;
			    		break;
		}
		// The anchor bits BOTTOM, VCENTER, HCENTER and RIGHT are converted to a top-left point for
		// drawRegion.
		if((anchor&Graphics.BOTTOM)!=0)
		    y-=height;
		else if((anchor&Graphics.VCENTER)!=0)
		    y-=height/2;
				if((anchor&Graphics.HCENTER)!=0)
			x-=width/2;
				else if((anchor&Graphics.RIGHT)!=0)
			x-=width;
		// The source region is drawn untransformed at the top-left point computed above.
		g.drawRegion(image,imgX,imgY,width,height,0,x,y,Graphics.TOP|Graphics.LEFT);
	}
	/**
	 * Formats milliseconds as minutes'seconds"hundredths, with minutes unbounded. For 83456, that
	 * is 1'23"45: 83456/10000 is 8, and 8%6 gives the tens digit 2.
	 */
	static String formatTime(long time){
		textBuffer.delete(0,textBuffer.length());
		textBuffer.append(time/60000);
		textBuffer.append('\'');
		textBuffer.append((time/10000)%6);
		textBuffer.append((time/1000)%10);
		textBuffer.append('\"');
		textBuffer.append((time/100)%10);
		textBuffer.append((time/10)%10);
		return textBuffer.toString();
	}
	void drawHud(Graphics g){
		// Shows the total of completed laps by default. In a race, it shows the running raceTime
		// before the second crossing, and once the current lap, which is raceTime minus that
		// total, passes 2.5 seconds.
		displayTime=totalLapTime;
		if(((lapsDone[3]<=1)||((raceTime-displayTime)>2500))&&state==RACING){
				displayTime=raceTime;
		}
	    // A full HUD redraw happens when it is flagged or outside RACING. The code below then
	    // updates only the number cells that changed.
	    if(needsHudRedraw || state!=RACING){
			g.setColor(0x50C0F0);
		g.fillRect(0,0,boardWidth,hudHeight);
			g.setColor(0x276077);
		if(hudY<boardY)
		    g.drawLine(0,hudHeight-1,boardWidth,hudHeight-1);
		else
		    g.drawLine(0,0,boardWidth,0);
		drawSprite(g,3,1,Graphics.TOP|Graphics.LEFT,(byte)7);
		textBuffer.delete(0,textBuffer.length());
		if(lapsDone[3]<=lapsToWin)
		    textBuffer.append(lapsDone[3]);
		else
		    textBuffer.append(lapsToWin);
		textBuffer.append('/');
		textBuffer.append(lapsToWin);
		RacerMain.drawText(g,textBuffer.toString(),3,14,Graphics.TOP|Graphics.LEFT,0);
			drawSprite(g,boardWidth/2-36-3,1,Graphics.TOP|Graphics.LEFT,(byte)8);
		RacerMain.drawText(g,formatTime(displayTime),boardWidth/2-36-3,14,Graphics.TOP|Graphics.LEFT,2);
		   	drawSprite(g,boardWidth-60,1,Graphics.TOP|Graphics.LEFT,(byte)6);
		   	textBuffer.delete(0,textBuffer.length());
			textBuffer.append(placing[3]);
			textBuffer.append('/');
			textBuffer.append(4);
		RacerMain.drawText(g,textBuffer.toString(),boardWidth-60,14,Graphics.TOP|Graphics.LEFT,0);
		needsHudRedraw=false;
	    }
	    g.setColor(0x50C0F0);
	    if(cachedLaps!=lapsDone[3]){
			// Each changed cell is cleared with the HUD colour over a 12x18 box before the new
			// digit is drawn.
			cachedLaps=lapsDone[3];g.fillRect(3,14,12,18);
				if(lapsDone[3]<=lapsToWin)
			RacerMain.drawNumber(g,lapsDone[3],3,14,Graphics.TOP|Graphics.LEFT);
		else
		    RacerMain.drawNumber(g,lapsToWin,3,14,Graphics.TOP|Graphics.LEFT);
	    }
	    if(cachedPlace!=placing[3]){
			cachedPlace=placing[3];
		    g.fillRect(boardWidth-60,14,12,18);
		    RacerMain.drawNumber(g,placing[3],boardWidth-60,14,Graphics.TOP|Graphics.LEFT);
	    }
	    // This cell keeps only the minutes' last digit, unlike formatTime.
	    if(minuteDigit!=(displayTime/60000)%10){
			minuteDigit=(int)(displayTime/60000)%10;
			g.fillRect(boardWidth/2-36-3,14,12,18);
			RacerMain.drawNumber(g,minuteDigit,boardWidth/2-36-3,14,Graphics.TOP|Graphics.LEFT);
	    }
	    if(tensSecondDigit!=(displayTime/10000)%6){
			tensSecondDigit=(int)(displayTime/10000)%6;
			g.fillRect(boardWidth/2-12-3,14,12,18);
			RacerMain.drawNumber(g,tensSecondDigit,boardWidth/2-12-3,14,Graphics.TOP|Graphics.LEFT);
	    }
	    if(secondDigit!=(displayTime/1000)%10){
			secondDigit=(int)(displayTime/1000)%10;
			g.fillRect(boardWidth/2-3,14,12,18);
			RacerMain.drawNumber(g,secondDigit,boardWidth/2-3,14,Graphics.TOP|Graphics.LEFT);
	    }
	    if(tenthDigit!=(displayTime/100)%10){
			tenthDigit=(int)(displayTime/100)%10;
			g.fillRect(boardWidth/2+24-3,14,12,18);
			RacerMain.drawNumber(g,tenthDigit,boardWidth/2+24-3,14,Graphics.TOP|Graphics.LEFT);
	    }
	    if(hundredthDigit!=(displayTime/10)%10){
			hundredthDigit=(int)(displayTime/10)%10;
			g.fillRect(boardWidth/2+36-3,14,12,18);
			RacerMain.drawNumber(g,hundredthDigit,boardWidth/2+36-3,14,Graphics.TOP|Graphics.LEFT);
				     }
		   }
	void drawScene(Graphics g){
	    	drawWorld(g);
		    if(state==RACING){
				// The minimap is bottom-anchored 2 pixels above the board edge, so its top is at
				// boardHeight-42. The dots below sit 1 pixel inside it.
				drawSprite(g,2,boardHeight-2,Graphics.BOTTOM|Graphics.LEFT,(byte)13);
		g.setColor(0xA510FF);
		// Pixels are tiles*8, so pixel*mapScale>>10 equals tile*mapScale>>7, which is the same
		// scale the map was fitted with.
		g.fillRect(mapOffset+1+((cars[0].screenX*mapScale)>>10),boardHeight-41+((cars[0].screenY*mapScale)>>10),3,3);
		g.setColor(0xFFAD10);
			    g.fillRect(mapOffset+1+((cars[1].screenX*mapScale)>>10),boardHeight-41+((cars[1].screenY*mapScale)>>10),3,3);
			g.setColor(0x63FF10);
			    g.fillRect(mapOffset+1+((cars[2].screenX*mapScale)>>10),boardHeight-41+((cars[2].screenY*mapScale)>>10),3,3);
				g.setColor(0xFF0000);
			    g.fillRect(mapOffset+1+((cars[3].screenX*mapScale)>>10),boardHeight-41+((cars[3].screenY*mapScale)>>10),3,3);
			speed=CarSprite.sqrt((cars[3].velocityX*cars[3].velocityX)+(cars[3].velocityY*
		    	    cars[3].velocityY))/3800;
				drawSprite(g,boardWidth-41,boardHeight-26,Graphics.TOP|Graphics.LEFT,(byte)5);
			drawSprite(g,boardWidth-41,boardHeight-26,Graphics.TOP|Graphics.LEFT,(byte)15);
				// The reset or wrong-way message lasts 3 seconds from lastLapMark. Otherwise a
				// two-line warning appears after 10 seconds without a waypoint.
				if(playerReset&&(lapTime-lastLapMark<3000))
			RacerMain.drawText(g,GameMenu.texts[42],boardWidth/2,boardHeight/2-20,Graphics.VCENTER|Graphics.HCENTER,0);
				else if(playerBehind&&(lapTime-lastLapMark<3000))
			RacerMain.drawText(g,GameMenu.texts[43],boardWidth/2,boardHeight/2-20,Graphics.VCENTER|Graphics.HCENTER,0);
			else
			{
				if(raceTime-lastLapTime[3]>10000)
				{
			RacerMain.drawText(g,GameMenu.texts[49],boardWidth/2,boardHeight/2-20,Graphics.VCENTER|Graphics.HCENTER,0);
			RacerMain.drawText(g,GameMenu.texts[50],boardWidth/2,boardHeight/2-30,Graphics.VCENTER|Graphics.HCENTER,0);
				}
			}
			}else if(state==INTRO){
			g.setColor(0xFFFFFF);
			// The lights slide down for 2 seconds. At 2000 ms, elapsed*boardHeight/4000 reaches
			// boardHeight/2, where they then stay, and the lit lamp changes at 3, 4 and 5 seconds.
			if(elapsedTime<2000)
			    {drawSprite(g,5,(int)(elapsedTime*boardHeight/4000)-14,Graphics.TOP|Graphics.LEFT,(byte)9);drawSprite(g,boardWidth-20,(int)(elapsedTime*boardHeight/4000)-14,Graphics.TOP|Graphics.LEFT,(byte)9);}
			else if(elapsedTime<5000)
			    {drawSprite(g,5,(boardHeight/2)-14,Graphics.TOP|Graphics.LEFT,(byte)9);drawSprite(g,boardWidth-20,(boardHeight/2)-14,Graphics.TOP|Graphics.LEFT,(byte)9);
			if(elapsedTime<3000)
			    	{drawSprite(g,5,(boardHeight/2)-14,Graphics.TOP|Graphics.LEFT,(byte)10);drawSprite(g,boardWidth-20,(boardHeight/2)-14,Graphics.TOP|Graphics.LEFT,(byte)10);}
			else if(elapsedTime<4000)
			    	{drawSprite(g,5,(boardHeight/2)-14,Graphics.TOP|Graphics.LEFT,(byte)11);drawSprite(g,boardWidth-20,(boardHeight/2)-14,Graphics.TOP|Graphics.LEFT,(byte)11);}
			else if(elapsedTime<5000)
			    	{drawSprite(g,5,(boardHeight/2)-14,Graphics.TOP|Graphics.LEFT,(byte)12);drawSprite(g,boardWidth-20,(boardHeight/2)-14,Graphics.TOP|Graphics.LEFT,(byte)12);}
			}
			// The marker over the player bobs through 5 one-pixel steps every 500 ms.
			drawSprite(g,((int)(cars[3].worldX>>10))-cameraX,((int)(cars[3].worldY>>10))-cameraY-15+((int)(elapsedTime/
			100)%5),Graphics.HCENTER|Graphics.VCENTER,(byte)17);
		    }else if(state==FINISHED){
			// The banner crosses the board in the 5 seconds before the results, and its height
			// follows the cosine table indexed by lapTime/20 modulo 64.
			g.drawImage(bannerImage,(int)(lapTime*(boardWidth+bannerImage.getWidth()+5)/5000),(boardHeight/2)+CarSprite.cosTable[(int)(lapTime/20)%64]/40,Graphics.VCENTER|Graphics.LEFT);
				}
		    }
}

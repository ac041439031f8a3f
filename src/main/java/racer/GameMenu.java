/*
 * Runs the game's front end on one Canvas: a startup sequence (language choice, music prompt,
 * fade-in splash, sliding title) and then the main menu with its sub-screens for track choice,
 * best times, options, language, text pages, level images and quitting. Key presses and soft
 * commands both end in keyPressed, which moves the cursor or calls changeMode. changeMode removes
 * the current commands and runs run() on a worker thread; run() either steps the startup animation
 * (mode 1) or builds the next screen's items and commands and then sets mode. paint draws whatever
 * mode and state say, reading static fields such as scrollPos, selection and menuItems that every
 * screen reuses. Settings, best times and unlock flags are kept in one record-store record through
 * loadSettings and saveSettings.
 */
package racer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameMenu extends Canvas implements Runnable, CommandListener {
	static String texts[];
	Thread thread;
	static boolean running;
	final int slotThree = 3;
	final int slotFour = 4;
	final int slotFive = 5;
	final int slotSix = 6;
	final int slotEight = 8;
	final int slotNine = 9;
	final int slotTen = 10;
	final int slotEleven = 11;
	final int slotTwelve = 12;
	static int mode = 0;

	/**
	 * Lays out the shared RacerCanvas geometry from the canvas size before any screen is drawn: a
	 * HUD strip at the top and a board filling the rest.
	 */
	public GameMenu() {
	switching =false;

	backgroundDirty = true;
		titleText = null;
		subtitleText = null;
	textMode =0;
	pressTime = 0L;
	highlightColor = 0xffff00;
	
	
		RacerCanvas.canvasWidth = getWidth();
		RacerCanvas.canvasHeight = getHeight();
		RacerCanvas.hudX = 0;
		RacerCanvas.hudY = 0;
		RacerCanvas.hudHeight = 20;
		// The HUD ends 33 pixels tall, so on a 320-pixel-high canvas the board starts at y 33 and
		// is 287 pixels high.
		RacerCanvas.hudHeight += 10+3;
		RacerCanvas.boardX = 0;
		RacerCanvas.boardY = RacerCanvas.hudHeight;
		RacerCanvas.boardWidth = RacerCanvas.canvasWidth;
		RacerCanvas.boardHeight = RacerCanvas.canvasHeight - RacerCanvas.hudHeight;
		setCommandListener(this);
	}


	/**
	 * Bottom margin left free under text lists, the centred menu and the scroll bar.
	 */
	static int footerHeight = 14;
	/**
	 * Paints the menu background into Backdrop.trackImage, which also serves as backBuffer, and only
	 * when backgroundDirty is set. The tile image is loaded for the paint and released afterwards,
	 * so a later repaint loads it again.
	 */
	public final void prepareBackground() {
		
		if(RacerMain.fontImage==null)
			RacerMain.fontImage = RacerMain.app.loadImage(6);
		if(titleImage==null)
			titleImage = RacerMain.app.loadImage(10);
		if(arrowImage==null)
			arrowImage = RacerMain.app.loadImage(1);
		if(backgroundDirty) {
		if(tileImage==null)
			tileImage = RacerMain.app.loadImage(2);
		// The Graphics is fetched again only when the target image changes, so repeated calls
		// reuse the static g.
		if(backBuffer!=Backdrop.trackImage) {
				backBuffer = Backdrop.trackImage;
				g = backBuffer.getGraphics();
		}
		// The whole buffer is cleared to black first because it may be larger than the canvas;
		// only the canvas area gets the sky colour.
		g.setColor(0);
		g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		g.setColor(0x50C0F0);
		g.fillRect(0, 0, RacerCanvas.canvasWidth, RacerCanvas.canvasHeight);
				// Runs canvasHeight / tileHeight + 1 times so a partial last row is covered; with
				// a 320-pixel canvas and 64-pixel tiles that is 6 rows reaching y 384, each drawn
				// against both the left and right edges.
				for(int i=0; i<=RacerCanvas.canvasHeight / tileImage.getHeight(); ++i) {
			g.drawImage(tileImage, 0, i* tileImage.getHeight(), Graphics.LEFT|Graphics.TOP);
			g.drawImage(tileImage, RacerCanvas.canvasWidth, i* tileImage.getHeight(), Graphics.RIGHT|Graphics.TOP);
		}

		// With the flag cleared, later calls skip the repaint until mode 8 sets it again before a
		// race.
		backgroundDirty = false;
		tileImage = null;
	}
	}
	/**
	 * Shared by many screens: fill colour during the fades, slide offset in intro states 3 to 6
	 * and 8, blink counter in state 7, list x position in modes 2 and 6, and the visible line
	 * count that paintList stores for modes 4 and 9.
	 */
	static int scrollPos = 0;
	static int listTop;
	/**
	 * Step of the mode-1 startup sequence; -3 loads settings, -2 shows the language menu, -1 loads
	 * texts, 0 waits for the music prompt and 1 to 8 animate.
	 */
	static int state = -3;
	static long frameStart;
	/**
	 * Milliseconds gathered since the last animation step; each step resets it, so a step moves by
	 * the time that really passed.
	 */
	static long elapsed;
	static String menuItems[];
	/**
	 * Set by changeMode when leaving a non-zero mode; while it is set, paint shows only the
	 * loading text and keyPressed ignores keys.
	 */
	boolean switching;
	static int selection;
	// The track chosen on the track screen (mode 3), which the race loads.
	static int selectedTrack;
	/**
	 * Cursor positions of the main menu and the slot list, saved by changeMode on leaving and
	 * restored by run on return.
	 */
	static int mainSelection;
	static int slotSelection;
	/**
	 * Controls what a key does on the mode 7 image screen; the main menu clears it before opening
	 * the slot list.
	 */
	static boolean canSkip = false;
	/**
	 * Holds the intro frame in states 6 to 8 and, in mode 7, the full-screen image of the chosen
	 * slot.
	 */
	static Image frameImage;
	static Image overlayImage;
	Command leftCommand;
	Command backCommand;
	Command yesCommand;
	Command noCommand;
	/**
	 * Two jobs on the worker thread: in mode 1 it loops through the startup states until running
	 * is cleared, and whenever switching is set it prepares nextState, sets mode and returns.
	 */
	public final void run() {
		if(mode==1) {
			running = true;
			repaint();
			while(running) {
				frameStart = System.currentTimeMillis();
				switch(state) {
				// A saved language (index 0 or more) skips the language menu; otherwise language 0
				// is preselected and an OK command labelled in that language is added.
				case -3:
					loadSettings();
					RacerMain.fontImage = RacerMain.app.loadImage(6);
					flagImage = RacerMain.app.loadImage(24);
					if(languageIndex >= 0)
						state = -1;
					else {
						languageIndex = 0;
						pendingLanguage = 0;
						leftCommand = new Command(chooseLabels[0], Command.OK, 1);
						addCommand(leftCommand);
						state = -2;
					}
					break;
				// Only repaints while the language menu is up; keyPressed moves the state on.
				case -2:
					repaint();
					try { Thread.sleep(30);  } catch(InterruptedException e)  { e.printStackTrace(); }
					break;
				// The music question appears only when the loaded settings have music on;
				// otherwise the fade starts at once. If loading the texts throws, state stays -1
				// and the next pass tries again.
				case -1:
					try {
						loadLanguage();
						splashImage = RacerMain.app.loadImage(4);
						if(RacerCanvas.musicOn) {
							yesCommand = new Command(texts[1], Command.OK, 1);
							noCommand = new Command(texts[2], Command.CANCEL, 1);
							addCommand(yesCommand);
							addCommand(noCommand);
							state++;
						} else
							state = 1;
						repaint();
					} catch(IOException e) {}
					break;
				// Waits for keyPressed to handle the music prompt; elapsed stays 0 so the fade
				// starts fresh.
				case 0:
					elapsed = 0;
					Thread.yield();
					break;

				// Every step adds 7 to each colour channel of scrollPos, which paint uses as the
				// fill colour, fading black to white; 36 steps reach 0xFCFCFC and the 37th passes
				// 0xFFFFFF and is clamped.
				case 1:
					if(elapsed > 10) {

					scrollPos += 0x070707;
					if(scrollPos > 0xFFFFFF)
					{
						scrollPos = 0xFFFFFF;
						repaint();
						bottomImage = RacerMain.app.loadImage(14);

						frameImage = RacerMain.app.loadImage(8);
						RacerCanvas.track = new Backdrop();
						RacerCanvas.track.setSize(RacerCanvas.canvasWidth, RacerCanvas.canvasHeight);
						// Doubles the HUD height set in the constructor, from 33 to 66.
						RacerCanvas.hudHeight *= 2;
						prepareBackground();
						// elapsed was reset at the previous step, so this holds the white screen
						// for nearly 1.5 seconds while music starts.
						if(elapsed < 1500) {
							try { 
								
								Thread.sleep(1500-elapsed);
							} catch(InterruptedException e) {}
						}
						RacerMain.app.stopSound();
						RacerMain.app.playSound(0);
						long loadStart = System.currentTimeMillis();
						// wait up to 6 seconds for the music player to start
						while(RacerCanvas.musicOn&&(RacerMain.players[0]==null || RacerMain.players[0].getState()!=Player.STARTED) && System.currentTimeMillis()-loadStart < 6000) Thread.yield();
						state++;
					}
					repaint();
					Thread.yield();
					elapsed = 0;
					}
					break;
				// Fades back from white to black by the same step and drops the splash image once
				// black is reached.
				case 2:
					if(elapsed > 10) {
					scrollPos -= 0x070707;
					if(scrollPos < 0) {
						scrollPos = 0;
						splashImage=null;
						state++;
					}
					repaint();
					Thread.yield();
					elapsed = 0;
					}
					break;
				// Steps about 30 times a second, sliding the backdrop in from the left until it
				// has moved a full canvas width.
				case 3:
					if(elapsed > (1000/30)) {
					// Moves 300 pixels per second of elapsed time, for example 40 ms gives 12
					// pixels; the compound assignment narrows the long result back to int.
					scrollPos += 300L * elapsed / 1000L;
					if(scrollPos > RacerCanvas.canvasWidth) {
						state++;
						scrollPos = 0;
					}

						repaint();
					Thread.yield();
					elapsed = 0;
					}
					break;
				// The title enters from the right edge; on a 240-wide canvas with a 160-wide title
				// it stops once scrollPos passes 200, leaving its left edge at 40, centred.
				case 4:
					if(elapsed > (1000/30)) {
					scrollPos += 300L * elapsed / 1000L;
					if(scrollPos >RacerCanvas.canvasWidth/2 + titleImage.getWidth()/2) {
						state++;
						scrollPos = 0;
					}
						repaint();
					Thread.yield();
					elapsed = 0;
					}
					break;
				// The bottom image, anchored by its right edge at scrollPos, slides in from the
				// left until it is centred.
				case 5:
					if(elapsed > (1000/30)) {
					scrollPos += 300L * elapsed / 1000L;
					if(scrollPos >RacerCanvas.canvasWidth/2 + bottomImage.getWidth()/2) {
						state++;
						scrollPos = 0;
					}
						repaint();
					Thread.yield();
					elapsed = 0;
					}
					break;
				// The frame slides in from the right until its left edge would be left of
				// canvasWidth/2-112, where state 7 draws it; serviceRepaints flushes that paint
				// before moving on.
				case 6:
					if(elapsed > (1000/30) ) {
					scrollPos += 300L * elapsed / 1000L;
					if(scrollPos >RacerCanvas.canvasWidth/2 + 112) {
						state++;
						scrollPos = 0;
						repaint();
						serviceRepaints();
					}

					repaint();
					Thread.yield();
					elapsed = 0;
					}
					break;
				

				// Adds one every 750 ms; paint blinks the prompt by its parity. Any key moves on
				// to state 8.
				case 7:
					if(elapsed > 750 ) {
					scrollPos++;
					repaint();
					elapsed = 0;								
					}
					break;
				// Bottom image and frame slide apart and off screen; then changeMode(2) is called
				// from this thread, so no new thread starts, the loop ends and the switching block
				// below builds the main menu here.
				case 8:
					if(elapsed > (1000/30) ) {
					scrollPos =(int) (scrollPos + 300L * elapsed / 1000L);
					repaint();
					if(scrollPos > RacerCanvas.canvasWidth / 2 +bottomImage.getWidth()/2) {
						running=false;
						bottomImage = null;
						changeMode(2);
					}
					Thread.yield();
					elapsed = 0;
					}
					break;
				}
				// Time of this pass, including any sleep inside it, is added after the switch so
				// the next pass sees it.
				elapsed += System.currentTimeMillis() - frameStart;
			}
		}
		// Repaints and waits so the loading text is on screen before the slower setup below.
		if(switching) {
			repaint();
			serviceRepaints();
			// mode still holds the screen being left; leaving the mode 7 image frees it and
			// rebuilds the menu background.
			if(mode==7) {
				frameImage=null;
				System.gc();
				prepareBackground();
			}
			
				switch(nextState) {
				// Seven entries whose order keyPressed maps to the sub-screens; scrollPos 0 makes
				// paint recompute the list x.
				case 2:
					menuItems = new String[] { texts[4], texts[7], texts[6], texts[8], texts[5], texts[14], texts[9] };
					scrollPos = 0;
					leftCommand = new Command(texts[15], Command.OK, 1);
					addCommand(leftCommand);
					selection = mainSelection;
					slotSelection = 0;
					prepareBackground();
					break;
				// Track choice starts on track 0 and loads the icon and map images if they are
				// missing.
				case 3:
					menuItems = new String[] { texts[20], texts[21], texts[22], texts[23], texts[24] };
					if(iconImage == null) {
						iconImage = RacerMain.app.loadImage(7);
					}
					if(RacerCanvas.mapImage==null)
						RacerCanvas.mapImage = RacerMain.app.loadImage(15);
					selectedTrack = selection = 0;
					leftCommand = new Command(texts[52], Command.OK, 1);
					addCommand(leftCommand);
					backCommand = new Command(texts[16], Command.CANCEL, 1);
					addCommand(backCommand);
					break;
				// For the text pages (modes 4 and 9) selection is the index of the top visible
				// line.
				case 4:
					selection = 0;
					backCommand = new Command(texts[16], Command.CANCEL, 1);
					addCommand(backCommand);
					break;
				case 5:
					menuItems = new String[] { texts[20], texts[21], texts[22], texts[23], texts[24] };
					selection = 0;
					backCommand = new Command(texts[16], Command.CANCEL, 1);
					addCommand(backCommand);
					break;
				// Frees the intro frame and restores the slot cursor; scrollPos 0 makes paint
				// recompute the list x.
				case 6:
					frameImage=null;scrollPos=0;
					menuItems = new String[] { texts[25], texts[26], texts[27], texts[28], texts[29] };
					leftCommand = new Command(texts[15], Command.OK, 1);
					addCommand(leftCommand);
					backCommand = new Command(texts[16], Command.CANCEL, 1);
					addCommand(backCommand);
					repaint();
					prepareBackground();
					selection = slotSelection;
					break;
				// Slot i shows image 16 + i; pressTime marks the start of the 1.5 second guard
				// used when canSkip is set.
				case 7: {
					frameImage = RacerMain.app.loadImage(16 + selection);backCommand = new Command(texts[16], Command.CANCEL, 1);
					addCommand(backCommand);
					pressTime = System.currentTimeMillis();
					break;
				}
				// Frees menu images and commands, gives the backdrop a background if it has none,
				// marks the menu background for a rebuild and hands over to the race.
				case 8:
					RacerMain.app.stopSound();
					tileImage = null;frameImage=null;iconImage=null;arrowImage=null;titleImage=null;
					backCommand=null;leftCommand=null;thread=null;overlayImage=null;
					if(Backdrop.background==null)
						RacerCanvas.track.setBackground(RacerMain.app.loadImage(13));
					backgroundDirty = true;
					RacerMain.app.setSoundMode(3);					
					RacerMain.app.startRace();
					break;

				case 9: selection =0; backCommand = new Command(texts[16], Command.CANCEL, 1); addCommand(backCommand); break;
				case 10: yesCommand = new Command(texts[1], Command.OK, 1); noCommand = new Command(texts[2], Command.CANCEL, 1); addCommand(yesCommand); addCommand(noCommand); break;

				case 11: leftCommand = new Command(chooseLabels[languageIndex], Command.OK, 1); addCommand(leftCommand); backCommand = new Command(texts[16], Command.CANCEL, 1); addCommand(backCommand); optionFocus = 0; break;
				case 12: pendingLanguage = languageIndex; leftCommand = new Command(chooseLabels[languageIndex], Command.OK, 1); addCommand(leftCommand); backCommand = new Command(texts[16], Command.CANCEL, 1); addCommand(backCommand); break;
			}
				// mode changes only after the new screen's data exists, so paint never draws a
				// half-built screen; clearing switching re-enables keys.
				mode = nextState;
				switching = false;
				repaint();
				return;
		}

	}
	static Image backBuffer;
	
	static Image tileImage;
	public final void paint(Graphics g) {
		// During a switch the cached background is reused if it is built, else a plain sky fill,
		// with the loading text on top.
		if(switching) {
			if(!backgroundDirty)
				g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
			else {
			g.setColor(0x50C0F0);
			g.fillRect(0, 0, RacerCanvas.canvasWidth, RacerCanvas.canvasHeight);
			}
			RacerMain.drawText(g, texts[19], RacerCanvas.canvasWidth/2,RacerCanvas.canvasHeight/2 , Graphics.VCENTER|Graphics.HCENTER, 0);
			return;
		}
		if(mode==1) {
			if(!running)
				return;
			// Black screen for the early states, with the language list at -2 and the music
			// question at 0.
			if(state<=0) {
				g.setColor(0);
				g.fillRect(0, 0, RacerCanvas.canvasWidth, RacerCanvas.canvasHeight);
				if(state==-2) {
					paintLanguageMenu(g);
				}
				if(state==0) {
					RacerMain.drawText(g, texts[0], RacerCanvas.canvasWidth/2,RacerCanvas.canvasHeight/2 , Graphics.VCENTER|Graphics.HCENTER, 1);
				}
			} else if(state<3) {
				g.setColor(scrollPos);
				g.fillRect(0, 0, RacerCanvas.canvasWidth, RacerCanvas.canvasHeight);
				if(splashImage!=null)
					g.drawImage(splashImage, RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight/2, Graphics.VCENTER|Graphics.HCENTER);/// Splash
			} else if(state==3) {
				g.setColor(0);
				g.fillRect(scrollPos, 0, RacerCanvas.canvasWidth-scrollPos, RacerCanvas.canvasHeight);
				
				g.drawImage(backBuffer, -RacerCanvas.canvasWidth+scrollPos, 0, Graphics.TOP | Graphics.LEFT);
			}
			else if(state==4) { // Scroll the title
				g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
				g.drawImage(titleImage, RacerCanvas.canvasWidth-scrollPos, RacerCanvas.canvasHeight / 4-2, Graphics.VCENTER|Graphics.LEFT);/// Title

			} else if(state==5) {
				g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
				g.drawImage(bottomImage, scrollPos, RacerCanvas.canvasHeight*3/4, Graphics.VCENTER|Graphics.RIGHT);
				g.drawImage(titleImage, RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight / 4-2, Graphics.VCENTER|Graphics.HCENTER);/// Title
			} else if(state==6) {
				g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
				g.drawImage(bottomImage, RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight*3/4, Graphics.VCENTER|Graphics.HCENTER);
				g.drawImage(titleImage, RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight / 4-2, Graphics.VCENTER|Graphics.HCENTER);/// Title
				g.drawImage(frameImage, RacerCanvas.canvasWidth-scrollPos, RacerCanvas.canvasHeight*3/4, Graphics.VCENTER|Graphics.LEFT);

			} else if(state==7) {
				g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
				g.drawImage(bottomImage, RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight*3/4, Graphics.VCENTER|Graphics.HCENTER);
				g.drawImage(titleImage, RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight / 4-2, Graphics.VCENTER|Graphics.HCENTER);/// Title
				g.drawImage(frameImage, RacerCanvas.canvasWidth/2-112, RacerCanvas.canvasHeight*3/4, Graphics.VCENTER|Graphics.LEFT);
				
				// blink the prompt by switching the text style
				if(scrollPos%2==0)
					textMode = 0;
				else
					textMode = 1;
				RacerMain.drawText(g, texts[3], RacerCanvas.canvasWidth/2,RacerCanvas.canvasHeight-10, Graphics.BOTTOM| Graphics.HCENTER, textMode);
				
			} else if(state==8) {
				g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);

				// State 8 moves the bottom image right and the frame left by the same offset.
				g.drawImage(bottomImage, RacerCanvas.canvasWidth/2+scrollPos, RacerCanvas.canvasHeight*3/4, Graphics.VCENTER|Graphics.HCENTER);
				g.drawImage(titleImage, RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight / 4-2, Graphics.VCENTER|Graphics.HCENTER);/// Title
				g.drawImage(frameImage, RacerCanvas.canvasWidth/2-112-scrollPos, RacerCanvas.canvasHeight*3/4, Graphics.VCENTER|Graphics.LEFT);
				

			}

			return;
		}
		// The slot image covers the whole screen with no background.
		if(mode==7) {
			g.drawImage(frameImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			return;
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);

		if(mode==2||mode==6) {
			g.drawImage(titleImage, RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight / 4-2, Graphics.VCENTER|Graphics.HCENTER);
			// Computed once per entry: each row j is indented 5·j pixels and glyphs are taken as
			// 12 pixels, so the widest row sets the x; a widest row 3 of 8 characters is 111
			// pixels, giving x 120 - 55 = 65 on a 240-wide canvas.
			if(scrollPos==0) {
			for(int j=0; j<menuItems.length;++j)
				if(j*5+menuItems[j].length()*12 > scrollPos)
					scrollPos = j*5+menuItems[j].length()*12;
			scrollPos = RacerCanvas.canvasWidth/2-scrollPos/2;
			}
			// With height 320, footer 14, title 60 high at y 78 and seven rows, the centre is
			// (320-14+30+78)/2 = 207 and listTop = 207 - 63 = 144.
			listTop = (RacerCanvas.canvasHeight - footerHeight + titleImage.getHeight()/2 + (RacerCanvas.canvasHeight / 4-2)) / 2 - menuItems.length * 18 / 2; /// Centers the list between the logo and the footer
			for(int i=0; i<menuItems.length;++i) {
				RacerCanvas.textBuffer.delete(0, RacerCanvas.textBuffer.length());
				if(mode==2)
					RacerCanvas.textBuffer.append(menuItems[i]);
				else if
				(mode==6) {
					// Locked slots show the placeholder text instead of their name.
					if(unlocked[i])
					RacerCanvas.textBuffer.append(menuItems[i]);
					else
					RacerCanvas.textBuffer.append(texts[30]);
				}
				// The selected row is highlighted and bracketed by sprites 2 and 1, the right one
				// placed after the row's estimated 12-pixels-per-character width.
				if(i==selection) {
					textMode = 1;
					RacerCanvas.drawSprite(g, scrollPos+i*5-3, listTop+5, Graphics.RIGHT|Graphics.TOP, (byte) 2);
					RacerCanvas.drawSprite(g, scrollPos+i*5+RacerCanvas.textBuffer.toString().length()*12+3+1, listTop+5, Graphics.LEFT|Graphics.TOP, (byte) 1);
				} else
					textMode = 0;
				RacerMain.drawText(g, RacerCanvas.textBuffer.toString(), scrollPos+i*5, listTop, Graphics.LEFT|Graphics.TOP, textMode);
				listTop += 18;
			}
			return;
		} 
  if(mode==3) {
	  // Track screen: two sprites, the track name, a fixed count of 3 beside texts[31], and the
	  // rank 0 time of the chosen track, with sprites 3 and 4 as arrows either side.
	  RacerCanvas.drawSprite(g, RacerCanvas.canvasWidth/2, 5*RacerCanvas.canvasHeight/32, Graphics.VCENTER | Graphics.HCENTER, (byte) 14);
	  RacerCanvas.drawSprite(g, RacerCanvas.canvasWidth/2, 35*RacerCanvas.canvasHeight/64, Graphics.VCENTER | Graphics.HCENTER, (byte) 13);

	  RacerMain.drawText(g, menuItems[selection], (RacerCanvas.canvasWidth/2), 25*RacerCanvas.canvasHeight/64, Graphics.BOTTOM | Graphics.HCENTER, 1);

	  RacerMain.drawText(g, texts[31], (RacerCanvas.canvasWidth/2), (RacerCanvas.canvasHeight*23/32), Graphics.TOP | Graphics.RIGHT, 1);
	  RacerMain.drawText(g, "3", (RacerCanvas.canvasWidth/2), (RacerCanvas.canvasHeight*23/32), Graphics.TOP|Graphics.LEFT, 0);
	  RacerMain.drawText(g, texts[32], (RacerCanvas.canvasWidth/2), (RacerCanvas.canvasHeight*23/32)+18, Graphics.TOP | Graphics.RIGHT, 1);
	  // Only the best (rank 0) time of the selected track is shown here.
	  RacerMain.drawText(g, RacerCanvas.formatTime(bestTimes[selection][0]), (RacerCanvas.canvasWidth/2), (RacerCanvas.canvasHeight*23/32+18), Graphics.TOP | Graphics.LEFT, 2);
	  
	  RacerCanvas.drawSprite(g, RacerCanvas.canvasWidth/2 - 21, 5*RacerCanvas.canvasHeight/32, Graphics.VCENTER | Graphics.RIGHT, (byte) 3);
	  RacerCanvas.drawSprite(g, RacerCanvas.canvasWidth/2 + 21, 5*RacerCanvas.canvasHeight/32, Graphics.VCENTER | Graphics.LEFT, (byte) 4);

		return;
  }

  // Lists the five times of the selected track as minutes:seconds:hundredths; 135790 ms gives 2,
  // 15 and 79, printed as 2:15:79.
  if(mode==5) {
		RacerMain.drawText(g, texts[33], RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight/2 - 63 - 18, Graphics.HCENTER|Graphics.TOP, 0);
		RacerMain.drawText(g, menuItems[selection], RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight/2 - 63, Graphics.HCENTER|Graphics.TOP, 0);
		for(int j=0; j<5; ++j) {
			RacerCanvas.textBuffer.delete(0, RacerCanvas.textBuffer.length());
			RacerCanvas.textBuffer.append(bestTimes[selection][j]/60000);
			RacerCanvas.textBuffer.append(':');
			if(bestTimes[selection][j] / 1000 % 60 < 10)
				RacerCanvas.textBuffer.append('0');
			RacerCanvas.textBuffer.append((bestTimes[selection][j] / 1000) % 60);
			RacerCanvas.textBuffer.append(':');
			if(bestTimes[selection][j] / 10 % 100 < 10)
				RacerCanvas.textBuffer.append('0');
			RacerCanvas.textBuffer.append(bestTimes[selection][j] / 10 % 100);
		RacerMain.drawText(g, RacerCanvas.textBuffer.toString(), RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight/2 - 36+j*18, Graphics.HCENTER|Graphics.TOP, 0);
		}
		RacerCanvas.drawSprite(g, RacerCanvas.canvasWidth/2 - 80, RacerCanvas.canvasHeight/2-72 + 2, Graphics.VCENTER|Graphics.RIGHT, (byte) 3);
		RacerCanvas.drawSprite(g, RacerCanvas.canvasWidth/2 + 80, RacerCanvas.canvasHeight/2-72 + 2, Graphics.VCENTER|Graphics.LEFT, (byte) 4);
		return;
	  }                       
  // Text pages: mode 4 left-aligned at x 30, mode 9 centred.
  if(mode==4 || mode==9) {

			if(mode==4)
				paintList(g, pageLines, selection, 30, Graphics.LEFT|Graphics.TOP);
			else
				paintList(g, helpLines, selection, RacerCanvas.canvasWidth/2, Graphics.HCENTER|Graphics.TOP);
		return;
  }
  if(mode==10) {
		RacerMain.drawText(g, texts[46], RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight/2 - 18 - 1, Graphics.HCENTER|Graphics.TOP, 0);
		RacerMain.drawText(g, texts[47], RacerCanvas.canvasWidth/2, RacerCanvas.canvasHeight/2, Graphics.HCENTER|Graphics.TOP, 0);
		return;
  }

	
  if(mode==11) {
					paintSoundOptions(g);
		return;
  }
  if(mode==12) {
					paintLanguageMenu(g);
		return;
  }
	}

	/**
	 * Rows of the options screen; focus cycles over optionCount rows, 0 to 2.
	 */
	static int optionFocus = 0;
	static int optionCount = 3;
	static int musicRow = 0;
	static int effectsRow = 1;
	/**
	 * Shares row 1 with effectsRow.
	 */
	static int vibrationRow = 1;
	static int languageRow = 2;
	/**
	 * -1 means no language has been saved yet, which makes startup show the language menu.
	 */
	static int languageIndex = -1;
	/**
	 * Language highlighted in the menu; loadLanguage copies it into languageIndex when applied.
	 */
	static int pendingLanguage = 0;
	static Image flagImage;

	static Image arrowImage;
	static Image titleImage;
	static Image splashImage;
	static Image bottomImage;
	/**
	 * Row j sits 20 pixels below row j-1 with flag sprite 24 + j to its left; the pendingLanguage
	 * row is highlighted.
	 */
	public static void paintLanguageMenu(Graphics g) {
			for(int j=0; j<languageNames.length; ++j) {
				RacerCanvas.drawSprite(g, RacerCanvas.canvasWidth/3, RacerCanvas.canvasHeight/2-30 + j*20 + 9-1, Graphics.VCENTER|Graphics.RIGHT, (byte) (24+j));
				int lineMode=0;
				if(j==pendingLanguage)
					lineMode = 1;
				RacerMain.drawText(g, languageNames[j], RacerCanvas.canvasWidth/3+5, RacerCanvas.canvasHeight/2-30 + j*20, Graphics.TOP|Graphics.LEFT, lineMode);
	}  }
	/**
	 * Draws a black shadow box one pixel down-right of each check box, then the box in white or,
	 * when focused, yellow, filled when that setting is on.
	 */
	public static void paintSoundOptions(Graphics g) {
   g.setColor(0);
   g.drawRect(RacerCanvas.canvasWidth/3-12+1, RacerCanvas.canvasHeight/2-30 + musicRow*20+1, 13, 13);
   if(RacerCanvas.musicOn)
	g.fillRect(RacerCanvas.canvasWidth/3-12+3, RacerCanvas.canvasHeight/2-30 + musicRow*20+3, 10, 10);
   g.drawRect(RacerCanvas.canvasWidth/3-12+1, RacerCanvas.canvasHeight/2-30 + effectsRow*20+1, 13, 13);
   if(RacerCanvas.sfxOn)
	g.fillRect(RacerCanvas.canvasWidth/3-12+3, RacerCanvas.canvasHeight/2-30 + effectsRow*20+3, 10, 10);

   g.setColor(0x00FFFFFF);
   if(optionFocus==musicRow)
	g.setColor(0x00F0D050);
   g.drawRect(RacerCanvas.canvasWidth/3-12, RacerCanvas.canvasHeight/2-30 + musicRow*20, 13, 13);
   if(RacerCanvas.musicOn)
	g.fillRect(RacerCanvas.canvasWidth/3-12+2, RacerCanvas.canvasHeight/2-30 + musicRow*20+2, 10, 10);



   g.setColor(0x00FFFFFF);
   if(optionFocus==effectsRow)
	g.setColor(0x00F0D050);
   g.drawRect(RacerCanvas.canvasWidth/3-12, RacerCanvas.canvasHeight/2-30 + effectsRow*20, 13, 13);
   if(RacerCanvas.sfxOn)
	g.fillRect(RacerCanvas.canvasWidth/3-12+2, RacerCanvas.canvasHeight/2-30 + effectsRow*20+2, 10, 10);

    int lineMode=0;
    if(optionFocus==musicRow)
	lineMode = 1;
    RacerMain.drawText(g, texts[11], RacerCanvas.canvasWidth/3+5, RacerCanvas.canvasHeight/2-30 + musicRow*20, Graphics.TOP|Graphics.LEFT, lineMode);

    lineMode=0;
    if(optionFocus==effectsRow)
	lineMode = 1;
    RacerMain.drawText(g, texts[12], RacerCanvas.canvasWidth/3+5, RacerCanvas.canvasHeight/2-30 + effectsRow*20, Graphics.TOP|Graphics.LEFT, lineMode);

   // The language row is drawn only while this canvas is the current display; its label is in the
   // current language.
   if(RacerMain.current instanceof GameMenu) {
    lineMode=0;
    if(optionFocus==optionCount-1)
	lineMode = 1;
    RacerMain.drawText(g, languageLabels[languageIndex], RacerCanvas.canvasWidth/3+5, RacerCanvas.canvasHeight/2-30 + languageRow*20, Graphics.TOP|Graphics.LEFT, lineMode);
   }
	}
	public final void commandAction(Command cmnd, Displayable d) {
		// Commands are routed through keyPressed: yes acts as back (-101) and no as select
		// (-102).
		if(cmnd==leftCommand)
			keyPressed(-102);
		else if(cmnd==backCommand)
			keyPressed(-101);
		else if(cmnd==yesCommand)
			keyPressed(-101);
		else if(cmnd==noCommand)
			keyPressed(-102);

	}

	/**
	 * Game action of the last key, after the soft-key and configured-key mapping.
	 */
	static int gameAction;
	static Image iconImage;
	final int highlightColor;
	long pressTime;
	int nextState;
	boolean backgroundDirty;
	/**
	 * Best times in milliseconds, indexed by track and then by rank 0 to 4.
	 */
	static long[][] bestTimes =new long[5][5];
	/**
	 * Whether each of the five slots can be opened from the slot list.
	 */
	static boolean[] unlocked= new boolean[5];
	static String[] helpLines;
	static String[] pageLines;
	String titleText;
	String subtitleText;
	int textMode;
	/**
	 * Graphics of backBuffer, kept between prepareBackground calls.
	 */
	static Graphics g;
	/**
	 * Soft keys arrive as -102 (select) and -101 (back), and commandAction sends the same codes.
	 * -102 and the '5' key act as FIRE, and -101 as no game action. The configured RacerMain keys
	 * override getGameAction with Canvas.LEFT, RIGHT, UP and DOWN.
	 */
	public final void keyPressed(int keyCode) {
		// Ignoring keys during a switch stops a second changeMode while run is still building the
		// next screen.
		if(switching)
			return;
		if(keyCode==-101 || keyCode==-102 || keyCode==Canvas.KEY_NUM5 )
			if((keyCode==-102||keyCode==Canvas.KEY_NUM5))
			gameAction = Canvas.FIRE;
			else
			gameAction = 0;
		else {
			// The platform mapping is taken first; the configured RacerMain keys then replace it.
			gameAction = getGameAction(keyCode);
			if(keyCode == RacerMain.keyLeft)
				gameAction =Canvas.LEFT;
			else if(keyCode == RacerMain.keyRight)
				gameAction =Canvas.RIGHT;
			else if(keyCode == RacerMain.keyUp)
				gameAction =Canvas.UP;
			else if(keyCode == RacerMain.keyDown)
				gameAction =Canvas.DOWN;
		}
		if(mode == 1) {
			// Up and down wrap over the languages and rebuild the OK command so its label is in
			// the highlighted language; select or back confirms and moves to state -1, which loads
			// it.
			if(state==-2) {
				if(gameAction == Canvas.DOWN) {
					pendingLanguage = (pendingLanguage + 1) % languageNames.length;
					removeCommand(leftCommand);
					leftCommand = new Command(chooseLabels[pendingLanguage], Command.OK, 1);
					addCommand(leftCommand);
				} else if(gameAction == Canvas.UP) {
					--pendingLanguage;
					if(pendingLanguage < 0) pendingLanguage = languageNames.length-1;
					removeCommand(leftCommand);
					leftCommand = new Command(chooseLabels[pendingLanguage], Command.OK, 1);
					addCommand(leftCommand);
				}
				if(gameAction==Canvas.FIRE||keyCode==-101) {
					removeCommand(leftCommand);
					state++;
				}
				
			} else if(state==0&&(keyCode==-101||keyCode==-102)) {
				removeCommand(yesCommand); removeCommand(noCommand);
				// Back, or the yes command, chooses music on and preloads sounds 3 and 0; select
				// chooses music off.
				if(keyCode==-101) {
					RacerCanvas.musicOn=true;
					RacerMain.app.loadSound(3);
					RacerMain.app.loadSound(0);
				} else
					RacerCanvas.musicOn=false;
				saveSettings();
				state++;
				repaint();
				RacerMain.app.playSound(3);
			}
			// Any key while the prompt blinks starts the exit slide.
			if(state==7) {
				state++;
				elapsed = 0;
				scrollPos = 0;
				
			}

		} else {

		// Select acts on the row; any other key moves the cursor with wrap-around, and back in the
		// slot list returns to the main menu.
		if(mode==2||mode==6) {
			if(gameAction==Canvas.FIRE) {
        if(mode==2) {
            // Indexes follow the order of menuItems built in run: track choice, slot list, best
            // times, options, text page, help page, quit prompt.
            switch(selection) {
            case 0:
              changeMode(3);
                    break;
            case 1:
                    canSkip = false;
              changeMode(6);
                    break;
            case 2:
              changeMode(5);
                    break;
            case 3:
              changeMode(11);
                    break;
            case 4:
              changeMode(4);
                    break;
            case 5:
              changeMode(9);
                    break;
            case 6: {
              changeMode(10);
						    break;
            }
            }
        } else if(mode==6) {
				    if(unlocked[selection]) {
							changeMode(7);
					    }
        }

			} else {
			if(keyCode==-101&&mode==6)
							changeMode(2);
			if(gameAction==Canvas.DOWN)
				selection= (selection+1) % menuItems.length;
			else if(gameAction==Canvas.UP)
				if(--selection < 0)
					selection = menuItems.length-1;

			repaint(); }
		}
		else if(mode==4||mode==9) {
			if(keyCode==-101||gameAction==Canvas.FIRE) {
				changeMode(2);
	    } else {
			if(gameAction==Canvas.DOWN) {
				if(mode==4&&selection < pageLines.length-scrollPos || mode==9&&selection < helpLines.length-scrollPos)
					++selection;
			} else if(gameAction==Canvas.UP)
				if(--selection < 0)
					selection = 0;

			repaint(); }
		}
		else if(mode==5||mode==3) {
			if(keyCode==-101)
				changeMode(2);
			else if(gameAction==Canvas.FIRE) {
			if(mode==3)
              changeMode(8);
			else if(mode==5) 
				changeMode(2);
			}
		        else {
		      	  if(gameAction==Canvas.RIGHT)
		      		  selection= (selection+1) % menuItems.length;
		      	  else if(gameAction==Canvas.LEFT)
		      		  if(--selection < 0)
		      			  selection = menuItems.length-1;
		      	  if(mode==3)
              selectedTrack = selection;

		      	  repaint();
		      	}		}
		else if(mode == 7) {
			if((!canSkip||System.currentTimeMillis() - pressTime > 1500) && (keyCode==-101||gameAction==Canvas.FIRE)) {
				if(canSkip) {
					changeMode(2);
					RacerMain.app.stopSound();
				} else
				changeMode(6);
			}
		} else if(mode == 10) {
			// The yes command arrives as -101 and quits; select returns to the main menu.
			if(gameAction==Canvas.FIRE)
				changeMode(2);
			else if(keyCode==-101)
				RacerMain.quitGame();
		} else if(mode == 11) {
				// Back saves and returns to the main menu; select toggles the focused row or opens
				// the language screen; up and down wrap over the rows.
				if(keyCode==-101) {
					saveSettings();
					changeMode(2);
				} else if(gameAction == Canvas.FIRE) {
					if(optionFocus == musicRow)
					 RacerCanvas.musicOn=!RacerCanvas.musicOn;
					else if(optionFocus == effectsRow)
					  RacerCanvas.sfxOn=!RacerCanvas.sfxOn;
					else if(optionFocus == vibrationRow)
					  RacerCanvas.tutorialOn=!RacerCanvas.tutorialOn;
					else if(optionFocus == languageRow) {
						changeMode(12);
					}
					// Turning music off stops any sound that is playing.
					if(!RacerCanvas.musicOn)
				  	 RacerMain.app.stopSound();
				} else if(gameAction == Canvas.DOWN) {
					++optionFocus;
					optionFocus %= optionCount;
				} else if(gameAction == Canvas.UP) {
					--optionFocus;
					if(optionFocus<0)
						optionFocus=optionCount-1;
				}
				repaint();
		} else if(mode == 12) {
				// Up and down rebuild the OK command in the highlighted language and add back
				// again; select applies the language, reloading texts only if it changed, and back
				// leaves it. Entering mode 12 resets pendingLanguage to the current language.
				if(gameAction == Canvas.DOWN) {
					pendingLanguage = (pendingLanguage + 1) % languageNames.length;
					removeCommand(leftCommand);
					leftCommand = new Command(chooseLabels[pendingLanguage], Command.OK, 1);
					addCommand(leftCommand);
					addCommand(backCommand);
				} else if(gameAction == Canvas.UP) {
					--pendingLanguage;
					if(pendingLanguage < 0) pendingLanguage = languageNames.length-1;
					removeCommand(leftCommand);
					leftCommand = new Command(chooseLabels[pendingLanguage], Command.OK, 1);
					addCommand(leftCommand);
					addCommand(backCommand);
				}

				if(gameAction==Canvas.FIRE) {
					if(languageIndex != pendingLanguage) {
						try { loadLanguage(); } catch(IOException e) {e.printStackTrace();}
					}
					changeMode(11);
				} else if(keyCode==-101) {
					changeMode(11);
				}
				repaint();

		}

	}
	}
	/**
	 * Parallel arrays indexed by language; the same index picks text stream 25 + index and flag
	 * sprite 24 + index.
	 */
	static String languageNames[] = { "English", "Français", "Italiano" };
	static String chooseLabels[] = { "Choose", "Choisir", "Seleziona" };
	static String languageLabels[] = { "Language", "Langue", "Lingua" };

	/**
	 * Applies pendingLanguage, reads the stream's string count and then that many UTF strings, and
	 * splits texts 37 and 38 into wrapped page lines.
	 */
	static void loadLanguage() throws IOException {
		languageIndex = pendingLanguage;
		DataInputStream dis=new DataInputStream(RacerMain.app.openStream(25+languageIndex));
		try {
		// The count is read as a signed byte, so a stream can hold up to 127 strings.
		texts = new String[dis.readByte()];
		for(int i=0; i<texts.length;++i)
			texts[i] = dis.readUTF();
		} finally {
			dis.close();
		}
		// Backslashes are paragraph breaks for wrapText, so the help page opens with the MIDlet
		// name, then a version line, then the text.
		texts[38] = RacerMain.app.getAppProperty("MIDlet-Name")+"\\V "+  RacerMain.app.getAppProperty("MIDlet-Version") + "\\" + texts[38];
		// The source strings are dropped after wrapping; only pageLines (mode 4) and helpLines
		// (mode 9) keep them.
		pageLines = wrapText(texts[37]);
		texts[37] = null;
		helpLines = wrapText(texts[38]);
		texts[38] = null;
	}
	/**
	 * Removes every command, then either starts a switch from the current screen or, from mode 0,
	 * sets mode straight away; nextState tells run what to build.
	 */
	final void changeMode(int newMode) {
		if(leftCommand!=null)
			removeCommand(leftCommand);
		if(backCommand!=null)
			removeCommand(backCommand);
		if(yesCommand!=null)
			removeCommand(yesCommand);
		if(noCommand!=null)
			removeCommand(noCommand);
	    System.gc();
		if(mode!=0) {
			switching = true;
			if(mode==2)
				mainSelection=selection;
			else if(mode==6)
				slotSelection=selection;
		} else
			mode = newMode;
		nextState = newMode;
		// A live worker, as when run calls this at the end of the intro, is left to pick up
		// nextState itself.
		if(thread!=null && thread.isAlive())
			return;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Default times per track are 2:00, 2:20, 2:40, 3:00 and 3:20 for ranks 0 to 4; every slot is
	 * locked and the result saved.
	 */
	void resetScores() {
		for(int j=0; j<5;++j) {
			for(int i=0; i<5;++i)
				bestTimes[j][i] = 2 * 60000 + i* 20000;
			unlocked[j] = false;
		}
		saveSettings();
	}

  /**
   * Reads the last record in the order saveSettings writes it: effects and music flags, per track
   * five times and an unlock flag, then the tutorial flag and the language index.
   */
  public final void loadSettings() {
	RecordStore rs = null;
	DataInputStream dis = null;
    try {
      rs = RecordStore.openRecordStore("Boxenluder", true);
      // A new store gets an empty record first, so saveSettings has record 1 to overwrite.
      if (rs.getNumRecords() == 0) {
		  rs.addRecord(null, 0, 0);
		  resetScores();
      }
      else {
        // getRecord returns null for a record with no data, which skips reading.
        byte[] raw = rs.getRecord(rs.getNumRecords());
          if(raw!=null) {
          ByteArrayInputStream bais = new ByteArrayInputStream(raw);
          dis = new DataInputStream(bais);
		  RacerCanvas.sfxOn = dis.readBoolean();
		  RacerCanvas.musicOn = dis.readBoolean();
		  for(int i=0; i<5;++i) {
		  for(int j=0; j<5;++j) {
			  bestTimes[i][j] = dis.readLong();
			  // A rank-2 time of 170000 ms exceeds its 160000 default and is replaced, as is
			  // anything under 15000 ms.
			  if(bestTimes[i][j] > 2 * 60000 + j* 20000||bestTimes[i][j] < 15000) /// Out of range times fall back to the defaults
				  bestTimes[i][j] = 2 * 60000 + j*20000;
		  }
			  unlocked[i] = dis.readBoolean();
		  }
		  RacerCanvas.tutorialOn = dis.readBoolean();
		  languageIndex = dis.readInt();
		  pendingLanguage=languageIndex;
        }
      }
    }
    catch (IOException ioex) {
	  	  resetScores();
	} catch(RecordStoreException rsex) {}
    finally {
      if (dis != null)
        try { dis.close(); } catch(IOException iox) {}
      if (rs != null)
        try { rs.closeRecordStore(); } catch(RecordStoreException rsex1) {}
    }
    rs=null; dis=null;
  }
  /**
   * Saves the settings and best times to the record store.
   */
  public static final void saveSettings() {
    RecordStore rs = null;
	DataOutputStream dos =null;
	try {
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  dos = new DataOutputStream(baos);
	  // Field order must match loadSettings exactly.
	  dos.writeBoolean(RacerCanvas.sfxOn);
	  dos.writeBoolean(RacerCanvas.musicOn);
	  for(int i=0; i<5;++i) {
	  for(int j=0; j<5;++j)
		  dos.writeLong(bestTimes[i][j]);
	  dos.writeBoolean(unlocked[i]);
	  }
	  dos.writeBoolean(RacerCanvas.tutorialOn);
	  dos.writeInt(languageIndex);
	  
	  /**
	   * Convert to a byte array
	   */  
	  byte[] b = baos.toByteArray();
	  /**
	   * Open the record store and overwrite the last record.
	   */	    
	  rs = RecordStore.openRecordStore("Boxenluder", false);
	  // Opened without creating, so loadSettings must have made the store; the last record is the
	  // one loadSettings reads.
	  rs.setRecord(rs.getNumRecords(), b, 0, b.length);
	}
	catch (IOException ioex) {}
	catch (RecordStoreException rsex) {}
	finally {
	  /**
	   * Free up the resources
	   */
	  if(dos!=null)
          try { dos.close(); } catch(IOException ex1) {} 
	  if (rs != null)
	    try { rs.closeRecordStore(); } catch(RecordStoreException rsex1) {}
	}
			rs=null; dos=null;
	} 

	/**
	 * Ignores null so callers can pass commands not yet built.
	 */
	public final void addCommand(Command command) {
		if(command==null)
			return;
		super.addCommand(command);
	}
	public final void removeCommand(Command command) {
		if(command==null)
			return;
		super.removeCommand(command);
	}
	/**
	 * Splits on backslashes into paragraphs and on spaces into words, then fills lines greedily
	 * assuming 12 pixels per character plus 12 per space, within canvasWidth - 60; each paragraph
	 * starts a new line. Uses the shared RacerCanvas.textBuffer.
	 */
	public static final String[] wrapText(String text) {
		Vector lines = new Vector();
		Vector paragraphs = new Vector();
		Vector words= new Vector();
		String element =null;
		int maxWidth = RacerCanvas.canvasWidth-2 * 30;
		int i=0;
		int last=0;
		// Each backslash ends a paragraph; any text after the last one becomes the final paragraph
		// if it is not empty.
		while(i!=-1) {
			i = text.indexOf('\\', last);
			if(i>0) {
				paragraphs.addElement(text.substring(last, i));
				last = i+1;
			}
		}
		if(last!=text.length())
			paragraphs.addElement(text.substring(last, text.length()));

		while(0 < paragraphs.size()) {
		element = (String) paragraphs.firstElement();
		paragraphs.removeElement(element);
		words.setSize(0);
		i=0;
	int last1=0;
	while(i!=-1) {
		i = element.indexOf(' ', last1);
		if(i>0) {
			words.addElement(element.substring(last1, i));
		} else
			words.addElement(element.substring(last1));
		last1 = i+1;
	}
	int width=0, lastWidth=0;
	RacerCanvas.textBuffer.delete(0, RacerCanvas.textBuffer.length());
	// With width 240 the limit is 180: "Press" makes 72, "fire" 132, "to" 168, and "start" would
	// reach 240, so "Press fire to" becomes a line and "start" begins the next at 72.
	for(i=0; i < words.size(); ++i) {
		width = 12 * ((String) words.elementAt(i)).length();
		if(lastWidth+width+12 < maxWidth) {
			lastWidth += width+12;
			RacerCanvas.textBuffer.append((String) words.elementAt(i));
			RacerCanvas.textBuffer.append(" ");
		} else {
			if(RacerCanvas.textBuffer.length()>0)
				RacerCanvas.textBuffer.deleteCharAt(RacerCanvas.textBuffer.length() - 1);
			lines.addElement(RacerCanvas.textBuffer.toString());
			RacerCanvas.textBuffer.delete(0, RacerCanvas.textBuffer.length());
			RacerCanvas.textBuffer.append((String) words.elementAt(i));
			RacerCanvas.textBuffer.append(" ");
			lastWidth = width+12;
		}
	}
	// Drops the trailing space and stores the paragraph's last line.
	RacerCanvas.textBuffer.deleteCharAt(RacerCanvas.textBuffer.length() - 1);
	lines.addElement(RacerCanvas.textBuffer.toString());
		}
	String[] tmp = new String[lines.size()];
	for(i=0; i<tmp.length;++i)
		tmp[i] = (String) lines.elementAt(i);
	return tmp;
	}
	/**
	 * Draws lines from index selection down the screen 19 pixels apart and, when they do not all
	 * fit, a scroll bar at the right edge.
	 */
	public final static void paintList(Graphics g, String[] lines, int selection, int x, int anchor) {
		int y = 5;
		// Visible line count, stored in the shared scrollPos for keyPressed; a 320-pixel canvas
		// gives (320-5-14)/19 = 15.
		scrollPos = (RacerCanvas.canvasHeight-y-footerHeight)/19;
		for(int j=0; j<scrollPos && j+selection < lines.length;++j) {
			RacerMain.drawText(g, lines[j+selection], x, y, anchor, 0);
			y += 19;
		}
			if(lines.length>scrollPos) {
			// scroll bar
			g.setClip(0, 0, RacerCanvas.canvasWidth, RacerCanvas.canvasHeight);
			// Thumb length is the visible share of the 299-pixel track on a 320-pixel canvas: 15
			// of 30 lines gives 149 - 2 = 147.
			y = (scrollPos*(RacerCanvas.canvasHeight-5-footerHeight-2) / lines.length)-2;
			
			// x is reused as the thumb's top: selection's share of the track, 6 pixels below the
			// top.
			x = ((selection*(RacerCanvas.canvasHeight-5-footerHeight-2) / lines.length)+5+1);
			
			g.setColor(0x000044);
			g.drawRect(RacerCanvas.canvasWidth-9+1, 5+1, 5, RacerCanvas.canvasHeight-5-footerHeight-3);
			g.setColor(0xFFFFFF);
			g.drawRect(RacerCanvas.canvasWidth-9, 5, 5, RacerCanvas.canvasHeight-5-footerHeight-3);
			g.setColor(0x9E4D04);
			g.drawRect(RacerCanvas.canvasWidth-9+1+1, x + 1, 3, y);
			g.setColor(0xFAC017);
			g.fillRect(RacerCanvas.canvasWidth-9+1, x, 4, y+1);
	} }

}

/*
 * Runs a MIDP game and leaves per-frame logic and drawing to subclasses through tick, renderFrame,
 * drawPanel, enterLevel, restartLevel and wrapText. The constructor reads the string table and
 * prepares the sprite slots, menu layout and canvas. startApp then launches one thread whose loop
 * latches queued key bits, calls tick and repaints synchronously, so renderScene draws a finished
 * frame. Key and touch events from other threads reach the loop only through the synchronized
 * pendingKeys and keyEvents masks, and the handleRegion methods turn touch regions built by
 * buildButtons into the same key codes. Images are reserved by slot and loaded one per
 * loadNextImage call, and settings and the player name persist in two record stores. Most shared
 * state is static and reached through instance, so the constructor must run before any resource
 * call.
 */
package com.mellebex.javame.boxit2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * 
 *         Contains code for input and provides the game loop. Also maps key codes to input masks.
 *         For touch devices, provides touch button regions and event passthroughs. 
 *
 */
public abstract class GameMidlet extends MIDlet implements Runnable, LevelData, PlayerListener {

	/**
	 * Shared font, used here to draw the centred message lines in landscape mode.
	 */
	public static BitmapFont textRenderer;
	
	//EACH BIT REPRESENTS A KEY
	public int pendingKeys;
	/**
	 * pressedKeys holds keys pressed since the last frame, heldKeys those still down, and
	 * releasedKeys those released this frame. pendingKeys and keyEvents collect presses and
	 * releases between frames.
	 */
	public int pressedKeys;
	public int heldKeys;
	/**
	 * Release queue, latched by run. queueKeyRelease first copies heldKeys into it and then adds
	 * the released key, so a single release ends every key held at that moment once the next frame
	 * latches it.
	 */
	public int keyEvents;
	public int releasedKeys;
	
	//Where sprite sheets members are loaded from
	protected static Image[] spriteImages;
	//Store the resource from which this image chunk is contained inside
	protected static int[] imageSources;
	//0 : waiting to be loaded   -1 : finished loading  
	protected static int[] imageStatus;
	
	/**
	 * Set first in the constructor; openResource calls getClass on it, so no resource can be
	 * opened before a GameMidlet exists.
	 */
	public static GameMidlet instance;
	/**
	 * Filled with 121 UTF entries read in order from /res/l. Some indices have further uses: an
	 * image slot with source 0 loads from the path at its own index, 103 receives the leaderboard
	 * text and 114 to 116 form the place line.
	 */
	public static String[] strings;
	/**
	 * screen and canvas refer to the same object. screenWidth and screenHeight are its logical
	 * size, and the landscape path uses the physical canvas size instead.
	 */
	static GameCanvas screen;
	static Canvas canvas;
	static Display display;
	static int screenWidth;
	static int screenHeight;
	static Thread gameThread;
	
	/**
	 * Ten-entry leaderboard filled by parseScores in mode 1. scratch holds the edited name while
	 * handleAction checks it.
	 */
	static StringBuffer[] playerNames;
	static int[] playerScores;
	static StringBuffer scratch;
	
	//DATA STORE OF USER NAME AND USER ID
	public StringBuffer playerName,playerId;
	/**CURRENTLY EDITED LETTER INDEX OF THE ALPHABET FOR EACH POSITION OF THE NAME INPUT BOX*/
	public int[] letterIndices;
	/**CURRENTLY EDITED POSITION AND LETTER INDEX OF USER NAME*/
	public int cursorPos,letterIndex;
	/**
	 * State that gameState takes once a name is confirmed in handleAction. The value 4 goes
	 * through an overlay to 14 instead.
	 */
	public byte nextState;
	public byte editMenu;
	public int editItem;
	
	/**
	 * Set to now() when handleAction switches gameState directly.
	 */
	static long stateTime;
	/**
	 * Start of the current frame; run spins until 60 ms after it before sleeping.
	 */
	private long frameStart;
	static long tickStampA, tickStampB;
	static int frameTime;
	
	static boolean running = false; 
	/**
	 * False while tick runs. renderScene draws nothing until the current tick has finished.
	 */
	static boolean updateDone;
	/*AppSetting*/
	static boolean soundOn=false;
	static boolean  vibrationOn=false, 
					effectsOn=true;
	static byte returnMenu;
	
	//HI SCORE CONFIGURATION
	static int totalScore;
	static int rating1Count;
	static int rating2Count;
	static int rating3Count;
	/**
	 * Saved as one signed byte by saveSettings and read back with readByte, so only values from
	 * -128 to 127 round-trip.
	 */
	static int unlockedLevel=1;
	static int currentLevel=1;
	static int tutorialCount=0;
	static int highlightedRank;
	/**
	 * renderScene draws state 1 as a white screen with sprite group 4, state 2 as panel 17, state
	 * 3 as image 1 centred, and states 4 to 6 through renderFrame. Music is stopped in state 5,
	 * and a pause during state 5 with pendingAction 5 opens a menu.
	 */
	static int gameState,pendingAction;
	
	/**
	 * overlayMode 1 starts with alpha 0xff and mode 2 with alpha 0 and overlayParam as the target
	 * state. While the mode is non-zero, overlayPixels is drawn over the frame as screen-sized
	 * ARGB.
	 */
	public byte overlayMode, overlayParam;
	public int overlayAlpha;
	public int[] overlayPixels;
	
	public static Graphics graphics;
	private Random random;
	/**
	 * musicRequested says music should play, and updateMusic and playerUpdate act on it.
	 * musicLooping makes an ended music clip restart, and musicStopped is set by every stopPlayer
	 * call that reaches its flags.
	 */
	public static boolean musicRequested,musicStopped;
	public static boolean musicLooping;
	public static boolean pauseRequested;
	public static boolean showTutorial;
	public static boolean deferSound;
	public static boolean soundDeferred;

	/**RENDER MENU, PARSED FORM FIELDS ETC.*/
	public TextLayout menu;	
	public StringBuffer[] bodyLines,titleLines,landscapeLines;
	public StringBuffer leftLabel,rightLabel;
	/**
	 * These panel fields are read by buildButtons for group 3. contentHeight centres the box
	 * inside areaY and areaHeight, pageIndex against pageCount shows the next-page region, and the
	 * footer widths size the soft-key regions.
	 */
	public int titleLineCount, pageCount;
	public int spareE,pageIndex,footerLeftWidth,footerRightWidth,contentHeight,areaX;

	public int areaY;
	public int areaWidth,areaHeight;
	public boolean blinkOn;
	public byte menuState;
	
	/**
	 * Region indices returned by addRegion for the group 3 scroll arrows, or -1 when none are
	 * built.
	 */
	public int activeButton,prevButton,nextButton;
	/** Text anchor of the panel shown by showPanel. */
	public int panelAlign;
	
	/**
	 * Slot 0 is the looping music and slots 1 to 3 are the other clips chosen in loadSound. volume
	 * is applied when a clip loads and defaults to 60 in loadSettings.
	 */
	public static Player[] players=null;
	public VolumeControl[] volumeControls;	 
	public static byte volume;
	boolean locked=false;
	public boolean portrait; 
	protected int movesIconX, movesIconY, timeIconX, timeIconY;
	/**
	 * Top-left corner of the single group 1 touch region, sized by image 44.
	 */
	protected int softX, softY;
	
	//Buttons to display touch
	public	TouchRegions buttons;
	protected int[] highlightPixels;
	public HttpPoster analytics;	
	
	protected static boolean started = false;
	private static String settingsStore = "set";
	private static String userStore = "user";
	/**
	 * Loader state shared by reserveImage and loadNextImage. currentResourceId is the open pack id
	 * or -1, chunkIndex is the position of the next chunk in that pack, loadProgress counts images
	 * loaded since the last reservation and requestCount counts reservations.
	 */
	static int currentResourceId;
	static InputStream resourceStream;
	static int chunkIndex;
	static int loadProgress;
	static int requestCount;
	
	protected int startLevel;
	protected boolean retryMode;
	
	public abstract void restartLevel();
	/**
	 * Called once per frame by run, after input is latched and before the repaint; an exception
	 * thrown here ends the game loop.
	 */
	public abstract void tick()throws Exception;
	public abstract void enterLevel(int level, boolean retry);
	
	/**Renders the menu and in-game screens*/
	public abstract void renderFrame(Graphics g);
	
	/** 
	 * Renders a layer of the screen
	 * @param g Graphics Context
	 * @param mode Layer to render
	 */
	public abstract void drawPanel(Graphics g, int mode);

	/**
	 * Class Constructor, initializes state and loads strings for later use
	 */
	public GameMidlet() {
		// Must come before any openResource call, including the string read just below.
		instance = this;
		musicRequested=false;
		musicStopped=false;
		musicLooping=false;
		pauseRequested=false;
		deferSound=false;
		soundDeferred=false;
		textRenderer=new BitmapFont();
		analytics=new HttpPoster(this);
		analytics.setListener(this);			
		buttons=new TouchRegions(39);
		buttons.setListener(this);
		// User stored data
		playerName = new StringBuffer(6);
		playerId = new StringBuffer(32);
		letterIndices = new int[6];
		playerNames = new StringBuffer[10];
		for(int i=0; i<playerNames.length; i++){
			playerNames[i] = new StringBuffer(6);
		}
		new StringBuffer(6);
		playerScores = new int[10];
		scratch = new StringBuffer(20);
		
		// If /res/l ends or fails early, the exception is swallowed and every entry after the
		// failing one stays null.
		strings = new String[121];
		// Read all strings
		try {
			openResource("/l");
			DataInputStream dis = new DataInputStream(resourceStream);	
			for (int li = 0; li < strings.length; ++li) {
				strings[li] = dis.readUTF();
			}
			closeResource();
		} catch (Exception ex) {
		}
		
		// Reset images
		spriteImages = new Image[32];
		// Which bank are the images loaded from
		imageSources = new int[32];
		// Status -1 means nothing is pending, and reserveImage sets 0. Slots 0 to 23 keep source 0
		// and so load from the path in strings.
		imageStatus = new int[32];
		// Clearing every slot to -1 means nothing loads until reserveImage marks a slot 0.
		for (int imgIndex = 0; imgIndex < 32; ++imgIndex) {
			spriteImages[imgIndex] = null;
			imageStatus[imgIndex] = -1;
		}

		// resource id in bits 8-15, chunk index in bits 0-7
		imageSources[24] = 230555649;
		imageSources[25] = 50462724;
		imageSources[26] = 37748741;
		imageSources[27] = 37748742;
		imageSources[28] = 959119360;
		imageSources[29] = 72089603;
		imageSources[30] = 29687815;
		imageSources[31] = 151126018;
		// Builds the menu renderer from the static menu data and the strings just read, so it
		// needs strings to be loaded first.
		menu= new TextLayout(LevelData.menus,strings);
		menu.setEngine(this);
	 	// If the canvas cannot be created, screenWidth and screenHeight stay 0 and overlayPixels
	 	// below gets length 0.
	 	try {
			screen=CanvasProvider.getInstance();
			screen.setEngine(this);
			canvas=screen;
			portrait=true;
			//Fetch resolution
			screenWidth=screen.logicalWidth();
			screenHeight=screen.logicalHeight();
			// Recomputes portrait from the physical canvas size; a wider-than-tall canvas also
			// sets pauseRequested.
			checkResize(canvas.getWidth(),canvas.getHeight());
		} catch (Exception ex) {}
		// One ARGB int per logical pixel; the new array is all zero and therefore fully
		// transparent.
		overlayPixels = new int[screenWidth * screenHeight];
		for (int p = 0; p < overlayPixels.length; ++p) {
			overlayPixels[p] |= 0;
		}
		random = new Random(System.currentTimeMillis());

		// Array slots only; loadSound creates each player when it is first needed.
		players = new Player[4];
		volumeControls = new VolumeControl[4];
		gameState=0;
		overlayMode=0;
	}

	protected void startApp() throws MIDletStateChangeException {
		try {
			// The started guard makes a resume after pauseApp a no-op, so no second game thread is
			// created and display is not set again.
			if (!started) {
				started = true;
				display=Display.getDisplay(this);
				Display.getDisplay(this).setCurrent(canvas);	
				running=true;
				display.callSerially(this);			
				gameThread = new Thread(this);
				gameThread.start();				
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void playerUpdate(Player player, String event, Object eventData) {
		// When a clip ends its resources are released. Only the music slot reloads and restarts,
		// and only while musicLooping is set; updateMusic then starts it only if music is
		// requested outside gameState 5.
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				player.deallocate();
			} catch (Exception ex) {
			}
			if(player==players[0] && musicLooping){
				loadSound(0);
				updateMusic();
			}
		}
	}

	/**
	 * Outside gameState 5 with music requested, creates the music player if slot 0 is empty and
	 * starts it unless it is already started. In state 5 it stops the music when it is prefetched
	 * or started.
	 */
	public final void updateMusic(){
		if (players == null) {
			return;
		}
		int resultState;
		if(gameState!=5){
			if (musicRequested) {
				if ((resultState = getPlayerState(0)) == 0) {
					loadSound(0);
				}
				if (resultState != 4) {
					startPlayer(0);
					return;
				}
			}
		}
		else{
			// music is stopped while playing a level
			if (musicRequested && ((resultState = getPlayerState(0)) == 3 || resultState == 4)) {
				stopPlayer(0);
			}
		}
	}

	/** 0: no player, 1: unrealized, 2: realized, 3: prefetched, 4: started, 5: closed */
	public static int getPlayerState(int index) {
		// Callers must pass 0 to 3 on a non-null players array; an empty slot reports 0, so
		// callers can tell "not loaded" from a player state.
		if (players[index] == null) {
			return 0;
		}
		int lentity;
		switch (players[index].getState()) {
			case Player.CLOSED:
				lentity=5;
			break;
			case Player.UNREALIZED:
				lentity=1;
			break;
			case Player.REALIZED:
				lentity=2;
			break;
			case Player.PREFETCHED:
				lentity=3;
			break;
			case Player.STARTED:
				lentity=4;
			break;
			default:
				lentity=-1;
		}
		return	lentity;
	}

	/**
	 * Drops the references only. The player is not closed here, so a caller that needs it stopped
	 * should call stopPlayer first.
	 */
	public final void freeSound(int index) {		
		players[index] = null;
		volumeControls[index] = null;
		System.gc();
	}

	/**
	 * Index 0 to 3 picks the MIDI file. Any other index leaves is null, so createPlayer throws and
	 * the exception is printed. A failure at any step skips the steps after it, for example the
	 * volume or the listener; the finally then closes the stream, and a null stream is caught.
	 */
	public final void loadSound(int index) {
		InputStream is = null;
		try {
			switch (index) {
				case 0:
					is = new DataInputStream(getClass().getResourceAsStream("/res/music.mid"));
					break;
				case 1:
					is = new DataInputStream(getClass().getResourceAsStream("/res/win.mid"));
					break;
				case 2:
					is = new DataInputStream(getClass().getResourceAsStream("/res/fail.mid"));
					break;
				case 3:
					is = new DataInputStream(getClass().getResourceAsStream("/res/blocked.mid"));
					break;
				default:
					break;
			}			
			players[index] = Manager.createPlayer(is,"audio/midi");
			players[index].realize();
			volumeControls[index] = (VolumeControl) (players[index].getControl("VolumeControl"));
			volumeControls[index].setLevel(volume);
			players[index].addPlayerListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				is.close();
			} catch (Exception ex) {
			}
			System.gc();
		}
	}

	/**
	 * Restarting from the prefetched state goes through deallocate and then prefetch again. An
	 * empty slot throws inside this try, and the exception is printed; musicLooping has already
	 * been set for slot 0 by then.
	 */
	public final void startPlayer(int index) {
		try {
			if (getPlayerState(index) != 4) {
				if(index==0) musicLooping=true;
				if (getPlayerState(index) == 3) {
					players[index].deallocate();
				}
				players[index].prefetch();
				players[index].start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Static so pauseApp and the settings menu can call it. On an empty slot the exception is
	 * thrown before the flags change, so musicLooping and musicStopped keep their values.
	 */
	public  static void stopPlayer(int index) {
		try {
			players[index].stop();
			players[index].deallocate();
			
			if(index==0) musicLooping=false;
			musicStopped=true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**MAIN THREAD RUN*/
	public void run() {
		// Only the thread stored in gameThread keeps looping; exitGame nulls gameThread and clears
		// running, which ends the loop at its next check.
		Thread me = Thread.currentThread();
		try {
			while ((gameThread == me) && running) {
				updateDone=false;
				// Input is latched once per frame in this order. Presses queued since the last
				// frame become pressedKeys and join heldKeys, then queued releases leave heldKeys. A
				// key pressed and released within one frame is seen by wasPressed this frame but
				// is never held.
				synchronized (this) {
					// Same monitor as the synchronized queueKeyPress and queueKeyRelease, so a key
					// event cannot land halfway through the latch.
					pressedKeys=pendingKeys;
					heldKeys|=pressedKeys;
					pendingKeys=0;
					releasedKeys=keyEvents;
					heldKeys&=~releasedKeys;
					keyEvents=0;
				}
				frameStart=System.currentTimeMillis();
				tick();
				updateDone=true;
				// repaint waits in serviceRepaints, so the frame is drawn before the timing below
				// runs.
				repaint();	
				// pauseRequested is set by pauseApp and by checkResize on a landscape canvas. It
				// is consumed here once, after the frame has been drawn.
				if(pauseRequested){
					pauseRequested=false;
					if(gameState==5 && pendingAction==5){
						pendingAction=9;
						// Turns the level-state pause into pendingAction 9 and opens menu 4.
						menu.open((byte)4,1);									
					}
				}
				// wait until the frame time has passed
				while ((System.currentTimeMillis() - frameStart) < 60L){
				}
				try {
					Thread.sleep(10L);
				} catch (Exception ex) {}
				Thread.yield();
			}
		} catch (Exception ex) {
		}
	}

	protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
		// Settings are written before running is cleared; the name is saved separately by
		// saveName.
		saveSettings();
		running = false;
		Display.getDisplay(this).setCurrent(null);
	}
	
	protected void pauseApp() {
		stopPlayer(0);
		pauseRequested = true;
	}
	
	public final void exitGame() {
		try {
			// running is cleared after the try as well, so the loop stops even if destroyApp
			// throws. The statics are nulled after that.
			destroyApp(false);
			notifyDestroyed();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		running=false;
		graphics=null;
		screen=null;
		canvas=null;
		display=null;
		gameThread=null;
	}
	
	public static int getImageWidth(int id) {
		// sprites holds the packed sprite descriptors read by drawTile, with width in byte 3
		// and height in byte 4. Ids outside the table give 0.
		if(id>=0 && id<LevelData.sprites.length){
			return (int)((LevelData.sprites[id]>>24)&0xff);
		}
		return 0;
	}
	
	/**
	 * Height is byte 4 of the same packed descriptor.
	 */
	public static int getImageHeight(int id) {
		if(id>=0 && id<LevelData.sprites.length){
			return (int)((LevelData.sprites[id]>>32)&0xff);
		}
		return 0;
	}

	/** sprite bytes: image, anchor x, anchor y, width, height, offset x, offset y */
	public static void drawTile(long sprite, int x, int y, int w, int h) {
		// Each field is one unsigned byte, and bits 56 to 63 are not used. The clip window is the
		// sprite box moved back by its offset, and the whole sheet is drawn so that sheet pixel
		// (anchorX, anchorY) lands at the window corner. Example: anchor (10,5), size 20x12,
		// offset 0, x=50, y=40 gives clip (50,40,20,12) and image origin (40,35). w and h trim
		// that many pixels off the right and bottom; if the box is trimmed to nothing or lies off
		// screen, nothing is drawn.
		int	 img = (int)((sprite) & 0xff);
		int anchorX = (int)((sprite >> (8)) & 0xff);
		int anchorY = (int)((sprite >> (16)) & 0xff);
		int  sw=(int)((sprite >> (24)) & 0xff);
		int sh=(int)((sprite >> (32)) & 0xff);
		int sox=(int)((sprite >> (40)) & 0xff);
		int soy=(int)((sprite >> (48)) & 0xff);		
		if ( img>= 0 && clipToScreen(null, x-sox, y-soy, sw-w, sh-h)) {
			drawImageAnchored(img, x-anchorX-sox, y-anchorY-soy);
		}
	}

	public final void drawSprite(int spriteGroup, int x, int y) {
		// Each packed int holds the sprite id in bits 0 to 7, a signed x offset in bits 8 to 15
		// and a signed y offset in bits 16 to 23. The shift pairs sign-extend those bytes; for
		// example 0x00FE0503 draws sprite 3 at (x+5, y-2).
		for (int spriteIndex = 0; spriteIndex < LevelData.spriteParams[spriteGroup].length; ++spriteIndex) {
			int spriteId = LevelData.spriteParams[spriteGroup][spriteIndex] & 0xff;
			int offsetX = x+(LevelData.spriteParams[spriteGroup][spriteIndex]<<16>>24);
			int offsetY = y+(LevelData.spriteParams[spriteGroup][spriteIndex]<<8>>24);
			drawTile(LevelData.sprites[spriteId], offsetX, offsetY, 0, 0);
		}
	}

	public static void drawImage(int img, int x, int y, int anchor) {
		// img must be 0 to 31. A slot that has not loaded is skipped without error, so drawing can
		// start before loading ends.
		if (spriteImages != null && spriteImages[img] != null)
			graphics.drawImage(spriteImages[img], x, y, anchor);
	}

	public static void drawImageAnchored(int img, int x, int y) {
		drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A null g means the static graphics set by renderScene.
	 */
	public static boolean clipToScreen(Graphics g, int x, int y, int w, int h) {
		return setClipRect(g, x, y, w, h, screenWidth, screenHeight);
	}

	public static boolean setClipRect(Graphics g, int x, int y, int w, int h, int maxX, int maxY) {
		// The rectangle is cut to 0..maxX by 0..maxY. For example, x=-5 and w=20 becomes x=0 and
		// w=15, and x=170 and w=20 with maxX 176 becomes w=6. false means the clip was not changed
		// and the caller should not draw.
		if (x >= maxX || y >= maxY) {
			return false;
		}
		if (w == 0 || h == 0) {
			return false;
		}
		// negative offset
		if (x < 0) {
			w += x;
			if ( w <= 0) return false;
			x = 0;
		}
		if (y < 0) {
			h += y;
			if (h <= 0) return false;
			y = 0;
		}
		if (x + w > maxX) {
			w = maxX - x;
		}
		if (y + h > maxY) {
			h = maxY - y;
		}
		if (g == null) {
			graphics.setClip(x, y, w, h);
		} else {
			g.setClip(x, y, w, h);
		}
		return true;
	}

	public final void renderScene(Graphics g) {
		// Paints that arrive while tick is running draw nothing. graphics is then set to this
		// paint's context, so the static draw helpers use it.
		if(!updateDone)return;
		graphics = g;

		if(gameState==1){
			graphics.setColor(0xffffff);
			clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth,screenHeight);
			if(spriteImages[0]!=null)
				drawSprite(4, screenWidth>>1, screenHeight>>1);
		}
		else if(gameState==2){
			clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawPanel(graphics, 17);
		}
		else if(gameState==3){
			clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
			drawImage(1, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER|Graphics.HCENTER);
		}
		else if(gameState==5||gameState==4||gameState==6){
			renderFrame(graphics);
		}

		// Resets the clip after renderFrame so the buttons and overlay may use the whole logical
		// screen.
		clipToScreen(graphics, 0, 0, screenWidth, screenHeight);

		// DRAW TOUCH BUTTONS
		if(buttons.regions!=null)
		for (int b = 0; b < buttons.regions.length; b++) {
			if (buttons.regions[b]==null || buttons.regions[b].index == -1)
				continue;
			
			// Actions 117 to 121 draw an image pair, using the higher image id when the region is
			// held.
			switch (buttons.regions[b].index) {

			case 117:
				if (buttons.regions[b].held) {
					drawImageAnchored(20, buttons.regions[b].startX, buttons.regions[b].startY);
				} else {
					drawImageAnchored(19, buttons.regions[b].startX, buttons.regions[b].startY);
				}
				break;
				
			case 118:
				if (buttons.regions[b].held) {
					drawImageAnchored(22, buttons.regions[b].startX, buttons.regions[b].startY);
				} else {
					drawImageAnchored(21, buttons.regions[b].startX, buttons.regions[b].startY);
				}
				break;
				
			case 119:
				if (buttons.regions[b].held) {
					drawImageAnchored(16, buttons.regions[b].startX, buttons.regions[b].startY);
				} else {
					drawImageAnchored(15, buttons.regions[b].startX, buttons.regions[b].startY);
				}
				break;
				
			case 120:
				if (buttons.regions[b].held) {
					drawImageAnchored(18, buttons.regions[b].startX, buttons.regions[b].startY);
				} else {
					drawImageAnchored(17, buttons.regions[b].startX, buttons.regions[b].startY);
				}
				break;
				
			case 121:
				if (buttons.regions[b].held) {
					drawImageAnchored(10, buttons.regions[b].startX, buttons.regions[b].startY);
				} else {
					drawImageAnchored(9, buttons.regions[b].startX, buttons.regions[b].startY);
				}
				break;
				
			default:
				// Other held regions copy a region-sized block from the top-left of
				// highlightPixels, read with a row length of screenWidth.
				if(highlightPixels != null && buttons.groupId != 4 && buttons.regions[b].held){
					//Render a quick frame
					graphics.drawRGB(highlightPixels, 0, screenWidth, buttons.regions[b].startX, buttons.regions[b].startY, 
									buttons.regions[b].endX - buttons.regions[b].startX, 
									buttons.regions[b].endY - buttons.regions[b].startY, true);
				}				
				break;
			}
		}

		// RENDER OVERLAY
		if (overlayPixels != null && overlayMode != 0) {
			// Drawn after the touch buttons so that it covers them too.
			clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
			graphics.drawRGB(overlayPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
		}
		// landscape orientation: show only the message lines
		if(!portrait){
			// On a wide canvas the whole physical canvas is filled black and only landscapeLines
			// is shown, centred. The start y allows a 3-pixel gap per line; for example two
			// 12-pixel lines on a 176-pixel canvas start at (176-27)>>1 = 74.
			int x, y;
			setClipRect(graphics, 0, 0, canvas.getWidth(), canvas.getHeight(), canvas.getWidth(), canvas.getHeight());        
			graphics.setColor(0);
			graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			if (landscapeLines != null) {
				x = canvas.getWidth() >> 1;
				y = (canvas.getHeight() - (landscapeLines.length * BitmapFont.getLineHeight() + (landscapeLines.length - 1) * 3)) >> 1;
				for (int line = 0; line < landscapeLines.length; ++line) {
					textRenderer.drawStringAligned(graphics, landscapeLines[line].toString(), x, y, canvas.getWidth(),canvas.getHeight(),Graphics.TOP | Graphics.HCENTER);
					y += BitmapFont.getLineHeight();
				}
			}        
		}
	}

	public final void paintScene(Graphics g) {
		renderScene(g);
	}

	public static void repaint() {
		// serviceRepaints blocks until the paint is done, which is what lets run treat drawing as
		// part of the frame.
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Bits accumulate until run moves them into pressedKeys, so two presses in one frame are both
	 * seen.
	 */
	public final synchronized void queueKeyPress(int key) {
		pendingKeys |= keyMask(key);
	}
	
	public final synchronized void queueKeyRelease(int key) {
		keyEvents = heldKeys;
		keyEvents |=keyMask(key);
	}

	/**
	 * Maps a key code to its input mask bit.
	 **/
	public static int keyMask(int key) {
		// Digits 48 to 57 map to 0x20 through 0x4000, '*' (42) to 0x8000 and '#' (35) to 0x10000,
		// and negative codes get their own bits. Bit 31 is added to every result, so even an
		// unmapped key yields a non-zero mask. Combined masks such as 0x81 test a negative code
		// and a digit together.
		int extern = 0;
		switch (key) {
			case -999:
				extern |= 0x80000;
				break;
			case -7:
				extern |= 0x40000;
				break;
			case -6:
				extern |= 0x20000;
				break;
			case -5:
				extern |= 0x10;
				break;
			case -4:
				extern |= 0x4;
				break;
			case -3:
				extern |= 0x8;
				break;
			case -2:
				extern |= 0x2;
				break;
			case -1:
				extern |= 0x1;
				break;
			case 35:
				extern |= 0x10000;
				break;
			case 42:
				extern |= 0x8000;
				break;
			case 48:
				extern |= 0x20;
				break;
			case 49:
				extern |= 0x40;
				break;
			case 50:
				extern |= 0x80;
				break;
			case 51:
				extern |= 0x100;
				break;
			case 52:
				extern |= 0x200;
				break;
			case 53:
				extern |= 0x400;
				break;
			case 54:
				extern |= 0x800;
				break;
			case 55:
				extern |= 0x1000;
				break;
			case 56:
				extern |= 0x2000;
				break;
			case 57:
				extern |= 0x4000;
				break;
			default:
				break;
		}
		return extern | 0x80000000;
	}

	public final boolean isHeld(int mask) {
		// True if any bit of mask is held, so one mask can test several keys at once.
		return (heldKeys & mask) != 0;
	}

	public final boolean wasPressed(int mask) {
		return (pressedKeys & mask) != 0;
	}

	public final void clearKeys() {
		// Drops both the queued and the latched state, so even a release already queued is
		// forgotten.
		pendingKeys=0;
		pressedKeys=0;
		heldKeys=0;
		keyEvents=0;
		releasedKeys=0;
	}

	/** Edits the player name: up/2 and down/8 change the letter, left/4 and right/6 move the cursor */
	public final void handleNameInput() {
		// 129 (0x81) is up or key 2, and 8194 (0x2002) is down or key 8. The letter index wraps at
		// both ends of alphabet and is stored per cursor position.
		if (wasPressed(129)) {
			letterIndex--;
			if (letterIndex < 0) {
				letterIndex = LevelData.alphabet.length - 1;
			}
			menu.cells[1].lines[0].setCharAt(cursorPos, LevelData.alphabet[letterIndex]);
			letterIndices[cursorPos] = letterIndex;
			return;
		}
		if (wasPressed(8194)) {
			letterIndex++;
			if (letterIndex > LevelData.alphabet.length - 1) {
				letterIndex = 0;
			}
			menu.cells[1].lines[0].setCharAt(cursorPos, LevelData.alphabet[letterIndex]);
			letterIndices[cursorPos] = letterIndex;
			return;
		}
		// 520 is 0x208, matching key code -3 or digit 4, and 2052 is 0x804, matching key code -4
		// or digit 6. The cursor stays between 0 and 5, and moving it reloads letterIndex from the
		// letter stored at the new position.
		if (wasPressed(520)) {
			if (cursorPos > 0) {
				cursorPos--;
				letterIndex = letterIndices[cursorPos];
				blinkOn = true;
				return;
			}
		} else if (wasPressed(2052) && cursorPos < 5) {
			cursorPos++;
			letterIndex = letterIndices[cursorPos];
			blinkOn = true;
		}
	}

	/** Reads the data of the given level (1-based) from the level map */
	protected static byte[] loadLevel(int level) {
		// Level data is a run of entries, each a two-byte big-endian length followed by that many
		// bytes; the loop skips whole entries until it reaches the requested one. A level below 1
		// returns null. Past the end of the file both length reads return -1, which gives 65535,
		// and the copy loop stops at the end, so the result is an empty array. The finally closes
		// the resource on every path.
		try {
			openResource("/levels.map");
			DataInputStream dis = new DataInputStream(resourceStream);
			for (int index = 0; index < level; index++) {
				int size = dis.read() << 8 & 0xff00 | dis.read() & 0xff;
				if (index + 1 == level) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream(262);
					int count = 0;
					int character;
					while (count != size && (character = dis.read()) != -1) {
						count++;
						buf.write(character);
					}
					return buf.toByteArray();
				}
				dis.skip(size);
			}
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			closeResource();
		}
	}

	public static long now() {
		return System.currentTimeMillis();
	}	

	public final void saveName() {
		try {
			// The record is two UTF strings, the name and then the id, in the order loadName reads
			// them. Record 1 is replaced if it exists, otherwise the first record is added. Any
			// failure is ignored.
			RecordStore store = RecordStore.openRecordStore(userStore, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(48);
			DataOutputStream dos;
			dos = new DataOutputStream(baos);
			dos.writeUTF(playerName.toString());
			dos.writeUTF(playerId.toString());
			byte[] record;
			record = baos.toByteArray();
			System.gc();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public final void loadName() {
		RecordStore store = null;
		try {
			// Empty stored strings leave the current buffers as they are. If the store does not
			// exist, store stays null and the close in finally throws an exception that is caught.
			store = RecordStore.openRecordStore(userStore, false);
			if (store.getNumRecords() > 0) {
				byte[] record;
				record = new byte[store.getRecordSize(1)];
				store.getRecord(1, record, 0);
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				String s1,s2;
				s1 = dis.readUTF();
				if (s1 != null && s1.length()>0) {
					playerName.delete(0, playerName.length());
					playerName.append(s1);
				}
				s2 = dis.readUTF();
				if (s2 != null && s2.length()>0) {
					playerId.delete(0, playerId.length());
					playerId.append(s2);
				}
				dis.close();
				bais.close();
			}
		} catch (Exception ex) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	public static void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore(settingsStore, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(48);
			DataOutputStream dos;

			dos = new DataOutputStream(baos);
			
			// The flag byte keeps sound in bit 0, effects in bit 1 and vibration in bit 2; sound
			// off with effects and vibration on gives 6. unlockedLevel, tutorialCount and volume
			// follow, one byte each, in the order loadSettings reads them.
			byte b;	
			b = 0;
			if (soundOn)
				b = 1;
			if (effectsOn)
				b |= 2;
			if (vibrationOn)
				b |= 4;
			dos.writeByte(b);
			dos.writeByte((byte)unlockedLevel);
			dos.writeByte((byte)tutorialCount);
			dos.writeByte(volume);
			byte[] record;
			record = baos.toByteArray();
			System.gc();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**RETRIEVE APP DATA*/
	public static void loadSettings() {
		// -1 marks "not read". Both the catch and the finally replace it with 60, so a missing
		// store or a failed read still gives a usable volume. The flags are decoded only after all
		// four bytes have been read, so a short record leaves them unchanged.
		volume=-1;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(settingsStore, false);
			if (store.getNumRecords() > 0) {
				byte[] record = new byte[store.getRecordSize(1)];
				store.getRecord(1, record, 0);
				
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				byte b;	
				b = dis.readByte();
				unlockedLevel=dis.readByte();
				tutorialCount=dis.readByte();
				volume=dis.readByte();
				
				soundOn = (b & 0x01) == 0x01;
				effectsOn = (b & 0x02) == 0x02;
				vibrationOn = (b & 0x04) == 0x04;
				dis.close();
				bais.close();
			}
		} catch (Exception ex) {
			// default volume
			if (volume == -1) {
				volume = 60;
			}
		}
		finally{
			if (volume == -1) {
				volume = 60;
			}
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	public static void openResource(String file) throws Exception {
		// "/res" is prefixed to every path, so "/l" opens /res/l. A missing resource leaves
		// resourceStream null, and the next read throws.
		resourceStream = instance.getClass().getResourceAsStream("/res" + file);
	}

	public static int readInt() throws Exception {
		// Big-endian int. At the end of the stream each read returns -1, and the masks turn that
		// into 0xffffffff, which loadNextImage treats as the end of the pack.
		int a = (resourceStream.read() << 24)&0xff000000;
		a |= (resourceStream.read() << 16)&0x00ff0000;
		a |= (resourceStream.read() << 8)&0x0000ff00;
		a |= (resourceStream.read())&0x000000ff;
		return a;
	}

	public static void closeResource() {
		try {
			resourceStream.close();
		} catch (Exception ex) {
		}
		// Cleared so a later read cannot use the closed stream; each load must call openResource
		// again.
		resourceStream = null;
		System.gc();
	}

	public static void skipResource(int size) throws Exception {
		resourceStream.skip(size);
	}

	public static int readResource(byte[] buffer, int start, int size) throws Exception {
		// Copies up to size bytes and returns how many it got. An early end or an IO error gives a
		// smaller count rather than an exception.
		int done = 0;
		try {
			int character;
			while (done < size && (character = resourceStream.read()) != -1) {
				buffer[start + done] = (byte)character;
				++done;
			}
		} catch (IOException iOException) {
		}
		return done;
	}

	public static void unloadImage(int imgId){
		spriteImages[imgId] = null;
		// -1 keeps the slot from being reloaded until reserveImage is called for it again.
		imageStatus[imgId] = -1;
		System.gc();
	}

	public static boolean reserveImage(int imgId) {
		// Only unloaded slots are reserved. Resetting currentResourceId makes the next
		// loadNextImage rescan from the first pack, and loadProgress restarts from 0.
		if (spriteImages[imgId] == null) {
			imageStatus[imgId] = 0;	
			currentResourceId=-1;
			requestCount++;
			loadProgress=0;
			return true;
		}
		return false;
	}

	public static void loadAllImages() {
		try {
			while (loadNextImage() != -1);
			loadProgress=0;
		} catch (Exception ex) {
		}
	}

	/**Loads the next reserved image; returns -1 when nothing is left to load*/
	public static synchronized int loadNextImage() throws Exception {
		// Opens the pack of the first reserved slot that has a non-zero source. Pack ids above 40
		// open file id-40 but keep the raw id for matching; for example, source 0x2C01 names pack
		// 44, opens /res/4 and matches chunk 1.
		if (currentResourceId == -1) {
			for (int i = 0; (i < imageStatus.length) && (currentResourceId == -1); ++i) {
				if (imageStatus[i] == 0 && imageSources[i] > 0) {
					// take out the resource position (from bit 8 to bit 15)
					int resourceFile;
					currentResourceId = resourceFile = (imageSources[i] >> 8)&0xff;
					if (currentResourceId > 40) {
						resourceFile -= 40;
					}
					try {
						openResource("/" + Integer.toString(resourceFile));
					} catch (Exception ex) {
						currentResourceId = -1;
						throw ex;
					}
					chunkIndex = 0;
				}
			}
		}
		// Chunks are read strictly in order and chunkIndex counts them. A chunk owned by a
		// reserved slot is decoded and the call returns. Any other chunk is skipped, so each call
		// loads at most one image. For example, a slot with source 0x0203 waits until the fourth
		// chunk of pack 2.
		if (currentResourceId != -1) {
			// load chunks from native resources
			while (true) {
				int imgSize;
				if ((imgSize = readInt()) == -1) {
					// never return to this resource once resource ended
					currentResourceId = -1;
					closeResource();
					return 0;
				}
				// validate the chunk id
				for (int i = 0; i < imageStatus.length; ++i) {
					if (imageStatus[i] == 0 && imageSources[i] > 0) {
						// take out resource and chunkIndex
						int resource = (imageSources[i] >> 8)&0xff;
						int chunk = imageSources[i]&0xff;
						if (resource == currentResourceId && chunk == chunkIndex) {
							// image found, load from chunk
							byte[] img = new byte[imgSize];
							readResource(img, 0, imgSize);
							try {
								// A decode failure is printed, but the slot is still marked done
								// with a null image, so drawImage skips it.
								spriteImages[i] = Image.createImage(img, 0, imgSize);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							System.gc();
							imageStatus[i] = -1;
							loadProgress++;
							chunkIndex++;
							return 0;
						}
					}
				}
				// match not found, skip this chunk
				skipResource(imgSize);
				chunkIndex++;
			}
		}
		// proceed loading java resources
		for (int i = 0; i < imageStatus.length; ++i) {
			// Entries with source 0 load from the path held in strings at the same index.
			// openResource prefixes "/res", so that path needs a leading slash.
			if (imageStatus[i] == 0 && imageSources[i] == 0 && spriteImages[i] == null) {
				try {
					String url = strings[i];
					System.gc();
					openResource(url);
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					int character;
					while ((character = resourceStream.read()) != -1) {
						buf.write(character);
					}
					closeResource();
					byte[] img = buf.toByteArray();
					System.gc();
					Image newImg;
					newImg = Image.createImage(img, 0, img.length);
					System.gc();
					spriteImages[i] = newImg;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				imageStatus[i] = -1;
				loadProgress++;
				return 0;
			}
		}
		return -1;
	}

	public final int randomInt(int mod) {
		// Clearing the sign bit keeps the result between 0 and mod-1; a mod of 0 throws
		// ArithmeticException.
		return (random.nextInt() & 0x7FFFFFFF) % mod;
	}

	public static void clearBuffer(StringBuffer buf) {
		if (buf != null && buf.length()>0) {
			buf.delete(0, buf.length());
		}
	}

	/**
	 * Appends rather than replaces, so callers clear the line first. The length of src is returned
	 * even when index is out of range, and a null src throws.
	 */
	public static int setLine(StringBuffer[] dest, int index, String src) {
		if (dest != null && -1 < index && index < dest.length) {
			dest[index].append(src);
		}
		return src.length();
	}
	
	public final void showOverlayIn() {
		// Starts fully opaque and only records the mode; the fading is left to code that reads
		// overlayMode and overlayAlpha.
		overlayMode = 1;
		overlayAlpha = 0xff;
	}
	
	public final void showOverlayOut(byte forcedNextState) {
		// Starts transparent and keeps the target state in overlayParam for the code that ends the
		// fade.
		overlayParam = forcedNextState;
		overlayMode = 2;
		overlayAlpha = 0x0;
	}

	/** Apply alpha to existing imagery  */
	public static void tintPixels(int[] pixels, int alpha) {
		// Only the alpha byte is replaced; the colour bits are kept. The loop works inward from
		// both ends, so the middle pixel of an odd-length array is never changed; for example,
		// with 5 pixels, index 2 keeps its alpha.
		int alphaPre = (alpha << 24)&0xff000000;
		if (pixels != null) {
			int pixelsCount = pixels.length;
			for (int i = 0; i < (pixelsCount >> 1); ++i) {
				pixels[i] = (pixels[i]&0x00ffffff) | alphaPre;
				pixels[pixelsCount - i - 1] = (pixels[pixelsCount - i - 1]&0x00ffffff) | alphaPre;
			}
		}
	}

	/**
	 * A square canvas counts as portrait. Landscape also sets pauseRequested, which run acts on
	 * after its next frame.
	 */
	public final void checkResize(int w, int h) {
		portrait = true;
		if (w > h) {
			portrait = false;
		}
		if (!portrait) {
			pauseRequested=true;
		}
	}

	public final void handleAction(int action, int id, int flags) {
		// action names the menu that is open and id the chosen item. Most choices only start an
		// overlay-out toward a state number, so the state change happens once that transition
		// finishes.
		switch (action) {
		case 0:
			if(id==1){
				showOverlayOut((byte)12);
				return;
			}
			if(id==2){
				showOverlayOut((byte)10);
				return;
			}
			if(id==3){
				showOverlayOut((byte)6);
				return;
			}
			if(id==4){
				showOverlayOut((byte)8);
				return;
			}
			if(id==5){
				showOverlayOut((byte)4);
				return;
			}
			if(id==6){
				showOverlayOut((byte)2);
				return;
			}
			if(id==7){
				showOverlayOut((byte)0);
				return;
			}
			break;	
		case 1:		
			switch(id){
				case 1:showOverlayOut((byte)19);
				break;					
				case 2:showOverlayOut((byte)1);
				break;		
			}
			return;
		case 2:
			// left soft key or fire confirms the entered name
			if ( (flags & 0x20010) != 0){
				clearBuffer(scratch);
				scratch.append(menu.cells[1].lines[0].toString());
				if (scratch.toString().trim().length() > 0) {
					clearBuffer(playerName);
					playerName.append(scratch.toString());
					saveName();
					if(nextState==4){
						showOverlayOut((byte)14);
						return;
					}
					stateTime=now();
					gameState=nextState;
					return;
				}
				showOverlayOut((byte)17);
				return;
			}
			break;
		case 3:
			showOverlayOut((byte)18);
			return;
		case 4:
			switch(id){
				case 1:showOverlayOut((byte)32);
				break;		
				case 2:restartLevel();
				break;	
				case 3:showOverlayOut((byte)28);
				break;
				case 4:showOverlayOut((byte)19);
				break;		
			}
			return;
		case 5:
			{
				// The item at maxColumnWidth-3 leaves the level list. Any other id selects level
				// id, capped at 46; for example id 12 enters level 12 and id 50 enters level 46.
				if(id==menu.maxColumnWidth-3){
					showOverlayOut((byte)11);
					return;
				}
				int level;
				if ((level = id - 1) > 45) {
					level = 45;
				}
				enterLevel(level + 1, false);
				return;
			}
		case 6:
			switch(id){
				case 1:showOverlayOut((byte)13);
				break;		
				case 2:showOverlayOut((byte)15);
				break;	
				case 3:showOverlayOut((byte)48);
				break;
				case 4:showOverlayOut((byte)9);
				break;		
			}
			return;
		case 7:
			switch(id){
				case 1:showOverlayOut((byte)38);
				break;		
				case 2:showOverlayOut((byte)37);
				break;	
			}
			return;
		case 8:
			switch(id){
				case 1:showOverlayOut((byte)41);
				break;		
				case 2:showOverlayOut((byte)42);
				break;				
			}
			return;
		case 9:
			switch(id){
				case 1:
					// Only this sound menu saves the choice at once; the choice in action 10 is
					// written later, when settings are saved.
					soundOn=true;
					musicRequested=true;
					updateMusic();
					break;		
				case 2:
					soundOn=false;
					musicRequested=false;
					stopPlayer(0);
					break;	
			}
			saveSettings();
			showOverlayOut((byte)16);
			return;
		case 10:
			switch(id){
				case 1:
					musicRequested=true;
					soundOn=true;
					break;		
				case 2:
					musicRequested=false;
					soundOn=false;
					break;	
			}
			showOverlayOut((byte)20);
			return;
		case 11:
			showOverlayOut((byte)49);
			break;
		default:
			break;
		}
	}

	public final void handleBack(int action) {
		// A back press maps the menu to the state its transition returns to. Menu 10 also turns
		// sound off, and menus without a case do nothing.
		switch (action) {
		case 0:
			showOverlayOut((byte)0);
			return;
		case 1:
			showOverlayOut((byte)1);
			return;
		case 5:
			showOverlayOut((byte)11);
			return;
		case 6:
			showOverlayOut((byte)9);
			return;
		case 7:
			showOverlayOut((byte)37);
			return;
		case 8:
			showOverlayOut((byte)42);
			return;
		case 9:
			showOverlayOut((byte)16);
			break;
		case 10:
			musicRequested=false;
			soundOn=false;
			showOverlayOut((byte)20);
			return;
		default:
			break;
		}
	}

	public final void putRequestParams(byte mode) {
		// These parameters go into every request; mode 0 then adds the score fields and mode 1 the
		// entry count.
		analytics.putIntParam("mode", mode);
		analytics.putParam("ll", "LEADERBOARD_ID");
		analytics.putParam("lvl", "total");
		analytics.putParam("part", getAppProperty("PK"));
		analytics.putParam("u", "boxit2");
		analytics.putParam("p", "SERVICE_PASSWORD");
		analytics.putParam("evt", "Box It! 2");
		analytics.putIntParam("cid", 0);
		analytics.putParam("v", getAppProperty("MIDlet-Version"));
		switch (mode) {
		case 0:
			// The player id is sent only once one is known, either from the record store or from
			// an earlier reply.
			if (playerId.length() > 0) {
				analytics.putParam("id", playerId.toString());
			}
			analytics.putIntParam("ctrl", 0);
			if (playerName != null && playerName.length() > 0) {
				analytics.putParam("n", playerName.toString().trim());
			}
			analytics.putIntParam("s0", totalScore);
			analytics.putIntParam("s1", currentLevel);
			// Uses the device name from the application descriptor, or "NA" when the property is
			// absent.
			if (getAppProperty("Target-Dev") != null) {
				analytics.putParam("hw", getAppProperty("Target-Dev"));
				return;
			}
			analytics.putParam("hw", "NA");
			return;
		case 1:
			analytics.putIntParam("count", 10);
			break;
		default:
			break;
		}
	}

	/**
	 * Mode 0 reads the submit reply and mode 1 the leaderboard list. For mode 1, strings[103] is
	 * rebuilt as rows "n. name^score" joined by '|', with at most ten rows and a score that does
	 * not parse shown as 0; for example ("AAA","120") and ("BBB","x") give "1. AAA^120|2. BBB^0".
	 */
	public final void parseScores(byte mode, Vector values) {
		Enumeration entries = values.elements();
		int user = 0;
		boolean finished = false;
		if (mode == 1) {
			strings[103]=("");
		}
		while (entries.hasMoreElements() && !finished) {
			KeyValuePair entry = (KeyValuePair)entries.nextElement();
			switch (mode) {
			case 0:
				if (entry.key.equals("id")) {
					playerId.delete(0, playerId.length());
					playerId.append(entry.value);
				}
				if (entry.key.equals("place")) {
					int number = -1;
					try {
						// The place is zero-based and shown plus one, and a value that does not
						// parse shows strings[116]. Entry 114 keeps its text up to the first
						// ':', or nothing without one. Example: "X:" with place 4 gives "X: 5||"
						// followed by entry 115.
						number = Integer.parseInt(entry.value) + 1;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					strings[114]=strings[114]
													.substring(0,strings[114].indexOf(':') + 1)
													+ " " + (number != -1?new Integer(number).toString():strings[116]) 
													+ "||" + strings[115];
				}
				break;
			case 1:
				clearBuffer(playerNames[user]);
				playerNames[user].append(entry.key);
				int score = -1;
				try {
					score = Integer.parseInt(entry.value);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (score != -1) {
					playerScores[user] = Integer.parseInt(entry.value);
				} else {
					playerScores[user] = 0;
				}
				if(user==0){				
					strings[103]=(user + 1) + ". " + playerNames[user].toString() + "^" + playerScores[user];
				}else{
					strings[103]=(strings[103])+"|" + (user + 1) + ". " + playerNames[user].toString() + "^" + playerScores[user];
				}
				finished = (++user== 10);
				break;
			default:
				break;
			}
		}
	}

	/** Pointer pressed on a touch region */
	public final void handleRegionPress(byte type, byte id) {
		// Only type 1 reacts on touch-down. Its arrows press the key codes they release in
		// handleRegionTap or handleRegionLeave, so a held touch arrow acts like a held key.
		switch (type) {
		case 1:
			switch (id) {
			case 117:
				queueKeyPress(-3);
				return;
			case 118:
				queueKeyPress(-4);
				return;
			case 119:
				queueKeyPress(-1);
				return;
			case 120:
				queueKeyPress(-2);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/** Pointer released on a touch region */
	public final void handleRegionTap(byte type, byte id) {
		// In type 1, arrows release their key, 121 presses -6, and any other region clears all
		// keys. In type 2, a tapped row goes to menu.currentRow and is selected with -6, while 126 and
		// 127 scroll up and down. Regions 124 and 125 press -6 and -7.
		switch (type) {
		case 1:
			switch (id) {
			case 117:
				queueKeyRelease(-3);
				return;
			case 118:
				queueKeyRelease(-4);
				return;
			case 119:
				queueKeyRelease(-1);
				return;
			case 120:
				queueKeyRelease(-2);
				return;
			case 121:
				queueKeyPress(-6);
				return;
			default:
				clearKeys();
				return;
			}
		case 2:
			switch (id) {
			case 117:
				queueKeyPress(-3);
				return;
			case 118:
				queueKeyPress(-4);
				return;
			case 119:
			case 126:
				queueKeyPress(-1);
				return;
			case 120:
			case 127:
				queueKeyPress(-2);
				return;
			default:
				if (menu != null) {
					menu.currentRow = id;
				}
				queueKeyPress(-6);
				return;
			}
		case 3:
			switch (id) {
			case 124:
				queueKeyPress(-6);
				break;
			case 125:
				queueKeyPress(-7);
				break;
			case 126:
				queueKeyPress(-1);
				break;
			case 127:
				queueKeyPress(-2);
				break;
			default:
				break;
			}
			return;
		case 4:
			switch (id) {
			case 124:
				queueKeyPress(-6);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/** Pointer moved off a held touch region */
	public final void handleRegionLeave(byte type, byte id) {
		switch (type) {
		case 1:
			switch (id) {
			case 117:
				queueKeyRelease(-3);
				return;
			case 118:
				queueKeyRelease(-4);
				return;
			case 119:
				queueKeyRelease(-1);
				return;
			case 120:
				queueKeyRelease(-2);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}
	
	/**
	 * Builds the touch regions for the given screen group
	 * @param activeGroup Group of regions to build
	 */
	public final void buildButtons(byte activeGroup) {
		// Each group rebuilds every region from scratch. Region actions are the index values that
		// renderScene draws and that the handleRegion methods dispatch on: 117 to 121 for arrows,
		// 124 and 125 for the footer soft keys, 126 and 127 for scrolling, and row numbers for
		// menu rows.
		buttons.reset();
		switch(activeGroup){
			case 1:
				buttons.addRegion((byte)1, (byte)121, softX, softY, softX + getImageWidth(44), softY + getImageHeight(44), true);
				return;
			case 2:
				if (menu != null) {
					// upRegion and downRegion hold the indices returned by addRegion for the up
					// and down scroll regions, or -1 when there are none. updateScrollButtons
					// reads them.
					menu.upRegion = -1;
					menu.downRegion = -1;
					int itemTop;
					// Rows start where the used height is centred in the menu area. For example,
					// originY 20, areaHeight 200 and usedHeight 120 give 60; two 12-pixel title
					// lines then add 12+10+12, and 25 more makes 119.
					itemTop = menu.originY + ((menu.areaHeight - menu.usedHeight) >> 1);
					
					if (menu.firstColumnSet) {
						for (int line = menu.cells[0].firstLine; line <= menu.cells[0].lastLine; ++line) {							
							if (line != menu.cells[0].firstLine) {
								itemTop += 10;
							}
							itemTop += BitmapFont.getLineHeight();
						}
						itemTop+=25;
					}
					
					// Menus 2 and 11 get arrow regions beside the first row instead of row
					// regions. Menu 2 also gets 119 above and 120 below the right arrow.
					if (menu.menuId == 2) {
						int arrowTop = itemTop - ((getImageHeight(49) - BitmapFont.getLineHeight()) >> 1);
						buttons.addRegion((byte)2, (byte)117,
								7, arrowTop, getImageWidth(49) + 7, arrowTop + getImageHeight(49), true);
						buttons.addRegion((byte)2, (byte)118, screenWidth - getImageWidth(50) - 7, arrowTop,
								screenWidth - 7, arrowTop + getImageHeight(50), true);
						buttons.addRegion((byte)2, (byte)119, screenWidth - getImageWidth(47) - 7, arrowTop - 10 - getImageHeight(47), 
								screenWidth - 7, arrowTop - 10, true);
						buttons.addRegion((byte)2, (byte)120, screenWidth - getImageWidth(48) - 7, arrowTop + getImageHeight(50) + 10,
								screenWidth - 7, arrowTop + getImageHeight(50) + 10 + getImageHeight(48), true);
					} 
					else if (menu.menuId == 11) {
						int arrowTop = itemTop - ((getImageHeight(49) - BitmapFont.getLineHeight()) >> 1);
						buttons.addRegion((byte)2, (byte)117,
								7, arrowTop, getImageWidth(49) + 7, arrowTop + getImageHeight(49), true);
						buttons.addRegion((byte)2, (byte)118, screenWidth - getImageWidth(49) - 7, arrowTop,
								screenWidth - 7, arrowTop + getImageHeight(49), true);
					} else {
						// Every line of a row gets its own region with the row number as its
						// action. Lines are 10 pixels apart, and rows get 10 pixels more after
						// their last line.
						int startX =  menu.originX + ((menu.areaWidth - menu.maxTitleWidth) >> 1);
						menu.upRegion = buttons.addRegion((byte)2, (byte)126,
								screenWidth - getImageWidth(42) - 14, itemTop - 10, screenWidth, itemTop + getImageHeight(42) + 10, false);
						if (menu.firstRow > 1) {
							buttons.setVisible(menu.upRegion, true);
						}
						for (int cell = menu.firstRow; cell <= menu.lastRow; ++cell) {
							for (int line = menu.cells[cell].firstLine; line <= menu.cells[cell].lastLine; ++line) {
								if (line != menu.cells[cell].firstLine) {
									itemTop += 10;
								}
								buttons.addRegion((byte)2, (byte)cell, startX - 7, itemTop - 5,
										startX + menu.maxTitleWidth + 7, itemTop + BitmapFont.getLineHeight() + 5, true);
								itemTop += BitmapFont.getLineHeight();
							}
							itemTop += 10;
						}
						menu.downRegion = buttons.addRegion((byte)2, (byte)127,
								screenWidth - getImageWidth(43) - 14, itemTop - getImageHeight(43) - 20,
								screenWidth, itemTop, false);
						if (menu.lastRow < menu.maxColumnWidth-3) {
							buttons.setVisible(menu.downRegion, true);
						}
					}
					if (menu.titleText.length() > 0) {
						// The left soft key region spans the title width plus 14 pixels at the
						// bottom-left corner; the right one mirrors it at the bottom-right.
						int top = screenHeight - 20 - BitmapFont.getLineHeight();
						buttons.addRegion((byte)2, (byte)124, 0, 
								top, 0 + menu.titleWidth + 14, screenHeight, true);
					}
					if (menu.valueText.length() > 0) {
						int left = screenWidth - menu.valueWidth - 14;
						int top = screenHeight - 20 - BitmapFont.getLineHeight();
						buttons.addRegion((byte)2, (byte)125,
								left, top, screenWidth, screenHeight, true);
						return;
					}
				}
				break;
			case 3:
				{
					prevButton = -1;
					nextButton = -1;
					int upLeft = screenWidth - getImageWidth(42) - 14;
					// The panel box starts where contentHeight is centred in the area. Title lines
					// add their height with 3-pixel gaps, plus 5 before and 10 after.
					int boxTop = areaY + ((areaHeight - contentHeight) >> 1);
					if (titleLineCount > 0) {
						boxTop += 5;
						for (int line = 0; line < titleLineCount; ++line) {
							if (line != 0) boxTop += 3;
							boxTop += BitmapFont.getLineHeight();
						}
						boxTop += 10;
					}
					prevButton = buttons.addRegion((byte)3, (byte)126, upLeft, boxTop - 10, screenWidth, boxTop + getImageHeight(42) + 10, false);
					int downLeft = screenWidth - getImageWidth(43) - 14;
					int bottom = screenHeight - 6 - BitmapFont.getLineHeight() - 10;
					nextButton = buttons.addRegion((byte)3, (byte)127, downLeft, bottom - getImageHeight(43) - 10, screenWidth, bottom + 10, false);
					// The next-page region is shown only before the last page. The previous-page
					// region starts hidden and is left to later code.
					if (pageIndex < pageCount - 1) {
						buttons.setVisible(nextButton, true);
					}
					if (leftLabel.length() > 0) {
						int top = screenHeight - BitmapFont.getLineHeight() - 6;
						buttons.addRegion((byte)3, (byte)124, 0, top, 0 + footerLeftWidth + 14, screenHeight, true);
					}
					if (rightLabel.length() > 0) {
						int left = screenWidth - footerRightWidth - 14;
						int top = screenHeight - BitmapFont.getLineHeight() - 6;
						buttons.addRegion((byte)3, (byte)125, left, top, screenWidth, screenHeight, true);
						return;
					}
					break;
				}
			case 4:
				// One region covers the whole screen, so any tap presses -6 through
				// handleRegionTap.
				buttons.addRegion((byte)4, (byte)124, 0, 0, screenWidth, screenHeight, true);
				break;
			default:
				break;
		}
	}

	/** Updates the scroll buttons of the menu and shifts the row regions on scroll */
	public final void updateScrollButtons(int keys) {
		// Row 1 is the first row and maxColumnWidth-3 the last, the same bounds buildButtons uses
		// to show or hide these regions.
		if (menu.firstRow == 1) {
			buttons.setVisible(menu.upRegion, false);
		} else if (!buttons.isVisible(menu.upRegion)) {
			buttons.setVisible(menu.upRegion, true);
		}
		if (menu.lastRow == menu.maxColumnWidth - 3) {
			buttons.setVisible(menu.downRegion, false);
		} else if (!buttons.isVisible(menu.downRegion)) {
			buttons.setVisible(menu.downRegion, true);
		}
		// When menuId is 5, row regions hold row numbers as actions. Scrolling shifts every
		// action except -1, 126 and 127 by one, keeping each region on the row now shown there.
		if (menu.menuId == 5 && buttons.regions != null) {
			// up / key 2
			if ((keys & 0x81) != 0) {
				for (int b = 0; b < buttons.regions.length; b++) {
					if (buttons.regions[b] != null && buttons.regions[b].index != -1 && buttons.regions[b].index != 126 && buttons.regions[b].index != 127) {
						buttons.regions[b].index--;
					}
				}
			// down / key 8
			} else if ((keys & 0x2002) != 0) {
				for (int b = 0; b < buttons.regions.length; b++) {
					if (buttons.regions[b] != null && buttons.regions[b].index != -1 && buttons.regions[b].index != 126 && buttons.regions[b].index != 127) {
						buttons.regions[b].index++;
					}
				}
			}
		}
	}

	/**
	 * Resumes music when opening the given menu and rebuilds the menu buttons.
	 * Music start is postponed while sound is deferred.
	 */
	public final void onMenuOpened(byte menuId){
		// Menus 0 and 11 resume music unless sound is deferred, in which case soundDeferred
		// records the request. Group 2 buttons are always rebuilt.
		if(menuId==0||menuId==11){
			if(deferSound){
				soundDeferred=true;
			} 
			else{
				updateMusic();
			}
		}
		buildButtons((byte)2);
	}

	public abstract long wrapText(StringBuffer[] dest, String src, int width);
}

/*
 * Abstract MIDlet base that runs the game loop and holds the state the concrete game shares: input
 * bit masks, image and sound loading, record-store persistence, touch-button layouts and menu
 * command routing. startApp starts a thread whose run loop latches key bits, calls the subclass's
 * tick, renders into an offscreen image through renderFrame and repaints the canvas. Images are
 * requested by marking slots with loadImageSlot. loadNextImage then pulls them in one at a time,
 * either from numbered pack files under /res or from the path held in strings at the slot's index.
 * Touch buttons from ButtonPanel reach the game as synthetic key codes through handleKeyDown and
 * handleKeyUp, so game logic reads taps and hardware keys the same way. Much of the state is
 * static and reached through instance, which the constructor assigns first.
 */
package com.mellebex.javame.boxit2;

import InnerActiveSDK.IASDK;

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
 * Subclasses supply resetGame, tick, selectLevel, paintGame, paintTextPage and wrapText. The
 * constant tables used here (spriteInfo, SPRITE_GROUPS, NAME_CHARS, MENU_DATA) come through the
 * GameData interface.
 */
public abstract class BoxItMidlet extends MIDlet implements Runnable, GameData, PlayerListener
{
	public static BitmapFont fontRenderer;
	/**
	 * Key state as bit masks from keyCodeToMask. pressKey ORs into newKeys from input callbacks.
	 * Each frame, run moves newKeys into currentKeys, which holds this frame's presses only, and
	 * into heldKeys, which keeps them until released. It also moves queuedKeys into releasedKeys
	 * and removes those bits from heldKeys.
	 */
	public int  newKeys = 0,
				currentKeys = 0,
				heldKeys = 0,
				queuedKeys = 0,
				releasedKeys = 0;
	protected static Image[] tileImages;
	/**
	 * Parallel to tileImages by slot. imageCodes holds the pack code for slots loaded from a pack,
	 * or 0 for slots loaded by path from strings. imageStates is 0 while a slot waits for
	 * loadNextImage and -1 otherwise.
	 */
	protected static int[] imageCodes,
						   imageStates;
	public static BoxItMidlet instance;
	/**
	 * Text table of 120 entries read from /res/l in the constructor; it also holds image paths by
	 * slot index and the strings rewritten by parseServerFields.
	 */
	public static String[] strings;
	static GameCanvas screen;
	static Canvas canvas;
	static Display display;
	static int screenWidth,
			   screenHeight;
	static Thread gameThread;
	static StringBuffer[] nameBuffers;
	static int[] scores;
	static StringBuffer scratchBuffer;
	public StringBuffer playerName,
						   playerId;
	public int[] nameCharIndexes;
	public int nameCursor,
			   charIndex;
	public byte nextState,
				returnPage;
	public int returnItem, statePhase;
	static long stateTimestamp;
	private long frameStart;
	static long secondTimestamp,
								lastClock;
	static int spareR;
	static boolean running = false,
				   frameReady,
				   soundOn = false,
				   vibrateOn = false,
				   hintsOn = true,
				   leftHanded = true;
	static byte menuReturnPage;
	static int score,
			   threeStarCount,
			   twoStarCount,
			   oneStarCount;
	static int level = 1,
			   stepCount = 1,
			   progress = 0;
	static int topLine;
	/**
	 * gameState picks what renderFrame draws: 1 a white screen with sprite group 4, 2 a black
	 * screen with paintTextPage, 3 image slot 1 centred, 4 to 6 paintGame. State 5 also makes
	 * playMusic stop track 0 instead of starting it.
	 */
	static int gameState,
		   pendingState;
	/**
	 * overlayMode 0 keeps screenPixels off the frame; showOverlayOpaque sets 1 with alpha 255, and
	 * showOverlay sets 2 with alpha 0 and records overlayArg.
	 */
	public byte overlayMode,
			    overlayArg;
	public int overlayAlpha;
	/**
	 * ARGB pixels, screenWidth by screenHeight, drawn with alpha over the whole frame while
	 * overlayMode is nonzero; tintPixels can rewrite their alpha.
	 */
	public int[] screenPixels;
	
	public static Graphics graphics;
	private Random random;
	public static boolean musicPlaying = false,
						  musicStopped = false,
						  loopMusic = false,
						  pauseRequested = false,
						  spareFlag,
						  deferMusic = false,
						  pendingMusicStart = false;
	public GameMenu board;
	public StringBuffer[] menuLines,
						  helpLines,
						  messageLines;
	public StringBuffer titleText, footerText;
	public int itemCount,
			   pageCount,
			   highlightRank,
			   pageIndex,
			   titleWidth,
			   footerWidth,
			   listHeight,
			   areaX,
			   listTop,
			   areaWidth,
			   listBottom;
	public boolean blinkOn;
	public byte textPage;
	public int spareO, upArrowIndex, downArrowIndex;
	
	/**
	 * Four MIDI players indexed as loadTrack maps them: 0 music, 1 win, 2 fail, 3 blocked.
	 * volumeControls uses the same indexes.
	 */
	public static Player[] players;
	public VolumeControl[] volumeControls;
	/**
	 * Volume level applied to each player as it is loaded; loadSettings sets 60 when none is
	 * stored.
	 */
	public static byte volume;
	boolean showTutorial = false;
	/**
	 * False while the canvas is taller than it is wide; renderFrame then covers the game with
	 * messageLines.
	 */
	public boolean landscape;
	/**
	 * Top-left corners of the on-screen buttons, each named by the tile index whose width and
	 * height size it in layoutButtons; layoutSoftKeys sets the 47 to 50 ones.
	 */
	protected int movesIconX, movesIconY, timeIconX, timeIconY, button44X, button44Y,
				  button45X, button45Y, button46X, button46Y, button49X, button49Y,
				  button50X, button50Y, button47X, button47Y, button48X, button48Y;
	public ButtonPanel buttonPanel;
	protected int[] overlayPixels;
	public Analytics tracker;
	/**
	 * Guards startApp so a second call, such as a resume after pauseApp, does not start the SDK or
	 * a second game thread.
	 */
	protected static boolean started = false;
	
	public abstract void resetGame();
	public abstract void tick() throws Exception;
	public abstract void selectLevel(int level, boolean retry);
	public abstract void paintGame(Graphics g);
	public abstract void paintTextPage(Graphics g, int anchor);
	
	public BoxItMidlet()
	{
		super();
		// Set before anything else because openResource, called below, reads instance.getClass().
		instance = this;
		musicPlaying = false;
		musicStopped = false;
		loopMusic = false;
		pauseRequested = false;
		
		deferMusic = false;
		pendingMusicStart = false;
		
		fontRenderer = new BitmapFont();
		tracker = new Analytics(this);
		tracker.setListener(this);
		buttonPanel = new ButtonPanel(39);
		buttonPanel.setListener(this);
		
		playerName = new StringBuffer(6);
		playerId = new StringBuffer(32);
		nameCharIndexes = new int[6];
		nameBuffers = new StringBuffer[10];
		
		for (int i = 0; i < nameBuffers.length; i++)
		{
			nameBuffers[i] = new StringBuffer(6);
		}
		
		StringBuffer spare = new StringBuffer(6);
		scores = new int[10];
		scratchBuffer = new StringBuffer(20);
		strings = new String[120];
		
		// The path "/l" becomes "/res/l" in openResource, and the file is read as 120 UTF strings
		// in order. A read failure leaves the remaining entries null and is ignored.
		try
		{
			openResource("/l");
			DataInputStream in = new DataInputStream(resourceStream);
			
			for (int i = 0; i < strings.length; i++)
			{
				strings[i] = in.readUTF();
			}
			
			closeResource();
		}
		catch (Exception ex)
		{
		}
		
		tileImages = new Image[32];
		imageCodes = new int[32];
		imageStates = new int[32];
		
		// Every slot starts empty and idle (-1). Slots 0 to 22 keep code 0, so loadNextImage loads
		// them from the path in strings at the same index; slots 23 to 31 come from pack files.
		for (int i = 0; i < 32; i++)
		{
			tileImages[i] = null;
			imageStates[i] = -1;
		}
		
		// byte 1 selects the resource pack, byte 0 the image's position in it
		imageCodes[23] = 0x19A40001;
		imageCodes[24] = 0x03780005;
		imageCodes[25] = 0x03400008;
		imageCodes[26] = 0x03430007;
		imageCodes[27] = 0x648B0000;
		imageCodes[28] = 0x05650003;
		imageCodes[29] = 0x03590006;
		imageCodes[30] = 0x09020002;
		imageCodes[31] = 0x04380004;
		
		// Built after strings is filled, since the menu receives that array.
		board = new GameMenu(GameData.MENU_DATA, strings);
		board.setListener(this);
		
		try
		{
			screen = Platform.createCanvas();
			screen.setGame(this);
			canvas = screen;
			// landscape is forced true first, then updateCanvasSize recomputes it from the
			// canvas's real size and requests a pause if the canvas is portrait.
			landscape = true;
			screenWidth = screen.getScreenWidth();
			screenHeight = screen.getScreenHeight();
			updateCanvasSize(canvas.getWidth(),
					 canvas.getHeight());
		}
		catch (Exception ex)
		{
		}
		
		// Offscreen frame that repaintFrame draws into through renderFrame and that blitOffscreen
		// copies out.
		offscreenImage = Image.createImage(screenWidth, screenHeight);
		offscreenGraphics = offscreenImage.getGraphics();
		screenPixels = new int[screenWidth * screenHeight];
		
		for (int i = 0; i < screenPixels.length; i++)
		{
			screenPixels[i] |= 0x00000000;
		}
		
		// Seeded with the current time, so randomInt differs between runs.
		random = new Random(now());
		players = new Player[4];
		volumeControls = new VolumeControl[players.length];
		gameState = 0;
		overlayMode = 0;
	}
	
	protected void startApp() throws MIDletStateChangeException
	{
		// A nonzero result from IASDK.start ends the MIDlet before the display or thread are set
		// up. Otherwise the canvas is shown and running is set before the thread starts, so the
		// loop condition in run holds. run is also queued once on the display's event thread with
		// callSerially.
		try
		{
			if (started)
			{
				return;
			}
			started = true;
			
			try
			{
				byte errCode;
				if ((errCode = IASDK.start(this)) != 0)
				{
					destroyApp(true);
					notifyDestroyed();
					return;
				}
				
				display = Display.getDisplay(this);
				Display.getDisplay(this).setCurrent(canvas);
				running = true;
				
				display.callSerially(this);
				
				gameThread = new Thread(this);
				gameThread.start();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void playerUpdate(Player player, String action, Object obj)
	{
		// Restarts track 0 from the beginning when it reaches its end while loopMusic is set.
		// loadTrack gives a fresh prefetched player, and playMusic starts it only if music is
		// still on and gameState is not 5.
		if (action == PlayerListener.END_OF_MEDIA && player == players[0] && loopMusic)
		{
			loadTrack(0);
			playMusic();
		}
	}
	
	/**
	 * Outside gameState 5 and with music on, this creates track 0 if no player exists and starts
	 * it unless it is already running. In gameState 5, a prefetched or started track 0 is stopped
	 * instead.
	 */
	public final void playMusic()
	{
		if (players == null)
		{
			return;
		}
		
		if (gameState != 5)
		{
			if (musicPlaying)
			{
				int playerState;
				
				// playerState is read before loadTrack, so a freshly loaded track still reads as
				// 0, which is not 4, and is started below.
				if ((playerState = getPlayerState(0)) == 0)
				{
					loadTrack(0);
				}
				
				if (playerState != 4)
				{
					startTrack(0);
				}
			}
		}
		else
		{
			int playerState;
			
			if (musicPlaying && ((playerState = getPlayerState(0)) == 3 || playerState == 4))
			{
				stopTrack(0);
			}
		}
	}
	
	/**
	 * Maps the media player state to the small codes used here: 0 no player, 1 unrealized, 2
	 * realized, 3 prefetched, 4 started, 5 closed, -1 anything else.
	 */
	public static int getPlayerState(int index)
	{
		if (players[index] == null)
		{
			return 0;
		}
		
		switch (players[index].getState())
		{
			case Player.CLOSED:
				return 5;
			case Player.UNREALIZED:
				return 1;
			case Player.REALIZED:
				return 2;
			case Player.PREFETCHED:
				return 3;
			case Player.STARTED:
				return 4;
		}
		
		return -1;
	}
	
	/**
	 * Closes and forgets one player and its volume control; loadTrack calls it first, so each
	 * index holds at most one player.
	 */
	public final void releasePlayer(int pnIndex)
	{
		if (players[pnIndex] != null)
		{
			players[pnIndex].close();
		}
		
		players[pnIndex] = null;
		volumeControls[pnIndex] = null;
		System.gc();
	}
	
	public final void loadTrack(int pnIndex)
	{
		DataInputStream in = null;
		
		try
		{
			releasePlayer(pnIndex);
			
			switch (pnIndex)
			{
				case 0:
					in = new DataInputStream(getClass().getResourceAsStream(
							 "/res/music.mid"));
					break;
				case 1:
					in = new DataInputStream(getClass().getResourceAsStream(
							 "/res/win.mid"));
					break;
				case 2:
					in = new DataInputStream(getClass().getResourceAsStream(
							 "/res/fail.mid"));
					break;
				case 3:
					in = new DataInputStream(getClass().getResourceAsStream(
							 "/res/blocked.mid"));
					break;
			}
			
			// An index outside 0..3 throws in releasePlayer above, and the exception is caught.
			// The player must be realized before its VolumeControl is fetched. The listener makes
			// track 0 loop through playerUpdate.
			players[pnIndex] = Manager.createPlayer(in, "audio/midi");
			players[pnIndex].realize();
			volumeControls[pnIndex] = (VolumeControl) players[pnIndex]
												.getControl("VolumeControl");
			volumeControls[pnIndex].setLevel(volume);
			players[pnIndex].prefetch();
			players[pnIndex].addPlayerListener(this);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception ex)
			{
			}
			
			System.gc();
		}
	}
	
	/**
	 * Only starting track 0 turns on loopMusic, so only the music track restarts at end of media.
	 * With no player at the index, the start call throws and the exception is printed.
	 */
	public final void startTrack(int pnIndex)
	{
		try
		{
			if (getPlayerState(pnIndex) != 4)
			{
				if (pnIndex == 0)
				{
					loopMusic = true;
				}
				
				players[pnIndex].start();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * musicStopped is set only when stop returns without an exception.
	 */
	public static void stopTrack(int pnIndex)
	{
		try
		{
			players[pnIndex].stop();
			musicStopped = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Each pass latches input under the same lock that pressKey and queueKeyRelease use, so key
	 * events arriving mid-frame land in the next frame. Example: a press of key -1 sets bit 1 in
	 * newKeys. The next pass copies it to currentKeys and heldKeys and clears newKeys, so
	 * wasKeyPressed sees it for one frame while isKeyHeld sees it until a release is latched. Any
	 * exception from tick ends the loop.
	 */
	public void run()
	{
		Thread thisThread = Thread.currentThread();
		
		try
		{
			while (gameThread == thisThread && running)
			{
				frameReady = false;
				synchronized (this)
				{
					currentKeys = newKeys;
					heldKeys |= currentKeys;
					newKeys = 0;
					
					releasedKeys = queuedKeys;
					heldKeys &= ~releasedKeys;
					queuedKeys = 0;
				}
				frameStart = now();
				
				tick();
				
				frameReady = true;
				
				repaintFrame();
				
				// A pause raised by pauseApp or by a portrait canvas is handled here once. During
				// play (gameState 5 with pendingState 5), pendingState becomes 9 and the menu
				// shows page 4 at item 1.
				if (pauseRequested)
				{
					pauseRequested = false;
					
					if (gameState == 5)
					{
						if (pendingState == 5)
						{
							pendingState = 9;
							board.showPage((byte) 4, 1);
						}
					}
				}
				
				// busy-wait until the frame has taken at least 60 ms
				while (now() - frameStart < 60)
				{
				}
				
				// The 10 ms sleep and the yield come after the wait, so each frame lasts at least
				// 70 ms and other threads get time to deliver input and paints.
				try
				{
					Thread.sleep(10);
				}
				catch (Exception ex)
				{
				}
				
				Thread.yield();
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	protected void destroyApp(boolean condition) throws MIDletStateChangeException
	{
		// Settings are written first; clearing running then ends the loop in run at its next
		// check.
		saveSettings();
		running = false;
		Display.getDisplay(this).setCurrent(null);
	}
	
	protected void pauseApp()
	{
		// Stops the music and leaves the rest of the pause to the next pass of run.
		stopTrack(0);
		pauseRequested = true;
	}
	
	public final void exitGame()
	{
		try
		{
			IASDK.exitApp();
			destroyApp(false);
			notifyDestroyed();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		
		// These statics are cleared even when the exit calls above threw.
		running = false;
		graphics = null;
		screen = null;
		canvas = null;
		display = null;
		gameThread = null;
	}
	
	public static int getTileWidth(int tileIndex)
	{
		// Width and height are bytes 3 and 4 of the packed spriteInfo entry, the same layout
		// drawSprite unpacks; an index out of range gives 0.
		if (tileIndex >= 0 && tileIndex < spriteInfo.length)
		{
			return (int) ((spriteInfo[tileIndex] >> 24) & 0xFF);
		}
		
		return 0;
	}
	
	public static int getTileHeight(int tileIndex)
	{
		if (tileIndex >= 0 && tileIndex < spriteInfo.length)
		{
			return (int) ((spriteInfo[tileIndex] >> 32) & 0xFF);
		}
		
		return 0;
	}
	
	public static void drawSprite(long spriteData, int x, int y, int cropX, int cropY)
	{
		// each byte of the sprite data holds one field
		int tileIndex = (int) (spriteData & 0xFF);
		int offsetX = (int) ((spriteData >> 8) & 0xFF);
		int offsetY = (int) ((spriteData >> 16) & 0xFF);
		int width = (int) ((spriteData >> 24) & 0xFF);
		int height = (int) ((spriteData >> 32) & 0xFF);
		int frameX = (int) ((spriteData >> 40) & 0xFF);
		int frameY = (int) ((spriteData >> 48) & 0xFF);
		
		if (tileIndex < 0)
		{
			return;
		}
		
		// The clip is the sprite's frame box at (x - frameX, y - frameY), shrunk on the right and
		// bottom by cropX and cropY and cut to the screen. The image is drawn a further offsetX
		// and offsetY up and left, so its parts outside the box are hidden. Nothing is drawn when
		// the box is empty or off screen.
		if (clipRect(null, x - frameX, y - frameY, width - cropX, height - cropY))
		{
			drawImageAt(tileIndex, (x - offsetX) - frameX, (y - offsetY) - frameY);
		}
	}
	
	public final void drawSpriteGroup(int spriteID, int x, int y)
	{
		// Each group entry packs the sprite index in bits 0 to 7 and signed x and y offsets in
		// bits 8 to 15 and 16 to 23, which the shift pairs sign-extend. Example: 0x00FE0305 draws
		// sprite 5 at (x + 3, y - 2).
		for (int i = 0; i < SPRITE_GROUPS[spriteID].length; i++)
		{
			int spriteIndex = SPRITE_GROUPS[spriteID][i] & 0xFF;
			int spriteX = x + (SPRITE_GROUPS[spriteID][i] << 16 >> 24);
			int spriteY = y + (SPRITE_GROUPS[spriteID][i] << 8 >> 24);
			drawSprite(spriteInfo[spriteIndex], spriteX, spriteY, 0, 0);
		}
	}
	
	public static void drawImage(int idx, int x, int y, int anchor)
	{
		// Draws to the static graphics set by renderFrame, and skips slots whose image has not
		// loaded yet, so callers need not wait for loadNextImage.
		if (tileImages != null && tileImages[idx] != null)
		{
			graphics.drawImage(tileImages[idx], x, y, anchor);
		}
	}
	
	public static void drawImageAt(int idx, int x, int y)
	{
		drawImage(idx, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static boolean clipRect(Graphics g, int x, int y, int w, int h)
	{
		return clipToBounds(g, x, y, w, h, screenWidth, screenHeight);
	}
	
	/**
	 * Cuts the rectangle to 0..clipWidth by 0..clipHeight and sets it as the clip on g, or on the
	 * static graphics when g is null. It returns false without touching the clip when nothing is
	 * left. Example: x = -10 with w = 30 on a 240-wide area gives x = 0, w = 20; x = 230 with w =
	 * 30 gives w = 10.
	 */
	public static boolean clipToBounds(Graphics g, int x, int y, int w, int h, int clipWidth, int clipHeight)
	{
		if (x >= clipWidth || y >= clipHeight || w == 0 || h == 0)
		{
			return false;
		}
		
		if (x < 0)
		{
			if ((w += x) <= 0)
			{
				return false;
			}
			
			x = 0;
		}
		
		if (y < 0)
		{
			if ((h += y) <= 0)
			{
				return false;
			}
			
			y = 0;
		}
		
		if ((x + w) > clipWidth)
		{
			w = clipWidth - x;
		}
		
		if ((y + h) > clipHeight)
		{
			h = clipHeight - y;
		}
		
		if (g == null)
		{
			graphics.setClip(x, y, w, h);
		}
		else
		{
			g.setClip(x, y, w, h);
		}
		
		return true;
	}
	
	public final void renderFrame(Graphics g)
	{
		// Draws nothing while run is inside a frame, from the start of the pass until tick has
		// returned. Layers go scene, touch buttons, screenPixels overlay, then the portrait
		// message screen, each covering the ones before.
		if (!frameReady)
		{
			return;
		}
		
		// The target becomes the static graphics that drawImage, clipRect with a null Graphics and
		// the sprite helpers draw to.
		graphics = g;
		
		if (gameState == 1)
		{
			graphics.setColor(0x00FFFFFF);
			clipRect(graphics, 0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			if (tileImages[0] != null)
			{
				// Sprite group 4 is drawn only once image slot 0 has loaded.
				drawSpriteGroup(4, screenWidth >> 1, screenHeight >> 1);
			}
		}
		else if (gameState == 2)
		{
			clipRect(graphics, 0, 0, screenWidth, screenHeight);
			graphics.setColor(0x00000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// 17 is Graphics.TOP | Graphics.HCENTER.
			paintTextPage(graphics, 17);
		}
		else if (gameState == 3)
		{
			clipRect(graphics, 0, 0, screenWidth, screenHeight);
			drawImage(1, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (gameState == 5 || gameState == 4 || gameState == 6)
		{
			paintGame(graphics);
		}
		
		clipRect(graphics, 0, 0, screenWidth, screenHeight);
		// Buttons 117 to 123 draw one image when pressed and a neighbouring slot when not. Any
		// other pressed button gets overlayPixels drawn over its rectangle, read from the array's
		// start with a row length of screenWidth, except while the panel's group is 4.
		if (buttonPanel.buttons != null)
		{
			for (int i = 0; i < buttonPanel.buttons.length; i++)
			{
				if (buttonPanel.buttons[i] == null)
				{
					continue;
				}
				
				if (buttonPanel.buttons[i].id == -1)
				{
					continue;
				}
				
				switch (buttonPanel.buttons[i].id)
				{
					case 117:
						if (buttonPanel.buttons[i].pressed)
						{
							drawImageAt(20, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						else
						{
							drawImageAt(19, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						
						break;
					case 118:
						if (buttonPanel.buttons[i].pressed)
						{
							drawImageAt(22, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						else
						{
							drawImageAt(21, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						
						break;
					case 119:
						if (buttonPanel.buttons[i].pressed)
						{
							drawImageAt(16, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						else
						{
							drawImageAt(15, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						
						break;
					case 120:
						if (buttonPanel.buttons[i].pressed)
						{
							drawImageAt(18, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						else
						{
							drawImageAt(17, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						
						break;
					case 121:
						if (buttonPanel.buttons[i].pressed)
						{
							drawImageAt(10, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						else
						{
							drawImageAt(9, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						
						break;
					case 122:
						if (buttonPanel.buttons[i].pressed)
						{
							drawImageAt(12, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						else
						{
							drawImageAt(11, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						
						break;
					case 123:
						if (buttonPanel.buttons[i].pressed)
						{
							drawImageAt(14, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						else
						{
							drawImageAt(13, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1);
						}
						
						break;
					default:
						if (overlayPixels != null && buttonPanel.group != 4 && buttonPanel.buttons[i].pressed)
						{
							graphics.drawRGB(overlayPixels, 0, screenWidth, buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y1, buttonPanel.buttons[i].x2 - buttonPanel.buttons[i].x1, buttonPanel.buttons[i].y2 - buttonPanel.buttons[i].y1, true);
						}
						
						break;
				}
			}
		}
		
		// Drawn only while an overlay mode is set, and after the buttons so it covers them.
		if (screenPixels != null && overlayMode != 0)
		{
			clipRect(graphics, 0, 0, screenWidth, screenHeight);
			graphics.drawRGB(screenPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
		}
		
		if (!landscape)
		{
			clipToBounds(graphics, 0, 0, canvas.getWidth(),
			   canvas.getHeight(), canvas
			   .getWidth(), canvas.getHeight());
			graphics.setColor(0x00000000);
			graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			
			if (messageLines != null)
			{
				int x = canvas.getWidth() >> 1;
				// The block height counts 5-pixel gaps between lines. Example: a 320-high canvas,
				// line height 20 and three lines give 3*20 + 2*5 = 70, so the first line starts at
				// (320 - 70) / 2 = 125.
				int y = (canvas.getHeight() - ((BitmapFont.lineHeight() * messageLines.length) + (5 * (messageLines.length - 1)))) >> 1;
				
				for (int i = 0; i < messageLines.length; i++)
				{
					fontRenderer.drawTextAligned(graphics, messageLines[i].toString(), x, y,
							canvas.getWidth(),
							canvas.getHeight(),
							Graphics.TOP | Graphics.HCENTER);
					y += BitmapFont.lineHeight();
				}
			}
		}
	}
	
	// Offscreen buffer used for double buffering
	private Image offscreenImage;
	private Graphics offscreenGraphics;
	
	public final void blitOffscreen(Graphics g)
	{
		// Copies the frame that repaintFrame built, at the origin of g.
		g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);	// display offscreen buffer
	}
	
	public final void repaintFrame()
	{
		renderFrame(offscreenGraphics);		// draw into offscreen buffer
		// serviceRepaints blocks until the queued paint has finished, so the next pass cannot
		// redraw the offscreen image while it is still being copied.
		canvas.repaint();
		canvas.serviceRepaints();
	}
	
	public final synchronized void pressKey(int key)
	{
		// Synchronized with the latch block in run; repeated presses of one key within a frame
		// merge into one bit.
		newKeys |= keyCodeToMask(key);
	}
	
	public final synchronized void queueKeyRelease(int key)
	{
		// Every held key is copied into the release set along with this one, so the next frame
		// clears all held keys, not just this key.
		queuedKeys = heldKeys;
		queuedKeys |= keyCodeToMask(key);
	}
	
	public static int keyCodeToMask(int key)
	{
		// Gives each device or numeric key code its own bit, and the return always sets bit 31, so
		// an unknown key yields 0x80000000 rather than 0. Checks combine masks: wasKeyPressed(129)
		// is the NUM2 bit 128 or the -1 bit 1.
		int result = 0;
		
		switch (key)
		{
			case -999:
				result = 524288;
				break;
			case -7:
				result = 262144;
				break;
			case -6:
				result = 131072;
				break;
			case -5:
				result = 16;
				break;
			case -4:
				result = 4;
				break;
			case -3:
				result = 8;
				break;
			case -2:
				result = 2;
				break;
			case -1:
				result = 1;
				break;
			case Canvas.KEY_POUND:
				result = 65536;
				break;
			case Canvas.KEY_STAR:
				result = 32768;
				break;
			case Canvas.KEY_NUM0:
				result = 32;
				break;
			case Canvas.KEY_NUM1:
				result = 64;
				break;
			case Canvas.KEY_NUM2:
				result = 128;
				break;
			case Canvas.KEY_NUM3:
				result = 256;
				break;
			case Canvas.KEY_NUM4:
				result = 512;
				break;
			case Canvas.KEY_NUM5:
				result = 1024;
				break;
			case Canvas.KEY_NUM6:
				result = 2048;
				break;
			case Canvas.KEY_NUM7:
				result = 4096;
				break;
			case Canvas.KEY_NUM8:
				result = 8192;
				break;
			case Canvas.KEY_NUM9:
				result = 16384;
				break;
		}
		
		return result | 0x80000000;
	}
	
	public final boolean isKeyHeld(int key)
	{
		// True when any bit of key is held, so a combined mask such as 0x81 matches either key.
		if ((heldKeys & key) != 0)
		{
			return true;
		}
		
		return false;
	}
	
	public final boolean wasKeyPressed(int key)
	{
		if ((currentKeys & key) != 0)
		{
			return true;
		}
		
		return false;
	}
	
	public final void clearKeys()
	{
		newKeys = 0;
		currentKeys = 0;
		heldKeys = 0;
		queuedKeys = 0;
		releasedKeys = 0;
	}
	
	public final void handleNameInput()
	{
		// 129 (NUM2 or key -1) steps back and 8194 (NUM8 or key -2) steps forward through
		// NAME_CHARS at nameCursor, wrapping at both ends. 520 (NUM4 or -3) and 2052 (NUM6 or -4)
		// move the cursor within 0..5 and restore that position's saved index. Only the first
		// matching key in this order acts in a frame. Example: from charIndex 0, a 129 press wraps
		// to NAME_CHARS.length - 1.
		if (wasKeyPressed(129))
		{
			charIndex--;
			
			if (charIndex < 0)
			{
				charIndex = NAME_CHARS.length - 1;
			}
			
			board.items[1].lines[0].setCharAt(nameCursor, NAME_CHARS[charIndex]);
			nameCharIndexes[nameCursor] = charIndex;
		}
		else if (wasKeyPressed(8194))
		{
			charIndex++;
			
			if (charIndex > NAME_CHARS.length - 1)
			{
				charIndex = 0;
			}
			
			board.items[1].lines[0].setCharAt(nameCursor, NAME_CHARS[charIndex]);
			nameCharIndexes[nameCursor] = charIndex;
		}
		else if (wasKeyPressed(520))
		{
			if (nameCursor > 0)
			{
				nameCursor--;
				charIndex = nameCharIndexes[nameCursor];
				blinkOn = true;
			}
		}
		else if (wasKeyPressed(2052))
		{
			if (nameCursor < 5)
			{
				nameCursor++;
				charIndex = nameCharIndexes[nameCursor];
				blinkOn = true;
			}
		}
	}
	
	// Each level in the map file is stored as a two-byte length followed by its data
	protected static byte[] loadLevelMap(int num)
	{
		// num counts from 1: the first num - 1 entries are skipped by their sizes and the num-th
		// is copied out, stopping early if the file ends. num of 0 or less, or a read error,
		// returns null, and finally closes the stream on every path. Example: with sizes 100 and
		// 120 and num 2, the first 100 data bytes are skipped and the next 120 are returned.
		try
		{
			openResource("/levels.map");
			DataInputStream in = new DataInputStream(resourceStream);
			
			for (int i = 0; i < num; i++)
			{
				// Big-endian size: bytes 0x01 0x06 give 262.
				int size = ((in.read() << 8) & 0x0000FF00) | (in.read() & 0x000000FF);
				
				if (i + 1 == num)
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream(262);
					int j = 0;
					int data;
					
					while (j != size)
					{
						if ((data = in.read()) != -1)
						{
							j++;
							out.write(data);
						}
						else
						{
							break;
						}
					}
					
					return out.toByteArray();
				}
				else
				{
					in.skip(size);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			closeResource();
		}
		
		return null;
	}
	
	public static long now()
	{
		return System.currentTimeMillis();
	}
	
	public final void saveProgress()
	{
		try
		{
			// Record 1 holds playerName then playerId as UTF strings. It is replaced when the
			// store already has a record, otherwise added as the first record. Failures are
			// ignored.
			RecordStore rms = RecordStore.openRecordStore(userStoreName, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream(48);
			DataOutputStream dout = new DataOutputStream(out);
			dout.writeUTF(playerName.toString());
			dout.writeUTF(playerId.toString());
			byte[] data = out.toByteArray();
			System.gc();
			
			if (rms.getNumRecords() > 0)
			{
				rms.setRecord(1, data, 0, data.length);
			}
			else
			{
				rms.addRecord(data, 0, data.length);
			}
			
			rms.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}
	
	public final void loadProgress()
	{
		try
		{
			// Opening with create false throws when the store does not exist, and that exception
			// is swallowed, leaving both buffers as they were.
			RecordStore rms = RecordStore.openRecordStore(userStoreName, false);
			
			if (rms.getNumRecords() > 0)
			{
				byte[] data = new byte[rms.getRecordSize(1)];
				rms.getRecord(1, data, 0);
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				DataInputStream din = new DataInputStream(in);
				String str;
				
				// Read in the order saveProgress writes them; an empty value leaves the current
				// buffer unchanged.
				if ((str = din.readUTF()) != null && str.length() > 0)
				{
					playerName.delete(0, playerName.length());
					playerName.append(str);
				}
				
				if ((str = din.readUTF()) != null && str.length() > 0)
				{
					playerId.delete(0, playerId.length());
					playerId.append(str);
				}
				
				din.close();
				in.close();
				rms.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	public static void saveSettings()
	{
		try
		{
			// flag bits, level, progress, volume
			RecordStore rms = RecordStore.openRecordStore(settingsStoreName, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream(48);
			DataOutputStream dout = new DataOutputStream(out);
			
			// Flags: 0x01 sound, 0x02 hints, 0x04 vibrate, 0x08 left-handed. level and progress
			// are written as single signed bytes, so they only round-trip within -128..127.
			byte bits = 0x0;
			
			if (soundOn)
			{
				bits = (byte) (bits | 0x01);
			}
			
			if (hintsOn)
			{
				bits = (byte) (bits | 0x02);
			}
			
			if (vibrateOn)
			{
				bits = (byte) (bits | 0x04);
			}
			
			if (leftHanded)
			{
				bits = (byte) (bits | 0x08);
			}
			
			dout.writeByte(bits);
			dout.writeByte((byte) level);
			dout.writeByte((byte) progress);
			dout.writeByte(volume);
			byte[] data = out.toByteArray();
			System.gc();
			
			if (rms.getNumRecords() > 0)
			{
				rms.setRecord(1, data, 0, data.length);
			}
			else
			{
				rms.addRecord(data, 0, data.length);
			}
			
			rms.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}
	
	public static void loadSettings()
	{
		// -1 marks the volume as unread. The finally turns it into 60 when there is no store, no
		// record, a read failure or a stored -1; the other settings keep their current values in
		// those cases.
		volume = -1;
		
		try
		{
			RecordStore rms = RecordStore.openRecordStore(settingsStoreName, false);
			
			if (rms.getNumRecords() > 0)
			{
				byte[] data = new byte[rms.getRecordSize(1)];
				rms.getRecord(1, data, 0);
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				DataInputStream din = new DataInputStream(in);
				byte bits = din.readByte();
				level = din.readByte();
				progress = din.readByte();
				volume = din.readByte();
				
				soundOn = (bits & 0x01) == 0x01;
				hintsOn = (bits & 0x02) == 0x02;
				vibrateOn = (bits & 0x04) == 0x04;
				leftHanded = (bits & 0x08) == 0x08;
				din.close();
				in.close();
				rms.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (volume == -1)
			{
				volume = 60;
			}
		}
	}
	
	private static String settingsStoreName = "set";
	private static String userStoreName = "user";
	static int currentImageCode;
	static InputStream resourceStream;
	static int imageIndex,
			   loadedCount,
			   loadTotal;
	protected int startLevel;
	protected boolean retrying;
	
	public static void openResource(String resourceName) throws Exception
	{
		// getResourceAsStream returns null for a missing resource rather than throwing, so a wrong
		// name only fails at the first read. resourceStream is shared, so only one resource can be
		// open at a time.
		resourceStream = instance.getClass().getResourceAsStream("/res" + resourceName);
	}
	
	public static int readResourceInt() throws Exception
	{
		// Big-endian int from four bytes. At end of stream each read returns -1, whose masked
		// bytes combine to 0xFFFFFFFF, so the result is -1, which loadNextImage treats as the end
		// of a pack.
		return (resourceStream.read() << 24 & 0xFF000000 | resourceStream.read() << 16 & 0x00FF0000 | resourceStream.read() << 8 & 0x0000FF00 | resourceStream.read() << 0 & 0x000000FF);
	}
	
	public static void closeResource()
	{
		try
		{
			resourceStream.close();
		}
		catch (Exception ex)
		{
		}
		
		resourceStream = null;
		System.gc();
	}
	
	public static void skipResource(int amount) throws Exception
	{
		resourceStream.skip(amount);
	}
	
	public static int readResourceBytes(byte[] data, int offset, int len) throws Exception
	{
		// Copies up to len bytes and stops at end of stream; it returns how many were stored, and
		// an IOException ends the copy with the count so far.
		int total = 0;
		
		try
		{
			int data2;
			
			for (; total < len && ((data2 = resourceStream.read()) != -1); total++)
			{
				data[offset + total] = (byte) data2;
			}
		}
		catch (IOException ex)
		{
		}
		
		return total;
	}
	
	public static void unloadImage(int id)
	{
		tileImages[id] = null;
		// Marking the slot idle also drops any pending load for it.
		imageStates[id] = -1;
		System.gc();
	}
	
	public static boolean loadImageSlot(int id)
	{
		// Marks an empty slot pending and clears currentImageCode so the next loadNextImage call
		// rescans. It returns false without queueing when the slot already holds an image.
		// loadTotal keeps counting across calls while loadedCount restarts from 0.
		if (tileImages[id] == null)
		{
			imageStates[id] = 0;
			currentImageCode = -1;
			loadTotal++;
			loadedCount = 0;
			return true;
		}
		
		return false;
	}
	
	public static void preloadImages()
	{
		try
		{
			// Repeats until loadNextImage reports nothing pending; an exception, such as from
			// opening a pack, stops preloading silently.
			do
			{
				if (loadNextImage() == -1)
				{
					break;
				}
			}
			while (true);
			
			loadedCount = 0;
		}
		catch (Exception ex)
		{
		}
	}
	
	public static synchronized int loadNextImage() throws Exception
	{
		// Loads at most one image per call and returns 0 while work may remain, or -1 when no slot
		// is pending. With no pack open, it opens the pack of the first pending slot that has a
		// positive code. The open stream, currentImageCode and imageIndex then persist between
		// calls, so later calls continue in the same pack.
		if (currentImageCode == -1)
		{
			for (int i = 0; i < imageStates.length; i++)
			{
				if (currentImageCode == -1)
				{
					if (imageStates[i] == 0)
					{
						if (imageCodes[i] > 0)
						{
							// Byte 1 names the pack file. Values above 40 open the file numbered
							// 40 lower but keep the full value for matching; for example, a byte
							// of 45 opens /res/5.
							int v = (imageCodes[i] >> 8) & 0x000000FF;
							if (((currentImageCode = v) > 40))
							{
								v -= 40;
							}
							
							try
							{
								openResource("/" + Integer.toString(v));
							}
							catch (Exception ex)
							{
								currentImageCode = -1;
								throw ex;
							}
							
							imageIndex = 0;
						}
					}
				}
			}
		}
		
		if (currentImageCode != -1)
		{
			// the pack file holds a sequence of length-prefixed images
			int imgLen;
			
			// An image is read only if a pending slot asks for this pack and this position.
			// Otherwise its bytes are skipped, and the position still advances so imageIndex stays
			// aligned with the file.
			while ((imgLen = readResourceInt()) != -1)
			{
				for (int i = 0; i < imageStates.length; i++)
				{
					if (imageStates[i] == 0)
					{
						if (imageCodes[i] > 0)
						{
							int v = (imageCodes[i] >> 8) & 0x000000FF;
							int m = imageCodes[i] & 0x000000FF;
							
							if (v == currentImageCode && m == imageIndex)
							{
								byte[] imgData = new byte[imgLen];
								readResourceBytes(imgData, 0, imgLen);
								
								try
								{
									tileImages[i] = Image.createImage(imgData, 0, imgData.length);
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
								
								System.gc();
								// The slot is marked done even when decoding failed, leaving its
								// image null.
								imageStates[i] = -1;
								loadedCount++;
								imageIndex++;
								return 0;
							}
						}
					}
				}
				
				skipResource(imgLen);
				imageIndex++;
			}
			
			// End of pack: close it and return 0 so the next call rescans for another pack.
			currentImageCode = -1;
			closeResource();
			return 0;
		}
		else
		{
			// Slots with code 0 load from a single file whose path is the strings entry at the
			// slot index.
			for (int i = 0; i < imageStates.length; i++)
			{
				if (imageStates[i] == 0)
				{
					if (imageCodes[i] == 0)
					{
						if (tileImages[i] == null)
						{
							try
							{
								String tmpPath = strings[i];
								System.gc();
								openResource(tmpPath);
								ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
								int tmpData;
								
								while ((tmpData = resourceStream.read()) != -1)
								{
									tmpOut.write(tmpData);
								}
								
								closeResource();
								byte tmpBuf[] = tmpOut.toByteArray();
								System.gc();
								Image img = Image.createImage(tmpBuf, 0, tmpBuf.length);
								System.gc();
								tileImages[i] = img;
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
							
							imageStates[i] = -1;
							loadedCount++;
							return 0;
						}
					}
				}
			}
			
			return -1;
		}
	}
	
	public final int randomInt(int max)
	{
		// Clearing the sign bit keeps the result in 0..max-1. Example: nextInt of -7 becomes
		// 2147483641, and % 10 gives 1. max must be positive.
		return (random.nextInt() & 0x7FFFFFFF) % max;
	}
	
	public static void clearBuffer(StringBuffer s)
	{
		if (s == null || s.length() <= 0)
		{
			return;
		}
		
		s.delete(0, s.length());
	}
	
	public static int appendToBuffer(StringBuffer[] s, int idx, String str)
	{
		if (s != null && -1 < idx && idx < s.length)
		{
			s[idx].append(str);
		}
		
		// Returns the length of str even when idx is out of range and nothing was appended.
		return str.length();
	}
	
	public final void showOverlayOpaque()
	{
		overlayMode = 1;
		overlayAlpha = 255;
	}
	
	public final void showOverlay(byte id)
	{
		// Mode 2 starts from alpha 0 and keeps id in overlayArg; stepping overlayAlpha and acting
		// on the id are left to the code that reads them.
		overlayArg = id;
		overlayMode = 2;
		overlayAlpha = 0;
	}
	
	public static void tintPixels(int[] pixels, int alpha)
	{
		int flip;
		// Only the low eight bits of alpha count. Example: 0x180 becomes 0x80000000, which turns
		// pixel 0xFF123456 into 0x80123456, colour kept.
		alpha &= 0x000000FF;
		alpha <<= 24;
		alpha &= 0xFF000000;
		
		if (pixels != null)
		{
			int num = pixels.length;
			
			// Works inward from both ends of the array at once.
			for (int i = 0; i < num >> 1; i++)
			{
				pixels[i] = pixels[i] & 0x00FFFFFF | alpha;
				flip = (num - i) - 1;
				pixels[flip] = pixels[flip] & 0x00FFFFFF | alpha;
			}
		}
	}
	
	public final void updateCanvasSize(int width, int height)
	{
		landscape = true;
		
		// A portrait canvas (width < height) turns landscape off, so renderFrame covers the
		// screen with messageLines and the game pauses. Equal sides count as landscape.
		if (width < height)
		{
			landscape = false;
		}
		
		if (!landscape)
		{
			pauseRequested = true;
		}
	}
	
	public final void handleCommand(int state, int item, int command)
	{
		// state is the menu page and item is the 1-based selected entry, mostly mapped to an
		// overlay id; states and items not listed do nothing.
		switch (state)
		{
			case 0:
				{
					switch (item)
					{
						case 1:
							showOverlay((byte) 12);
							break;
						case 2:
							showOverlay((byte) 10);
							break;
						case 3:
							showOverlay((byte) 6);
							break;
						case 4:
							showOverlay((byte) 8);
							break;
						case 5:
							showOverlay((byte) 4);
							break;
						case 6:
							showOverlay((byte) 2);
							break;
						case 7:
							showOverlay((byte) 0);
							break;
					}
					
					return;
				}
			
			case 1:
				{
					switch (item)
					{
						case 1:
							showOverlay((byte) 19);
							break;
						case 2:
							showOverlay((byte) 1);
							break;
					}
					return;
				}
			
			case 2:
				{
					// soft key or fire confirms the entered name
					if ((command & 0x20010) != 0)
					{
						clearBuffer(scratchBuffer);
						scratchBuffer.append(board.items[1].lines[0].toString());
						
						// The trimmed text only tests for a non-blank name; the untrimmed text is
						// what gets stored.
						if (scratchBuffer.toString().trim().length() > 0)
						{
							clearBuffer(playerName);
							playerName.append(scratchBuffer.toString());
							saveProgress();
							
							// A next state of 4 goes through overlay 14. Any other next state is
							// entered directly, with a fresh stateTimestamp.
							if (nextState == 4)
							{
								showOverlay((byte) 14);
							}
							else
							{
								stateTimestamp = now();
								gameState = nextState;
							}
						}
						else
						{
							showOverlay((byte) 17);
						}
					}
					
					return;
				}
			
			case 3:
				showOverlay((byte) 18);
				return;
			case 4:
				{
					switch (item)
					{
						case 1:
							showOverlay((byte) 32);
							break;
						case 2:
							resetGame();
							break;
						case 3:
							showOverlay((byte) 28);
							break;
						case 4:
							showAd();
							showOverlay((byte) 19);
							break;
					}
					
					return;
				}
			
			case 5:
				{
					// The entry at itemCount - 3 opens overlay 11. Every other entry selects a
					// level, clamped to 36: item 40 gives index 39, clamped to 35, so
					// selectLevel(36, false).
					if (item != (board.itemCount - 3))
					{
						int index = item - 1;
						index = index > 35 ? 35 : index;
						selectLevel(index + 1, false);
					}
					else
					{
						showOverlay((byte) 11);
					}
					
					return;
				}
			
			case 6:
				{
					switch (item)
					{
						case 1:
							showOverlay((byte) 13);
							break;
						case 2:
							showOverlay((byte) 15);
							break;
						case 3:
							showOverlay((byte) 48);
							break;
						case 4:
							showOverlay((byte) 9);
							break;
					}
					
					return;
				}
			
			case 7:
				{
					switch (item)
					{
						case 1:
							showOverlay((byte) 38);
							break;
						case 2:
							showOverlay((byte) 37);
							break;
					}
					
					return;
				}
			
			case 8:
				{
					switch (item)
					{
						case 1:
							showOverlay((byte) 41);
							break;
						case 2:
							showOverlay((byte) 42);
							break;
					}
					
					return;
				}
			
			case 9:
				{
					// Sound on or off takes effect at once and is saved; case 10 below only sets
					// the flags.
					switch (item)
					{
						case 1:
							soundOn = true;
							musicPlaying = true;
							playMusic();
							break;
						case 2:
							soundOn = false;
							musicPlaying = false;
							stopTrack(0);
							break;
					}
					
					saveSettings();
					showOverlay((byte) 16);
					return;
				}
			
			case 10:
				{
					switch (item)
					{
						case 1:
							musicPlaying = true;
							soundOn = true;
							break;
						case 2:
							musicPlaying = false;
							soundOn = false;
							break;
					}
					
					showOverlay((byte) 20);
					return;
				}
			
			case 11:
				showOverlay((byte) 49);
				return;
			default:
				return;
		}
	}
	
	public final void handleMenuAction(int command)
	{
		// 10 also clears the music and sound flags without stopping a track already playing;
		// commands not listed are ignored.
		switch (command)
		{
			case 0:
				showOverlay((byte) 0);
				return;
			case 1:
				showOverlay((byte) 1);
				return;
			case 5:
				showOverlay((byte) 11);
				return;
			case 6:
				showOverlay((byte) 9);
				return;
			case 7:
				showOverlay((byte) 37);
				return;
			case 8:
				showOverlay((byte) 42);
				return;
			case 9:
				showOverlay((byte) 16);
				return;
			case 10:
				musicPlaying = false;
				soundOn = false;
				showOverlay((byte) 20);
				return;
		}
	}
	
	public final void onPageShown(byte page)
	{
		// Pages 0 and 11 start music, or only set pendingMusicStart while deferMusic is on; every
		// page then gets its layout 2 buttons rebuilt.
		if (page == 0 || page == 11)
		{
			if (deferMusic)
			{
				pendingMusicStart = true;
			}
			else
			{
				playMusic();
			}
		}
		
		layoutButtons((byte) 2);
	}
	
	public final void handleKeyDown(byte state, byte key)
	{
		// In button state 1, pad buttons become key presses on touch down: 117 to -3, 118 to -4,
		// 119 to -1, 120 to -2, 122 to NUM5. Their releases come through handleKeyUp or
		// handleKeyCancel; 121 and 123 act only on release.
		switch (state)
		{
			case 1:
				switch (key)
				{
					case 117:
						pressKey(-3);
						break;
					case 118:
						pressKey(-4);
						break;
					case 119:
						pressKey(-1);
						break;
					case 120:
						pressKey(-2);
						break;
					case 122:
						pressKey(Canvas.KEY_NUM5);
						break;
				}
				
				return;
		}
	}
	
	public final void handleKeyUp(byte state, byte key)
	{
		// State 1 releases the pad keys pressed by handleKeyDown. There, 121 sends a -6 press, 123
		// switches handedness and rebuilds the pad, and any other button clears all key state.
		// States 2 to 4 act on release only, turning a tap into a single press.
		switch (state)
		{
			case 1:
				switch (key)
				{
					case 117:
						queueKeyRelease(-3);
						break;
					case 118:
						queueKeyRelease(-4);
						break;
					case 119:
						queueKeyRelease(-1);
						break;
					case 120:
						queueKeyRelease(-2);
						break;
					case 121:
						pressKey(-6);
						break;
					case 122:
						queueKeyRelease(Canvas.KEY_NUM5);
						break;
					case 123:
						// layoutSoftKeys must run before layoutButtons so the pad is rebuilt at
						// the new positions.
						leftHanded = !leftHanded;
						layoutSoftKeys();
						layoutButtons((byte) 1);
						break;
					default:
						clearKeys();
						break;
				}
				
				break;
			case 2:
				switch (key)
				{
					case 117:
						pressKey(-3);
						break;
					case 118:
						pressKey(-4);
						break;
					case 119:
					case 126:
						pressKey(-1);
						break;
					case 120:
					case 127:
						pressKey(-2);
						break;
					default:
						// Any other key here is an item button whose key is its item number; it
						// becomes the selection, and a -6 press confirms it.
						if (board != null)
						{
							board.selectedItem = key;
						}
						
						pressKey(-6);
						break;
				}
				
				break;
			case 3:
				switch (key)
				{
					case 124:
						pressKey(-6);
						break;
					case 125:
						pressKey(-7);
						break;
					case 126:
						pressKey(-1);
						break;
					case 127:
						pressKey(-2);
						break;
				}
				
				break;
			case 4:
				switch (key)
				{
					case 124:
						pressKey(-6);
						break;
				}
				
				break;
			default:
				break;
		}
	}
	
	public final void handleKeyCancel(byte state, byte key)
	{
		// Releases the state 1 pad keys when a touch is cancelled, so a key does not stay held.
		switch (state)
		{
			case 1:
				switch (key)
				{
					case 117:
						queueKeyRelease(-3);
						break;
					case 118:
						queueKeyRelease(-4);
						break;
					case 119:
						queueKeyRelease(-1);
						break;
					case 120:
						queueKeyRelease(-2);
						break;
					case 122:
						queueKeyRelease(Canvas.KEY_NUM5);
						break;
				}
				
				break;
		}
	}
	
	
	public final void layoutButtons(byte menuId)
	{
		// Clears the panel, then adds the buttons for one layout: 1 the seven-button pad, 2 the
		// menu in board, 3 the paged text list, 4 one button covering the whole screen.
		buttonPanel.clear();
		
		switch (menuId)
		{
			case 1:
				{
					// Uses the positions from layoutSoftKeys and the button44 to button46 fields,
					// each button sized by the tile of the same number.
					buttonPanel.add((byte) 1, // id
							  (byte) 117, // keyChar
							  button49X, // x1
							  button49Y, // y1
							  button49X + getTileWidth(49), // x2
							  button49Y + getTileHeight(49), // y2
							  true);
					buttonPanel.add((byte) 1, // id
							  (byte) 118, // keyChar
							  button50X, // x1
							  button50Y, // y1
							  button50X + getTileWidth(50), // x2
							  button50Y + getTileHeight(50), // y2
							  true);
					buttonPanel.add((byte) 1, // id
							  (byte) 119, // keyChar
							  button47X, // x1
							  button47Y, // y1
							  button47X + getTileWidth(47), // x2
							  button47Y + getTileHeight(47), // y2
							  true);
					buttonPanel.add((byte) 1, // id
							  (byte) 120, // keyChar
							  button48X, // x1
							  button48Y, // y1
							  button48X + getTileWidth(48), // x2
							  button48Y + getTileHeight(48), // y2
							  true);
					buttonPanel.add((byte) 1, // id
							  (byte) 121, // keyChar
							  button44X, // x1
							  button44Y, // y1
							  button44X + getTileWidth(44), // x2
							  button44Y + getTileHeight(44), // y2
							  true);
					buttonPanel.add((byte) 1, // id
							  (byte) 122, // keyChar
							  button45X, // x1
							  button45Y, // y1
							  button45X + getTileWidth(45), // x2
							  button45Y + getTileHeight(45), // y2
							  true);
					buttonPanel.add((byte) 1, // id
							  (byte) 123, // keyChar
							  button46X, // x1
							  button46Y, // y1
							  button46X + getTileWidth(46), // x2
							  button46Y + getTileHeight(46), // y2
							  true);
					break;
				}
			case 2:
				{
					if (board != null)
					{
						board.upButton = -1;
						board.downButton = -1;
						int x = 0;
						// y starts where the vertically centred content begins, then moves past
						// the title lines (15 between lines, 25 after). Example: top 0, areaHeight
						// 300, contentHeight 200 and a one-line title 20 high give 50, then 70,
						// then 95.
						int y = board.top + ((board.areaHeight - board.contentHeight) >> 1);
						
						if (board.hasTitle)
						{
							for (int i = board.items[0].firstLine; i <= board.items[0].lastLine; i++)
							{
								if (i != board.items[0].firstLine)
								{
									y += 15;
								}
								
								y += BitmapFont.lineHeight();
							}
							
							y += 25;
						}
						
						// Mode 2 gets four fixed buttons: 117 at left middle, 118 at right middle,
						// 119 at top right and 120 at bottom right. Mode 11 gets only the two
						// middle ones. Other modes get one button per item line, padded 15 pixels
						// sideways and 7 vertically.
						if (board.mode == 2)
						{
							buttonPanel.add((byte) 2, (byte) 117, 15, (screenHeight - getTileHeight(49)) >> 1, getTileWidth(49) + 15, (screenHeight + getTileHeight(49)) >> 1, true);
							buttonPanel.add((byte) 2, (byte) 118, (screenWidth - getTileWidth(49)) - 15, (screenHeight - getTileHeight(49)) >> 1, screenWidth - 15, (screenHeight + getTileHeight(49)) >> 1, true);
							buttonPanel.add((byte) 2, (byte) 119, (screenWidth - getTileWidth(49)) - 15, 15, screenWidth - 15, getTileHeight(47) + 15, true);
							buttonPanel.add((byte) 2, (byte) 120, (screenWidth - getTileWidth(49)) - 15, (screenHeight - getTileHeight(48)) - 15, screenWidth - 15, screenHeight - 15, true);
						}
						else if (board.mode == 11)
						{
							buttonPanel.add((byte) 2, (byte) 117, 15, (screenHeight - getTileHeight(49)) >> 1, getTileWidth(49) + 15, (screenHeight + getTileHeight(49)) >> 1, true);
							buttonPanel.add((byte) 2, (byte) 118, (screenWidth - getTileWidth(49)) - 15, (screenHeight - getTileHeight(49)) >> 1, screenWidth - 15, (screenHeight + getTileHeight(49)) >> 1, true);
						}
						else
						{
							x = board.left + ((board.areaWidth - board.itemWidth) >> 1);
							// The arrow buttons start disabled. Up is enabled when items are
							// scrolled off the top (firstItem > 1), and down when lastItem is
							// before itemCount - 3.
							board.upButton = buttonPanel.add((byte) 2, (byte) 126, (screenWidth - getTileWidth(42)) - 30, y - 15, screenWidth, y + getTileHeight(42) + 15, false);
							
							if (board.firstItem > 1)
							{
								buttonPanel.setEnabled(board.upButton, true);
							}
							
							for (int i = board.firstItem; i <= board.lastItem; i++)
							{
								for (int ii = board.items[i].firstLine; ii <= board.items[i].lastLine; ii++)
								{
									if (ii != board.items[i].firstLine)
									{
										y += 15;
									}
									
									// The button's key is the item number, which handleKeyUp
									// stores in board.selectedItem when the button is tapped.
									buttonPanel.add((byte) 2, (byte) i, x - 15, y - 7, x + board.itemWidth + 15, y + BitmapFont.lineHeight() + 7, true);
									y += BitmapFont.lineHeight();
								}
								
								y += 15;
							}
							
							board.downButton = buttonPanel.add((byte) 2, (byte) 127, (screenWidth - getTileWidth(43)) - 30, (y - getTileHeight(43)) - 30, screenWidth, y, false);
							
							if (board.lastItem < board.itemCount - 3)
							{
								buttonPanel.setEnabled(board.downButton, true);
							}
						}
						
						// Soft-label buttons span the bottom corners, each as wide as its label
						// plus 30.
						if (board.leftLabel.length() > 0)
						{
							y = screenHeight - 30 - BitmapFont.lineHeight();
							buttonPanel.add((byte) 2, (byte) 124, 0, y, 0 + board.leftLabelWidth + 30, screenHeight, true);
						}
						
						if (board.rightLabel.length() > 0)
						{
							x = screenWidth - board.rightLabelWidth - 30;
							y = screenHeight - 30 - BitmapFont.lineHeight();
							buttonPanel.add((byte) 2, (byte) 125, x, y, screenWidth, screenHeight, true);
						}
					}
					
					break;
				}
			case 3:
				{
					// Repeats the list's height to place the up arrow under the last line: 15
					// before, line height plus 5 between lines, 30 after. The down arrow sits at
					// listTop + listBottom and is enabled only while another page follows.
					upArrowIndex = -1;
					downArrowIndex = -1;
					int x = screenWidth - getTileWidth(42) - 30;
					int y = listTop + ((listBottom - listHeight) >> 1);
					
					if (itemCount > 0)
					{
						y += 15;
						
						for (int i = 0; i < itemCount; i++)
						{
							if (i != 0)
							{
								y += 5;
							}
							
							y += BitmapFont.lineHeight();
						}
						
						y += 30;
					}
					
					upArrowIndex = buttonPanel.add((byte) 3, (byte) 126, x, y - 15, screenWidth, y + getTileHeight(42) + 15, false);
					x = screenWidth - getTileWidth(43) - 30;
					y = listTop + listBottom;
					downArrowIndex = buttonPanel.add((byte) 3, (byte) 127, x, y - getTileHeight(43) - 15, screenWidth, y + 15, false);
					
					if (pageIndex < pageCount - 1)
					{
						buttonPanel.setEnabled(downArrowIndex, true);
					}
					
					if (titleText.length() > 0)
					{
						y = screenHeight - 15 - BitmapFont.lineHeight();
						buttonPanel.add((byte) 3, (byte) 124, 0, y, 0 + titleWidth + 30, screenHeight, true);
					}
					
					if (footerText.length() > 0)
					{
						x = screenWidth - footerWidth - 30;
						y = screenHeight - 15 - BitmapFont.lineHeight();
						buttonPanel.add((byte) 3, (byte) 125, x, y, screenWidth, screenHeight, true);
					}
					
					break;
				}
			case 4:
				{
					buttonPanel.add((byte) 4, (byte) 124, 0, 0, screenWidth, screenHeight, true);
					break;
				}
		}
	}
	
	public final void layoutSoftKeys()
	{
		// Left-handed puts 49 and 50 at the bottom left with 47 and 48 on the right; otherwise the
		// sides swap, with 12-pixel gaps. Example: a 320 by 240 screen with 40-pixel tiles, not
		// left-handed, puts 50 at x 268 and 49 at x 216. 48 and 47 go at x 12, with y 188 and 136.
		if (leftHanded)
		{
			button49X = 12;
			button50X = button49X + getTileWidth(50) + 12;
		}
		else
		{
			button50X = screenWidth - getTileWidth(50) - 12;
			button49X = button50X - getTileWidth(49) - 12;
		}
		
		button49Y = screenHeight - 12 - getTileHeight(49);
		button50Y = screenHeight - 12 - getTileHeight(50);
		
		if (leftHanded)
		{
			button47X = screenWidth - getTileWidth(47) - 12;
			button48X = screenWidth - getTileWidth(48) - 12;
		}
		else
		{
			button47X = 12;
			button48X = 12;
		}
		
		button48Y = screenHeight - 12 - getTileHeight(48);
		button47Y = button48Y - 12 - getTileHeight(47);
	}
	
	public final void updateButtonStates(int keyCodes)
	{
		// Keeps the arrows' enabled flags in step with the scroll position, changing them only
		// when needed. In mode 5, a 0x81 key (NUM2 or -1) lowers, and a 0x2002 key (NUM8 or -2)
		// raises, the id of every other used button by one. The arrows (126, 127) and unused slots
		// (-1) are left alone.
		if (board.firstItem == 1)
		{
			buttonPanel.setEnabled(board.upButton, false);
		}
		else if (!buttonPanel.isEnabled(board.upButton))
		{
			buttonPanel.setEnabled(board.upButton, true);
		}
		
		if (board.lastItem == board.itemCount - 3)
		{
			buttonPanel.setEnabled(board.downButton, false);
		}
		else if (!buttonPanel.isEnabled(board.downButton))
		{
			buttonPanel.setEnabled(board.downButton, true);
		}
		
		if (board.mode == 5)
		{
			if (buttonPanel.buttons != null)
			{
				if ((keyCodes & 0x81) != 0)
				{
					for (int i = 0; i < buttonPanel.buttons.length; i++)
					{
						if (buttonPanel.buttons[i] == null)
						{
							continue;
						}
						
						if (buttonPanel.buttons[i].id == -1)
						{
							continue;
						}
						
						if (buttonPanel.buttons[i].id == 126 || buttonPanel.buttons[i].id == 127)
						{
							continue;
						}
						
						buttonPanel.buttons[i].id--;
					}
				}
				else if ((keyCodes & 0x2002) != 0)
				{
					for (int i = 0; i < buttonPanel.buttons.length; i++)
					{
						if (buttonPanel.buttons[i] == null)
						{
							continue;
						}
						
						if (buttonPanel.buttons[i].id == -1)
						{
							continue;
						}
						
						if (buttonPanel.buttons[i].id == 126 || buttonPanel.buttons[i].id == 127)
						{
							continue;
						}
						
						buttonPanel.buttons[i].id++;
					}
				}
			}
		}
	}
	
	public final void showAd()
	{
		try
		{
			byte errCode;
			
			// Passes the player name when one is set. A nonzero result ends the MIDlet as in
			// startApp, and exceptions and errors are only printed.
			if (playerName != null && playerName.length() > 0)
			{
				errCode = IASDK.displayAd(playerName.toString());
			}
			else
			{
				errCode = IASDK.displayAd();
			}
			
			if (errCode != 0)
			{
				destroyApp(true);
				notifyDestroyed();
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
		}
		catch (Throwable t)
		{
			System.out.println(t.getMessage());
		}
	}
	
	public final void trackEvent(byte eventType)
	{
		// Fills tracker with fields shared by both events. Event 0 adds the player's id, trimmed
		// name, score, stepCount and the Target-Dev property, or NA when that property is absent;
		// event 1 adds a count of 10.
		tracker.put("mode", eventType);
		tracker.put("ll", "LEADERBOARD_ID");
		tracker.put("lvl", "total");
		tracker.put("part", getAppProperty("PK"));
		tracker.put("u", "YOUR_USERNAME");
		tracker.put("p", "YOUR_PASSWORD");
		tracker.put("evt", "Box It! 2");
		tracker.put("cid", 0);
		tracker.put("v", getAppProperty("MIDlet-Version"));
		
		switch (eventType)
		{
			case 0:
				if (playerId.length() > 0)
				{
					tracker.put("id", playerId.toString());
				}
				
				tracker.put("ctrl", 0);
				
				if (playerName != null && playerName.length() > 0)
				{
					tracker.put("n", playerName.toString().trim());
				}
				
				tracker.put("s0", score);
				tracker.put("s1", stepCount);
				if (getAppProperty("Target-Dev") != null)
				{
					tracker.put("hw", getAppProperty("Target-Dev"));
				}
				else
				{
					tracker.put("hw", "NA");
				}
				
				break;
			case 1:
				tracker.put("count", 10);
				break;
		}
	}
	
	public final void parseServerFields(byte eventType, Vector fields)
	{
		Enumeration e = fields.elements();
		StringPair sp;
		int slot = 0;
		boolean done = false;
		
		// Event 0 handles an id pair, which replaces playerId, and a place pair, which rewrites
		// strings[113]. Event 1 turns up to ten pairs into the score list in strings[102], each
		// key a name and each value a score.
		switch (eventType)
		{
			case 0:
				break;
			case 1:
				strings[102] = ""; // Clear high scores
				break;
		}
		
		while (e.hasMoreElements() && !done)
		{
			sp = (StringPair) e.nextElement();
			
			switch (eventType)
			{
				case 0:
					if (sp.key.equals("id"))
					{
						playerId.delete(0, playerId.length());
						playerId.append(sp.value);
					}
					
					if (sp.key.equals("place"))
					{
						int x = -1;
						
						try
						{
							x = Integer.parseInt(sp.value) + 1;
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						
						// Keeps strings[113] up to and including its first colon, or nothing if it
						// has none. It then appends one more than the place sent, or strings[115]
						// when the place does not parse, followed by "||" and strings[114].
						// Example: place "4" appends " 5".
						strings[113] = strings[113].substring(0, strings[113].indexOf(':') + 1);
						strings[113] = strings[113] + " " + ((x != -1) ? new Integer(x).toString() : strings[115]) + "||" + strings[114];
					}
					
					break;
				case 1:
					clearBuffer(nameBuffers[slot]);
					
					nameBuffers[slot].append(sp.key);
					
					int test = -1;
					
					try
					{
						test = Integer.parseInt(sp.value);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					
					// A value that fails to parse, or that is exactly -1, scores 0.
					if (test != -1)
					{
						scores[slot] = Integer.parseInt(sp.value);
					}
					else
					{
						scores[slot] = 0;
					}
					
					// Example: pairs (AAA, "120") and (BBB, "x") build "1. AAA^120|2. BBB^0".
					if (slot == 0)
					{
						strings[102] = "" + (slot + 1) + ". " + nameBuffers[slot].toString() + "^" + scores[slot];
					}
					else
					{
						strings[102] = strings[102] + "|" + (slot + 1) + ". " + nameBuffers[slot].toString() + "^" + scores[slot];
					}
					
					if (++slot == 10)
					{
						done = true;
					}
					
					break;
			}
		}
	}
	
	public abstract long wrapText(StringBuffer[] target, String txt, int maxWidth);
}

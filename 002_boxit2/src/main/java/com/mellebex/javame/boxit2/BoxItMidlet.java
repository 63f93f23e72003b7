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
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Base MIDlet: runs the frame loop on its own thread, latches key input, lazily loads images,
 * plays MIDI tracks and keeps options and player name in record stores. Subclasses supply the game
 * logic and drawing.
 */
public abstract class BoxItMidlet extends MIDlet implements Runnable, GameTables, PlayerListener
{
	public abstract void initGame ();
	
	public abstract void updateGame () throws Exception;
	
	public abstract void loadLevel (int plLevel, boolean plNextLevel);
	
	public abstract void drawGame (Graphics g);
	
	public abstract void drawGameOverlay(Graphics g, int align);
		
	public static BitmapFont textRenderer;
	
	/**
	 * The pending fields are written by key events and copied into keysCurrent and keysReleased
	 * once per frame by run.
	 */
	public int keysPending, keysCurrent;
	public int keysDown;
	public int keysReleasePending, keysReleased;
	protected static Image[] images;	// sprite images
	protected static int[] imageInfo;	// bits 8-15 hold the image file number, low byte holds the frame index within that file (0 = load by name from strings)
	protected static int[] imageStatus;	// 0 = queued for loading, -1 = not queued
	public static BoxItMidlet instance;
	
	public static String[] strings;
	
	static j view;
	static Canvas canvas;
	static Display display;
	static int screenWidth, screenHeight;

	static Thread gameThread;
	static boolean running = false;
	static boolean frameReady;

	//==================================================================================================
	// sound
	//==================================================================================================

	static boolean soundEnabled = false;
	static boolean vibrationEnabled = false;
	static boolean musicEnabled = true;
	static byte nextMenu;
	
	//==================================================================================================
	
	static int score, goldMedals, silverMedals, bronzeMedals;
	static int difficulty = 1, levelNumber = 1, gamesStarted = 0;

	//==================================================================================================
	// drawing and input

	static int highlightRow;
	static int state;
	static int pendingState;
	
	public byte drawMode;				// screen effect mode: 0 = none, 1 = fade in, 2 = fade out
	public byte drawParam;				// state to switch to when the fade out ends
	public int drawAlpha;		// current alpha value for draw mode
	public int[] pixelBuffer;	// buffer for drawing screen effects
	
	//==================================================================================================
	
	public static Graphics graphics;
	
	private Random random;

	//==================================================================================================
	
	public static boolean soundRequested;
	public static boolean soundStopped;
	public static boolean musicPlaying;
	public static boolean pauseRequested;
	public static boolean showTutorial;
	public static boolean inPause;
	public static boolean resumeRequested;
	
	
	//==================================================================================================
	
	public TextGridLayout screen;

	public StringBuffer[] helpLines, optionLines;
	public StringBuffer[] landscapeLines;	// message lines shown while the screen is wider than tall
	
	public StringBuffer playerName, playerId;
	public int nameLength;
	public int lastKey;
	public int keyRepeatIndex;
	public long lastKeyTime;
	
	static StringBuffer[] nameBuffers;
	static int[] nameValues;
	static StringBuffer nameInput;
	
	public byte returnState;
	public byte dialogId;
	public int counterH;
	
	static long lastTickTime, timeMarkG;
	static int dialogAnchor;
	
	public StringBuffer leftLabel, rightLabel;
	public byte returnMenu;
	public int headerLineCount, bodyLineCount;
	public int selectedIndex;
	public int returnItem;
	public int menuOffset, menuHeight, itemHeight, pageIndex, pageCount, scrollOffset;
	public boolean blinkOn;
	public boolean nameEntered;
	static long nameSubmitTime;
	public static Player[] players = null; // list of midi players
	
	//==================================================================================================
	
	public VolumeControl[] volumeControls;
	public static byte volume;
	boolean initialized = false;
	
	public boolean canvasReady;
	protected int offsetX;
	protected int offsetY;
	protected int marginX;
	protected int marginY;
	
    //=================================================================================================
	public GServClient analytics;
	
	protected static boolean started = false;
	
	private static String settingsStoreName = "set";
	private static String userStoreName = "user";
	
	protected int levelToLoad;
	protected boolean restarting;
	
	public BoxItMidlet()
	{
		instance = this;
		soundRequested = false;
		soundStopped = false;
		musicPlaying = false;
		pauseRequested = false;
		inPause = false;
		resumeRequested = false;
		textRenderer = new BitmapFont();
		analytics = new GServClient(this);
		analytics.setListener(this);
		playerName = new StringBuffer( 6 );
		playerId = new StringBuffer( 32 );
		nameBuffers = new StringBuffer[10];
		for( int i = 0; i < nameBuffers.length; ++i )
		{
			nameBuffers[i] = new StringBuffer( 6 );
		}
		new StringBuffer( 6 );
		nameValues = new int[10];
		nameInput = new StringBuffer( 20 );

	//==================================================================================================

		// load strings
		strings = new String[ 121 ];
		
		// The string table is 121 UTF strings from "/res/l"; if reading fails, the remaining
		// entries stay null.
		try
		{
			openResource( "/l" );
			DataInputStream dis = new DataInputStream ( resourceStream );
			for ( int i=0; i<strings.length; i++ )
				strings[ i ] = dis.readUTF();
			closeResource();
		}
		catch ( Exception e )
		{
		}
		
		//==================================================================================================
		
		// set up images
		
		images = new Image[32];
		imageInfo = new int[32];
		imageStatus = new int[32];

		// clear image holders and status
		for ( int i=0; i<32; i++ )
		{
			images[i] = null;
			imageStatus[i] = -1;
		}

		// init imageInfo
		imageInfo[ 24 ] = 195559425;
		imageInfo[ 25 ] = 37355523;
		imageInfo[ 26 ] = 26607622;
		imageInfo[ 27 ] = 26214407;
		imageInfo[ 28 ] = 490471424;
		imageInfo[ 29 ] = 31850500;
		imageInfo[ 30 ] = 30408709;
		imageInfo[ 31 ] = 80347138;
		
		//==================================================================================================
		
		//	create screen controlled by tables

		screen = new TextGridLayout( sequences, strings );
		screen.setListener( this );
		
		try
		{
			view = CanvasLoader.getCanvas();
			view.setGame( this );
			canvas = (Canvas) view;
			canvasReady = true;
			screenWidth = view.getScreenWidth();
			screenHeight = view.getScreenHeight();
			// Sets canvasReady from the canvas shape, overriding the true set above for a
			// landscape canvas.
			checkCanvasSize( canvas.getWidth(), canvas.getHeight() );
		}
		catch( Exception e )
		{
		}
		
		//==================================================================================================
		
		pixelBuffer = new int[screenWidth * screenHeight ];
		
		for( int i = 0; i < pixelBuffer.length; ++i )
		{
			pixelBuffer[ i ] |= 0x00000000;
		}
		
		random = new Random( System.currentTimeMillis() );
		
		// Four player slots, one per track loaded by loadMusic: 0 music, 1 win, 2 fail, 3 blocked.
		players = new Player[4];
		volumeControls = new VolumeControl[4];
		
		state = 0;
		drawMode = 0;
	}

	protected void startApp() throws MIDletStateChangeException
	{
		try
		{
			if( !started )	// started flag prevents starting the app if it's already running
			{
				started = true;
				display = Display.getDisplay( this );		
				Display.getDisplay( this ).setCurrent( canvas );
				running = true;
				display.callSerially( this );
				gameThread = new Thread( this );
				gameThread.start();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	//====================================================================================================================

	/**
	 * Releases a player when its track ends and restarts the music if it was playing.
	 **/
	public void playerUpdate( Player player, String event, Object eventData )
	{
		if( event == "endOfMedia" )
		{
			try
			{
				player.deallocate();
			}
			catch( Exception e )
			{
			}
			
			// Only the slot 0 track is restarted when it ends while musicPlaying is set, which
			// makes it loop; slots 1-3 play once.
			if( player == players[0] && musicPlaying )
			{
				loadMusic( 0 );
				updateMusic();
			}
		}
	}
	
	/**
	 * Starts or stops the music track depending on the current game state.
	 **/
	public final void updateMusic()
	{
		if( players == null )
		{
			return;
		}
		
		// In state 5 the music track is stopped; in any other state it is loaded if needed and
		// started, but only while sound is requested.
		if( state != 5 )
		{
			// play the music track, loading it first if there is no player yet
			
			if( soundRequested )
			{
				int playerState;
				// A missing player (0) is loaded first; its state stays 0 in the local, so
				// playMusic is called right after.
				if( ( playerState = getPlayerState( 0 ) ) == 0 )
				{
					loadMusic( 0 );
				}
				
				if(  playerState != 4 )
				{
					playMusic( 0 );
				}
			}
		}
		else
		{
			// stop the music track

			if( soundRequested )
			{
				int playerState;
				if( ( playerState = getPlayerState( 0 ) ) == 3 || playerState == 4 )
				{
					stopMusic( 0 );
				}
			}
		}
	}
	
	//====================================================================================================================

	/**
	 * Returns the state of the player identified by player.
	 * @param player identifies the player to check
	 * @return 0 = no player, 1 = unrealized, 2 = realized, 3 = prefetched, 4 = started, 5 = closed, -1 = unknown
	 **/
	public static int getPlayerState( int player )
	{
		if( players[ player ] == null )
		{
			return 0;
		}
		else
		{
			switch( players[ player ].getState() )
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
		}
		
		return -1;
	}
	
	//====================================================================================================================
	
	/**
	 * Frees all resources associated with player identified by setSlot.
	 * @param setSlot slot number of the player
	 **/
	public final void releasePlayer( int setSlot )
	{
		players[ setSlot ] = null;
		volumeControls[ setSlot ] = null;
		System.gc();
	}
	
	//====================================================================================================================
	
	/**
	 * Loads in the midi data stream for slot setSlot.
	 * @param setSlot slot number to activate and load.
	 **/
	public final void loadMusic( int setSlot )
	{
		DataInputStream dis = null;

		try
		{
			switch( setSlot )
			{
				case 0:
					dis = new DataInputStream( getClass().getResourceAsStream( "/res/music.mid" ) );
					break;

				case 1:
					dis = new DataInputStream( getClass().getResourceAsStream( "/res/win.mid" ) );
					break;

				case 2:
					dis = new DataInputStream( getClass().getResourceAsStream( "/res/fail.mid" ) );
					break;

				case 3:
					dis = new DataInputStream( getClass().getResourceAsStream( "/res/blocked.mid" ) );					
					break;
			}
			
			// A slot outside 0-3 leaves the stream null or indexes past the arrays; either way the
			// exception is caught below and nothing is loaded.
			players[ setSlot ] = Manager.createPlayer( dis, "audio/midi" );
			players[ setSlot ].realize();
			
			volumeControls[ setSlot ] = (VolumeControl)((Controllable) players[ setSlot ]).getControl( "VolumeControl" );
			// The level uses the stored volume, 60 unless options say otherwise.
			volumeControls[ setSlot ].setLevel( volume );

			// The listener lets playerUpdate see end-of-media for this player.
			players[ setSlot ].addPlayerListener( this );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch( Exception e )
			{
			}
			
			System.gc();
		}
	}

	public final void playMusic( int setSlot )
	{
		try
		{
			// don't play if the player is already playing
			
			if( getPlayerState( setSlot ) != 4 )
			{
				if( setSlot == 0 )
				{
					musicPlaying = true;
				}

				// A prefetched player is returned to realized before being prefetched and started
				// again. An unloaded slot throws here and the exception is only printed, so
				// callers load the slot first.
				if( getPlayerState( setSlot ) == 3 )
				{
					players[ setSlot ].deallocate();
				}

				players[ setSlot ].prefetch();
				players[ setSlot ].start();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public static void stopMusic( int setSlot )
	{
		try
		{
			players[ setSlot ].stop();
			players[ setSlot ].deallocate();
			
			if( setSlot == 0 )
			{
				musicPlaying = false;
			}

			// Reached only when stop and deallocate succeeded; a missing player throws before this
			// line.
			soundStopped = true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	//=================================================================================================
	// main game loop
	//=================================================================================================
	public void run()
	{
		Thread thisThread = Thread.currentThread();
		try
		{
			// The loop runs only on the thread stored in gameThread, so a run started from
			// callSerially on another thread, or after quit clears gameThread, leaves at once.
			while( gameThread == thisThread && running == true )
			{
				// render draws nothing while this is false, so the screen never shows a
				// half-updated frame.
				frameReady = false;

				synchronized( this )
				{
					// copy pending keypresses into current set
					keysCurrent = keysPending;
					keysDown |= keysCurrent;	// add current keypresses into set of held keys
					keysPending = 0;

					// check for keys released
					keysReleased = keysReleasePending;
					keysDown &= ~keysReleased;	// remove released keys from set of held keys
					keysReleasePending = 0;
				}
				
				frameStartTime = currentTime();
	
				//====================================
				//==========   UPDATE GAME   =========
				//====================================
	
				updateGame();
	
				frameReady = true;
	    		
				//====================================
				//=========   DRAW GRAPHICS   ========
				//====================================
	
	    		repaintCanvas();
	    		
	    		//====================================
	    		//====   CONTROL FRAME RATE   ========
	    		//====================================
				
				if( pauseRequested )
				{
					pauseRequested = false;
					
					// The pause is only applied while in state 5 with no other state pending; it
					// switches the pending state to 9 and selects row 1 of screen table 4.
					if( state == 5 && pendingState == 5 )
					{
						pendingState = 9;
						screen.open( (byte)4, 1 );
					}
				}
				
				while( currentTime() - frameStartTime < 60 );
				try
				{
					Thread.sleep( 10 );
				}
				catch( Exception e )
				{
				}
				
				Thread.yield();
			}
		}
		catch( Exception e )
		{
		}
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		// Options are saved on every destroy, whether or not they changed.
		saveOptions();

		running = false;
		
		Display.getDisplay( this ).setCurrent( null );
	}

	protected void pauseApp()
	{
		stopMusic( 0 );
		
		pauseRequested = true;
	}
	
	public final void quit()
	{
		try
		{
			// destroyApp saves the options before notifyDestroyed; clearing running and the
			// statics afterwards ends the game loop and releases the display objects.
			destroyApp( false );
			notifyDestroyed();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		running = false;
		graphics = null;
		view = null;
		canvas = null;
		display = null;
		gameThread = null;
	}	
	
	//==================================================================================================
	// image and sprite draw utilities
	//==================================================================================================

    public static int getSpriteWidth( int pcSpriteIndex )
    {
    	if ( pcSpriteIndex < 0 || pcSpriteIndex >= GameTables.packedEntries.length )
    		return 0;
    	return (int)( ( packedEntries[ pcSpriteIndex ] >> 24 ) & 0xff );
    }
    
    public static int getSpriteHeight( int pcSpriteIndex )
    {
    	if ( pcSpriteIndex < 0 || pcSpriteIndex >= GameTables.packedEntries.length )
    		return 0;
    	return (int)( ( packedEntries[ pcSpriteIndex ] >> 32 ) & 0xff );
    }
    
	/**
	 * The long packs one byte per field: bits 0-7 image slot, 8-15 frame X and 16-23 frame Y
	 * inside the image, 24-31 cell width, 32-39 cell height, 40-47 and 48-55 the anchor offsets dx
	 * and dy. The clip is set to the cell and the whole image is drawn shifted so only that cell
	 * shows. With frame X 32, width 16, dx 0 and x 100, the clip spans 100-115 and the image is
	 * drawn at 68, so image columns 32-47 appear.
	 */
	public static void drawPackedSprite( long ncSprite, int x, int y, int trimWidth, int trimHeight )    
    {
		int tiImage = (int)(  ncSprite        & 0xff );
		int tiFrameX = (int)( ( ncSprite >> 8  ) & 0xff );
		int tiFrameY = (int)( ( ncSprite >> 16 ) & 0xff );
		int tiCellWidth = (int)( ( ncSprite >> 24 ) & 0xff );
		int tiCellHeight = (int)( ( ncSprite >> 32 ) & 0xff );
		int dx = (int)( ( ncSprite >> 40 ) & 0xff );
		int dy = (int)( ( ncSprite >> 48 ) & 0xff );

		if ( tiImage < 0 )
			return;
		// trimWidth and trimHeight are subtracted from the cell width and height, trimming that many
		// pixels from the right or bottom edge.
		if( setClip( null, x - dx, y - dy, tiCellWidth - trimWidth, tiCellHeight - trimHeight ) )
		{
			drawImageAt( tiImage, (x-tiFrameX)-dx, (y-tiFrameY)-dy );
		}
    }
	
    /**
     * Draws the indicated sprite set.
     * @param packet index of the sprite set
     */
	public final void drawSpriteSet( int packet, int x, int y )
	{
		int i;
		for ( i=0; i<GameTables.sideValues[ packet ].length; i++ )
		{
			int sprite = GameTables.sideValues[ packet ][ i ] & 0xff;
			// Each 32-bit entry holds the sprite index in bits 0-7, a signed X offset in bits 8-15
			// and a signed Y offset in bits 16-23. Shifting left and then arithmetically right
			// sign-extends the byte, so 0x00FE0503 draws sprite 3 at x + 5, y - 2.
			int tempX = x + ( ( GameTables.sideValues[ packet ][i] << 16 ) >> 24 );
			int tempY = y + ( ( GameTables.sideValues[ packet ][i] << 8  ) >> 24 );

			drawPackedSprite( GameTables.packedEntries[ sprite ], tempX, tempY, 0, 0 );
		}
	}
	
    public static void drawImage( int ti, int x, int y, int anchor )
    {
		// Slots not loaded yet are skipped, so sprites appear once their image has been loaded.
		if( images != null && images[ ti ] != null )
		{
			graphics.drawImage( images[ ti ], x, y, anchor );
		}
	}

	public static void drawImageAt( int ti, int x, int y )
    {
    	drawImage( ti, x, y, Graphics.TOP | Graphics.LEFT );
    }
    
    public static boolean setClip( Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight )
    {
    	return clipToBounds( graphics, clipX, clipY, clipWidth, clipHeight, screenWidth, screenHeight );
    }

    public static boolean clipToBounds( Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int boundWidth, int boundHeight )    
    {
    	// if fully outside bounds, return right away
    	
		if( clipX >= boundWidth || clipY >= boundHeight || clipWidth == 0 || clipHeight == 0 )
		{
			return false;
		}
		
		// not completely outside, clip to the bounds

		if( clipX < 0 )
		{
			// Clipping against the left edge shrinks the width: x -5 with width 20 becomes x 0,
			// width 15; nothing is drawn if no width remains.
			if( ( clipWidth += clipX ) <= 0 )
			{
				return false;
			}
			clipX = 0;
		}

		if( clipY < 0 )
		{
			if( ( clipHeight += clipY ) <= 0 )
			{
				return false;
			}
			clipY = 0;
		}
		
		if( clipX + clipWidth > boundWidth )
		{
			clipWidth = boundWidth - clipX;
		}
		
		if( clipY + clipHeight > boundHeight )
		{
			clipHeight = boundHeight - clipY;
		}

		// set the clip
		
		if( graphics == null )
		{
			BoxItMidlet.graphics.setClip( clipX, clipY, clipWidth, clipHeight );
		}
		else
		{
			graphics.setClip( clipX, clipY, clipWidth, clipHeight );
		}

		return true;	
	}

	//==================================================================================================
	// application display
	//==================================================================================================
	
	/**
	* Main rendering method. Draws states/tables, sprites, etc.
	* @param g the Graphics object to draw with
	*/
	
	public final void render( Graphics g )
	{
		if( !frameReady ) return;
		
		// The static graphics used by the draw helpers is set here and is only meant for use
		// during render.
		graphics = g;

		int cnt = 0, x, y;
		
		//===========================================================================
		// draw specific layout grids
		//===========================================================================

		if ( state == 1 )
		{   
			graphics.setColor( 0xffffff );
			setClip( graphics, 0, 0, screenWidth, screenHeight );
		    graphics.fillRect( 0, 0, screenWidth, screenHeight );

			if( images[ 0 ] != null )		// only once the first image is loaded
			{
				drawSpriteSet( 4, screenWidth >> 1, screenHeight >> 1 );
			}
		}
		else if ( state == 2 )
		{
			setClip( graphics, 0, 0, screenWidth, screenHeight  );
			graphics.setColor( 0x000000 );
			graphics.fillRect( 0, 0, screenWidth, screenHeight );
			
			drawGameOverlay( graphics, Graphics.HCENTER | Graphics.TOP );
		}
		else if ( state == 3 )
		{
			setClip( graphics, 0, 0, screenWidth, screenHeight  );
			drawImage( 1, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER     | Graphics.HCENTER);
		}
		else if ( state == 5 || state == 4 || state == 6 )
		{
			drawGame( graphics );
		}
		
		//===========================================================================
		// draw filter pixels
		//===========================================================================
		
		if( pixelBuffer != null && drawMode != 0 )
		{
			setClip( graphics, 0, 0, screenWidth, screenHeight  );
			// processAlpha is true, so the buffer's alpha values blend it over what was drawn.
			graphics.drawRGB( pixelBuffer, 0, screenWidth, 0, 0, screenWidth, screenHeight, true );
		}

		//===========================================================================
		// screen wider than tall: black screen with centered message lines
		//===========================================================================
		
		if ( !canvasReady )
		{
			clipToBounds( graphics, 0, 0, canvas.getWidth(), canvas.getHeight(),canvas.getWidth(), canvas.getHeight() );			
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
			if ( landscapeLines != null )
			{
				x = canvas.getWidth() >> 1;
				y = ( canvas.getHeight() - ( BitmapFont.lineHeight() * landscapeLines.length + ( ( landscapeLines.length - 1 ) * 2 ) ) ) >> 1;
				for( cnt = 0; cnt < landscapeLines.length; ++cnt )
				{
					textRenderer.drawTextAligned( graphics, landscapeLines[cnt].toString(), x, y, canvas.getWidth(), canvas.getHeight(), Graphics.HCENTER | Graphics.TOP );
					y += BitmapFont.lineHeight();
				}
			}
		}
	}
	
	public final void paint( Graphics g )
	{
		render( g );
	}
	
	public static void repaintCanvas()
	{
		canvas.repaint();
		canvas.serviceRepaints();
	}
	
	//==================================================================================================
	// input
	//==================================================================================================
	
	public final synchronized void pressKey( int kcCode )
	{
		keysPending |= keyCodeToMask( kcCode );	
	}
	
	public final synchronized void releaseKey( int kcCode )
	{
		keysReleasePending = keysDown;
		keysReleasePending |= keyCodeToMask( kcCode );
	}
	
	public static int keyCodeToMask( int kcCode )
	{
		int mask = 0;
		switch( kcCode )
		{
			//========================
			// device specific codes
			//========================

			case -1:			mask |= 0x00000001; break;
			case -2:			mask |= 0x00000002; break;
			case -3:			mask |= 0x00000008; break;
			case -4:			mask |= 0x00000004; break;
			case -5:			mask |= 0x00000010; break;
			case -6:			mask |= 0x00020000; break;
			case -7:			mask |= 0x00040000; break;
			case -999:			mask |= 0x00080000; break;

			//========================
			// number keys
			//========================

			case 48/* '0' */:			mask |= 0x00000020; break;
			case 49/* '1' */:			mask |= 0x00000040; break;
			case 50/* '2' */:			mask |= 0x00000080; break;
			case 51/* '3' */:			mask |= 0x00000100; break;
			case 52/* '4' */:			mask |= 0x00000200; break;
			case 53/* '5' */:			mask |= 0x00000400; break;
			case 54/* '6' */:			mask |= 0x00000800; break;
			case 55/* '7' */:			mask |= 0x00001000; break;
			case 56/* '8' */:  		mask |= 0x00002000; break;
			case 57/* '9' */:			mask |= 0x00004000; break;
			case 42/* '*' */:			mask |= 0x00008000; break;
			case 35/* '#' */:			mask |= 0x00010000; break;
		}

		// Bit 31 is set for every key, mapped or not, so any key press makes keysPending non-zero
		// and can be tested with mask 0x80000000.
		return mask | 0x80000000;
	}

	public final boolean isKeyDown( int whichKey )
	{
		if( ( keysDown & whichKey ) != 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean isKeyPressed( int whichKey )
	{
		if( ( keysCurrent & whichKey ) != 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void clearKeys()
	{
		keysPending = keysCurrent = keysDown = keysReleasePending = keysReleased = 0;
	}
	
	//==================================================================================================
	// internal support functions
	//==================================================================================================
	
	private long frameStartTime;
	
	/**
	 * Multi-tap text entry: repeated presses of the same key within 750 ms cycle through its characters.
	 **/
	public final void typeChar( int keyCode )
	{
		long currentTime = currentTime();
		nameEntered = true;
		
		// Multi-tap: a repeat of the same key inside 750 ms steps nameLength back one so the next
		// character in that key's range overwrites the previous one, wrapping to the first.
		// keyCode is used directly as an index into charRanges, so it must be a valid row.
		if( keyCode == lastKey )
		{
			if( currentTime - lastKeyTime < 750 )
			{
				if( ++keyRepeatIndex >= charRanges[ lastKey ].length )
					keyRepeatIndex = 0;
				
				-- nameLength;
			}
			else
			{
				keyRepeatIndex = 0;
			}
		}
		else
		{
			lastKey = keyCode;
			keyRepeatIndex = 0;
		}
		
		if( nameLength < 6 )
		{
			char c = charRanges[ lastKey ][ keyRepeatIndex ];
			if( nameLength == 0 )
				c = Character.toUpperCase( c );
			// Positions already present in the line, such as '.' placeholders, are overwritten;
			// the line only grows when typing past its end.
			if( nameLength < screen.columns[1].lines[0].length() )
			{
				screen.columns[1].lines[0].setCharAt( nameLength , c );
			}
			else
			{
				screen.columns[1].lines[0].append( c );
			}
			++ nameLength;
			lastKeyTime = currentTime;
		}
		else
		{
			// With six characters entered, clearing the time makes a later press of the same key
			// count as a new character, which is then refused, instead of a cycle that would
			// replace the last one.
			lastKeyTime = 0;
		}
	}
	
	//====================================================================================================================
	
	/**
	 * Reads data for specified level out of levels.map and returns byte array containing its tile information.
	 **/
	protected static byte[] readLevelData( int targetLevel )
	{
		try
		{
			
			openResource( "/levels.map" );
			int currentLevel = 0;
			DataInputStream dis = new DataInputStream( resourceStream );
			while( currentLevel < targetLevel )
			{
				// get this level's data block size
				int size = ( resourceStream.read() << 8 ) & 0xFF00;
				size |= resourceStream.read() & 0xFF;
				
				// if this is the target level, read the data block and return it
	
				if( currentLevel + 1 == targetLevel )
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream( 16 * 16 + 6 );
					byte b;
					int pos = 0, tmp;
					while( pos != size && ( tmp = dis.read() ) != -1 )
					{
						++ pos;
						b = (byte)tmp;
						bos.write( b );
					}
					
					return bos.toByteArray();
					
				}
				
				// not the target level, skip forward
				
				dis.skip( size );
				++ currentLevel;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeResource();
		}
		
		return null;
	}
	
	//==================================================================================================
	// internal support functions
	//==================================================================================================
	
	public static long currentTime()
	{
		return System.currentTimeMillis();
	}
	
	//==================================================================================================
	// record management
	//==================================================================================================
	
	/**
	 * Saves player ID and name to record store.
	 **/
	public final void savePlayerName()
	{
		try
		{
			// open or create the record store
			
			RecordStore rs = RecordStore.openRecordStore( userStoreName, true );
			
			// serialize the name and ID data
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream( 6 * 8 );
			DataOutputStream dos = new DataOutputStream( bos );
			
			// Record layout is two UTF strings, the name and then the player ID.
			dos.writeUTF( playerName.toString() );
			dos.writeUTF( playerId.toString()	);
		
			// create byte array for the record data
	
			byte tmp[] = bos.toByteArray();
	
			// get rid of the serialized stuff, we have its bytes already
	
			bos = null;
			dos = null;
			System.gc();
	
			// if any saved records already exist, replace them with the current record data
	
			if( rs.getNumRecords() > 0 )
			{
				// Record IDs in a new store start at 1, so the single record added below is the
				// one read back as record 1.
				rs.setRecord( 1, tmp, 0, tmp.length );
			}
	
			else	// existing records not found, create new one
			{
				rs.addRecord( tmp, 0, tmp.length );
			}
			
			// close the store now that we are done with it
			
			rs.closeRecordStore();
		}
		catch( Exception e )
		{
		}
	}
	
	//====================================================================================================================

	/**
	 * Load player ID and name from record store. Should only be called once when the game is first initialized or restarted.
	 **/
	public final void loadPlayerName()
	{
		try
		{
			// open the store
			
			RecordStore rs = RecordStore.openRecordStore( userStoreName, false );

			// must have at least one record to read at this point
			
			if( rs.getNumRecords() > 0 )
			{
			
				// get the record
				
				byte data[] = new byte[rs.getRecordSize(1)];
				rs.getRecord( 1, data, 0 );
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				// read the name
				String temp = dis.readUTF();
				// An empty stored string leaves the current buffer unchanged.
				if( temp != null && temp.length() > 0 )
				{
					playerName.delete( 0, playerName.length() );
					playerName.append( temp );
				}
				temp = dis.readUTF();
				if( temp != null && temp.length() > 0 )
				{
					playerId.delete( 0, playerId.length() );
					playerId.append( temp );
				}
				dis.close();
				bis.close();
				
				// close the store
				
				rs.closeRecordStore();
			}
		}
		catch( Exception e )
		{
		}
	}
	
	//====================================================================================================================
	
	/**
	 * Write option flags to resident record store.
	 */
	public static void saveOptions()
	{
		RecordStore rs;
		try
		{		
			// open or create the record store
			
			rs = RecordStore.openRecordStore( settingsStoreName, true );

			// serialize the option data
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream( 6 * 8 );
			DataOutputStream dos = new DataOutputStream( bos );
			
			// Record layout: a flags byte (bit 0 sound, bit 1 music, bit 2 vibration), then
			// difficulty, gamesStarted and volume as one signed byte each, so those values only
			// round-trip within -128..127.
			byte tiMod = 0;
			if( soundEnabled ) tiMod |= 0x01;
			if( musicEnabled ) tiMod |= 0x02;
			if( vibrationEnabled ) tiMod |= 0x04;
						
			dos.writeByte( tiMod );
			dos.writeByte( (byte)difficulty );
			dos.writeByte( (byte)gamesStarted );
			dos.writeByte( volume );
	
			// create byte array for the record data
	
			byte data[] = bos.toByteArray();
	
			// get rid of the serialized stuff, we have its bytes already
	
			bos = null;
			dos = null;
			System.gc();
	
			if( rs.getNumRecords() > 0 )
			{
				rs.setRecord( 1, data, 0, data.length );
			}
			else	// existing records not found, create new one
			{
				rs.addRecord( data, 0, data.length );
			}
			
			// close the store now that we are done with it
			
			rs.closeRecordStore();			
		}
		catch( Exception e )
		{
		}
	}
	
	public static void loadOptions()
	{
		// -1 marks "nothing read": when the store is missing, empty, or reading fails before the
		// volume byte, the finally block sets the default of 60. A stored volume of -1 is also
		// replaced by 60.
		volume = -1;
		
		try
		{
			
			// open the store
			RecordStore rs = RecordStore.openRecordStore( settingsStoreName, false );

			// must have at least one record to read at this point
			
			if( rs.getNumRecords() > 0 )
			{
				// get the record
				
				byte data[] = new byte[rs.getRecordSize(1)];
				rs.getRecord( 1, data, 0 );
				ByteArrayInputStream bis = new ByteArrayInputStream( data );
				DataInputStream dis = new DataInputStream( bis );

				// read the data
				
				byte flagsByte = dis.readByte();
				difficulty = dis.readByte();
				
				gamesStarted = dis.readByte();
				
				volume = dis.readByte();
				
				soundEnabled = ( flagsByte & 0x01 ) == 0x01;
				musicEnabled = ( flagsByte & 0x02 ) == 0x02;
				vibrationEnabled = ( flagsByte & 0x04 ) == 0x04;

				dis.close();
				bis.close();
				
				// close the store
				
				rs.closeRecordStore();
			}
		}
		catch( Exception e )
		{
		}		
		finally
		{		
			// default volume when nothing was read
			if (volume == -1)
			{
				volume = 60;
			}
		}
		
	}

	//==================================================================================================
	// resource management
	//==================================================================================================
	
	static InputStream resourceStream;
	static int currentFileIndex;
	static int currentFrame;
	static int loadedCount;
	static int requestCount;
		
	public static void openResource( String path ) throws Exception
	{
		resourceStream = instance.getClass().getResourceAsStream( "/res" + path );
	}
	
	public static int readInt() throws Exception
	{
		// Big-endian read. At end of stream every read() returns -1, so the masked bytes combine
		// to 0xFFFFFFFF, which is -1; loadNextImage relies on this to detect the end of a packed
		// file.
		return ( ( resourceStream.read() << 24 ) & 0xFF000000 | ( resourceStream.read() << 16 ) & 0x00FF0000 | ( resourceStream.read() << 8 ) & 0x0000FF00 | resourceStream.read() & 0x000000FF );
	}
	
	public static void closeResource()
	{
		try
		{
			resourceStream.close();
		}
		catch( Exception e )
		{
		}
		
		resourceStream = null;
		System.gc();
	}
	
	public static void skipBytes( int length ) throws Exception
	{
		resourceStream.skip( length );
	}

	// Read this many bytes from current resource
	
	public static int readBytes( byte data[], int offset, int length ) throws Exception
	{
		// Returns the number of bytes actually read, which is less than length when the stream
		// ends early.
		int i = 0, b;
		try
		{
			while( i < length && ( b = resourceStream.read() ) != -1 )
				data[ offset + i++ ] = (byte)b;
		}
		catch( IOException ioe )
		{
		}
		
		return i;
	}
	
	//==================================================================================================
	// support for lazy image loading system
	//==================================================================================================
	
	public static void releaseImage(int id)
	{
		images[id] = null;
		imageStatus[id] = -1;
		
		System.gc();
	}
		
	// Returns true if the image was not loaded and has been queued for loading, false if it is already loaded

	public static boolean startImageLoad( int id )
	{
		if( images[ id ] == null )
		{
			imageStatus[ id ] = 0;
			
			// Resetting the file index makes the next loadNextImage call search the queue again
			// from slot 0.
			currentFileIndex = -1;

			++ requestCount;
			loadedCount = 0;

			return true;
		}

		return false;
	}
	
	// Use with caution. This will completely load all images that are queued for loading.
	// Can cause long delays.

	public static void loadAllImages()
	{
		try
		{
			while( loadNextImage() != -1 );
			loadedCount = 0;
		}
		catch( Exception e )
		{
		}
	}

	// Load next queued resource

	public synchronized static int loadNextImage() throws Exception
	{
		// find next file to open
		
		if( currentFileIndex == -1 )
		{
			// Only slots with a positive imageInfo are read from packed files; slots holding 0 are
			// loaded by name further down. The file number is bits 8-15, and numbers above 40 open
			// the file numbered 40 less, so file number 45 opens "/res/5", the same file as 5.
			for( int i=0; i < imageStatus.length && currentFileIndex == -1; ++i )
			{
				if( imageStatus[i] == 0 && imageInfo[i] > 0 )
				{
					currentFileIndex = ( imageInfo[i] >> 8 ) & 255;
					int tempInt;
					if( currentFileIndex > 40 )
						tempInt = currentFileIndex - 40;
					else tempInt = currentFileIndex ;
					
					try
					{
						
						openResource( "/" + Integer.toString( tempInt ) );
						
					}
					catch ( Exception e )
					{
						currentFileIndex = -1;
						throw e;
					}
					
					currentFrame = 0;
				}
			}
		}
		
		// if file ready, look for next uninitialized image

		if( currentFileIndex != -1 )	// section of code to load images from files
		{
			// Packed image files are a sequence of entries, each a 4-byte big-endian size followed
			// by that many bytes of image data. An entry's frame number is its position in the
			// file, counted from 0. Each call creates at most one image and returns 0, leaving the
			// file open so the next call continues from the following entry.
			while( true )
			{
				// read next image size from file
				
				int size = readInt();

				// end of file reached
				
				if( size == -1 )
				{
					currentFileIndex = -1;
					closeResource();

					return 0;
				}

				// find target image for this slot
				
				for( int i = 0; i < imageStatus.length; ++i )
				{
					// Any queued slot whose file number and frame match the current entry takes
					// it; entries no slot wants are skipped and only advance currentFrame.
					if( imageStatus[i] == 0 && imageInfo[i] > 0 )
					{
						int idx = ( imageInfo[i] >> 8 ) & 255;
						int framenum = imageInfo[i] & 255;
						if( idx == currentFileIndex && framenum == currentFrame )
						{
							byte[] data = new byte[size];
							readBytes( data, 0, size );
							try
							{
								images[i] = Image.createImage( data, 0, data.length );
							}
							catch( Exception e )
							{
								e.printStackTrace();
							}
							
							System.gc();

							// The status is cleared even when image creation failed, so a failed
							// slot stays null and is not retried until startImageLoad queues it
							// again.
							imageStatus[i] = -1;
							++ loadedCount;
							++ currentFrame;

							return 0;
						}
					}
				}
				
				// frame encountered that we don't want right now, skip over it and try again
				
				skipBytes( size );
				++ currentFrame;
			}
		}

		// look for a queued uninitialized image
		
		for( int i = 0; i < imageStatus.length; ++i )
		{
			if( imageStatus[i] == 0 && imageInfo[i] == 0 && images[i] == null )	// 0 means the image is loaded by the file name in strings
			{
				try
				{
					// file name of the image
					final String path = strings[ i ];
					
					System.gc();
					
					// open the PNG file and read the data into a byte array
					
					openResource( path );		

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int b;
					while( ( b = resourceStream.read() ) != -1 )
					{
						bos.write( b );
					}
					
					// file read completely, proceed to close it and (try) to create the image from it

					closeResource();
					
					byte data[] = bos.toByteArray();
					bos = null;

					System.gc();
					
					Image temp = Image.createImage( data, 0, data.length );
			
					data = null;

					System.gc();
					
					images[i] = temp;
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
				
				imageStatus[i] = -1;
				++ loadedCount;
				
				return 0;
			}
		}

		// all images have been created at this point, so return "not found"
		
		return -1;
	}

	//==================================================================================================
	// other public functions

	//==================================================================================================	
	/**
	 * Returns a random integer between 0 and limit - 1
	 * @param limit upper bound for returnable values
	 * @return random integer in settable range
	 */
	public final int randomInt( int limit )
	{
		// Masking the sign bit keeps the value non-negative before the modulo; limit must be
		// positive, and 0 throws ArithmeticException. With limit 6 the result is 0..5.
		return ( random.nextInt() & 0x7FFFFFFF ) % limit;
	}
	
	//====================================================================================================================
	// text system
	//====================================================================================================================

	/**
	* Clears the text buffer
	**/
	public static void clearBuffer( StringBuffer sb )
	{
		if( sb == null ) return;
		if( sb.length() > 0 )
		{
			sb.delete( 0, sb.length() );
		}
	}
	
	//====================================================================================================================
	
	/**
	* Appends a string to the buffer at the given index of the array
	* @param string string to append to buffer
	**/
	public static int appendToBuffer( StringBuffer[] buffs, int index, String string )
	{
		// The string's length is returned even when the index is out of range and nothing is
		// appended.
		if( buffs == null || index < 0 || index >= buffs.length )
			return string.length();

		buffs[index].append( string );
		
		// return length of string added to buffer
		
		return string.length();
	}
	
	//====================================================================================================================
	// visual effects
	//====================================================================================================================

	public final void fadeIn()
	{
		drawMode = 1;
		drawAlpha = 0xFF;
	}
	
	/**
	 * The state is stored in drawParam and switched to when the fade out ends.
	 */
	public final void fadeOutTo(byte state)
	{
		drawParam = state;
		drawMode = 2;
		drawAlpha = 0;
	}

	//====================================================================================================================
	
	public static void tintPixels( int[] pixelArray, int tint )
	{
		// Every pixel gets the low 8 bits of tint as its alpha while its RGB is kept; render
		// blends the buffer over the screen using that alpha.
		int argb = ( tint << 24 & 0xFF000000 );
		
		if( pixelArray != null )
		{
			int pixelCount = pixelArray.length;

			for( int i=0; i<pixelCount >> 1; ++i )
			{
				pixelArray[i] = ( pixelArray[i] & 0x00FFFFFF ) | argb;
				pixelArray[ pixelCount - i - 1 ] = ( pixelArray[pixelCount - i - 1] & 0x00FFFFFF ) | argb;
			}
		}
	}

	//====================================================================================================================
	
	public final void checkCanvasSize(int w, int h)
	{
		canvasReady = true;
		
		// A canvas wider than tall is not usable: render shows only the black message screen and a
		// pause is requested. A square canvas counts as ready.
		if( w > h )
		{
			canvasReady = false;
		}
		
		if( !canvasReady )
		{
			pauseRequested = true;
		}
	}
	
	public final void handleCommand( int tableID, int targetID, int keyCode )	
	{
		switch( tableID )
		{
			case 0:
				if( targetID == 1 )
				{
					fadeOutTo( (byte)12 );
				}
				else if( targetID == 2 )
				{
					fadeOutTo( (byte)10 );
				}
				else if( targetID == 3 )
				{
					fadeOutTo( (byte)6 );
				}
				else if( targetID == 4 )
				{
					fadeOutTo( (byte)8 );
				}
				else if( targetID == 5 )
				{
					fadeOutTo( (byte)4 );
				}
				else if( targetID == 6 )
				{
					fadeOutTo( (byte)2 );
				}
				break;
			
			case 1:
				fadeOutTo( (byte)19 );
			break;
			
			//---------------------------------------------------------------------
			// name entry table command handling code
			//---------------------------------------------------------------------
			
			case 2:

				// confirm keys
				
				if( ( keyCode & 0x20010 ) != 0 )
				{
					clearBuffer( nameInput );
				    // The name line uses '.' as the empty-cell placeholder, the same character
				    // written by the erase action, so the name is the text before the first '.'. A
				    // name that trims to nothing is not saved and fades to state 17 instead.
				    int index = screen.columns[1].lines[0].toString().indexOf('.');
				    if (index != -1)
				    {
				    	nameInput.append(screen.columns[1].lines[0].toString().substring(0, index));
				    }
				    else
				    {
				    	nameInput.append(screen.columns[1].lines[0].toString());
				    }
					
					if( nameInput.toString().trim().length() > 0 )
					{
						clearBuffer( playerName );
						playerName.append( nameInput.toString() );
						savePlayerName();
						
						// Only state 4 leaves through a fade; any other returnState is switched to
						// at once, with the submit time recorded.
						if( returnState == 4 )
						{
							fadeOutTo( (byte)14 );
						}
						else
						{
							nameSubmitTime = currentTime();		
							state = returnState;
						}
					}
					else
					{
						fadeOutTo( (byte)17 );
					}
				}

			break;
			
			case 3:
				fadeOutTo( (byte)18 );
			break;

			case 4:

				switch( targetID )
				{
					case 1:
						 fadeOutTo( (byte)32 );
					break;
					
					case 2:
						initGame();
					break;
					
					case 3:
						fadeOutTo( (byte)28 );
					break;

					case 4:
						fadeOutTo( (byte)19 );
					break;
	
					default:
					break;
				}
				
			break;
	        
   	        case 5:
            {
                // targetID is 1-based; the level index is capped at 45, so targetID 50 loads level
                // 46.
                int level = targetID - 1;
                if( level > 45 )
                {
                	level = 45;
                }
                loadLevel( level + 1, false );
            }
            break;
			
            case 6:
            {
                switch( targetID )
                {
                    case 1:
                    	fadeOutTo( (byte)13 );
                    break;
               
                    case 2:
                    	fadeOutTo( (byte)15 );
                    break;
                         
                    case 3:                    	
                    	fadeOutTo( (byte)48 );
                    break;
                    
                    default: break;
                }
            }
            break;
            
            case 7:
            {
                switch( targetID )
                {
                	case 1:
                		fadeOutTo( (byte)38 );
                    break;
                    
                    default: break;
                }
            }
            break;
            
            case 8:
            {
                switch( targetID )
                {
                    case 1:
                    	fadeOutTo( (byte)41 );
                    break;
                    
                    default: break;
                }
            }
            break;
            
            // sound on / off
            case 9:
            {
                switch( targetID )
                {
                    case 1:
                    	soundEnabled = true;
                    	soundRequested = true;
                    	updateMusic();
                    break;
                                        
                    case 2:
                    	soundEnabled = false;
                    	soundRequested = false;
                    	stopMusic( 0 );
                    break;
                    
                    default: break;
                }
                // The sound choice is saved right away rather than waiting for destroyApp.
                saveOptions();
                fadeOutTo( (byte)16 );
            }
            break;

            case 10:
            	soundRequested = true;
            	soundEnabled = true;
            	fadeOutTo( (byte)20 );
            break;

            case 11:
            	fadeOutTo( (byte)49 );
            break;
			
			default:
			break;
		}
	}
	
	//====================================================================================================================
	// input handling: translate actions to commands
	//====================================================================================================================

	/**
	* Handles the back key on a menu of the screen tables.
	* @param menuId the menu it was pressed on
	**/

	public final void handleKey( int menuId )
	{
		switch( menuId )
		{
			case 0:
				fadeOutTo( (byte)0 );
			break;

			case 1:
				fadeOutTo( (byte)1 );
			break;

			// erase the last entered character
			case 2:
				// Resetting the multi-tap state makes the next key press start a new character
				// instead of cycling the erased one.
				lastKeyTime = 0;
				keyRepeatIndex = 0;
				if( nameLength > 0 )
				{
					-- nameLength;
					screen.columns[1].lines[0].setCharAt( nameLength , '.' );
				}
			break;

			case 5:
				fadeOutTo( (byte)11 );
			break;

			case 6:
				fadeOutTo( (byte)9 );
			break;

			case 7:
				fadeOutTo( (byte)37 );
			break;

			case 8:
				fadeOutTo( (byte)42 );
			break;

			case 9:
				fadeOutTo( (byte)16 );
			break;

			case 10:
				soundRequested = false;
				soundEnabled = false;
				fadeOutTo( (byte)20 );
			break;
		}
	}

	//====================================================================================================================
	// misc
	//====================================================================================================================

	/**
	* Handles sound events; updates the music unless the game is paused, in which case a resume is requested.
	* @param eventType event code
	**/
	public final void onSoundEvent( byte eventType )
	{
		// While paused, the music is not touched; a resume is requested instead.
		if( eventType == 0 || eventType == 11 )
		{
			if( inPause )
			{
				resumeRequested = true;
				return;
			}	
			updateMusic();
		}
	}

	public final void sendAnalytics( byte cmdType )
	{
		analytics.addByteParam( "mode", cmdType );
		analytics.addParam( "ll", "YOUR_APP_ID" );
    	analytics.addParam( "lvl", "total" );
        analytics.addParam( "part", getAppProperty( "PK" ) );
        analytics.addParam( "u", "YOUR_USER" );
        analytics.addParam( "p", "YOUR_PASSWORD" );
    	analytics.addParam( "evt", "Box It! 2" );
      	analytics.addIntParam( "cid", 0 );
      	analytics.addParam( "v", getAppProperty( "MIDlet-Version" ) );
      			
		switch( cmdType )
		{
			// score submission
			case 0:			
				if( playerId.length() > 0 )
				{
					analytics.addParam( "id", playerId.toString() );
				}
				
				analytics.addIntParam( "ctrl", 0 );
				
	      		if( playerName != null && playerName.length() > 0 )
	      		{
	      			analytics.addParam( "n", playerName.toString().trim() );
	      		}
			   	analytics.addIntParam( "s0", score );
			   	analytics.addIntParam( "s1", levelNumber );
				
				if( getAppProperty( "Target-Dev" ) != null )
				{
					analytics.addParam( "hw", getAppProperty( "Target-Dev" ) );
				}
				else
				{
					analytics.addParam( "hw", "NA" );
				}
				
			break;
			
			// high score list request
			case 1:
				// Ten entries are requested, the number parseResponse can store.
				analytics.addIntParam( "count", 10 );
			break;
		}
    }
	
	//====================================================================================================================

	/**
	* Handles the key/value pairs of a server response.
	* @param cmdType 0 = score submission, 1 = high score list
	* @param pairs received key/value pairs
	**/
	
	public final void parseResponse( byte cmdType, Vector pairs )
	{
		Enumeration en = pairs.elements();
		int index = 0, finished = 0;
		
		if( cmdType == 1 )
		{
			// Rebuilt as entries "N. name^score" joined by '|', for example "1. AAA^120|2.
			// BBB^90".
			strings[ 103 ] = "";
		}
		
		while( en.hasMoreElements() && finished == 0 )
		{
			KeyValue pair = (KeyValue)en.nextElement();
			
			switch( cmdType )
			{
				case 0:
				
					if( pair.key.equals( "id" ) )
					{
						playerId.delete( 0, playerId.length() );
						playerId.append( pair.value );
					}
					
					if( pair.key.equals( "place" ) )
					{
						int i = -1;
						try
						{
							// The server's place is 0-based and shown 1-based. If parsing fails,
							// string 116 is shown instead of a number. The text of string 114 is
							// kept up to its first ':'; without a ':' nothing of it is kept.
							i = Integer.parseInt( pair.value ) + 1;
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
	                    strings[ 114 ] = strings[ 114 ].substring( 0, strings[ 114 ].indexOf(':') + 1 ) + " " + ( i != -1 ? new Integer( i ).toString() : strings[ 116 ] ) + "||" + strings[ 115 ];
					}
				break;
				
				case 1:				
					clearBuffer( nameBuffers[index] );
					nameBuffers[index].append( pair.key );
					int i = -1;
					
					try
					{
						i = Integer.parseInt( pair.value );
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					if (i != -1)
					{
						// A score that fails to parse, or is exactly -1, is stored as 0.
						nameValues[index] = Integer.parseInt(pair.value);
					}
					else
					{
						nameValues[index] = 0;
					}
					
					
					if( index == 0 )
						strings[ 103 ] = ( index + 1 ) + ". " + nameBuffers[ index ].toString() + '^' + nameValues[ index ];
					else strings[ 103 ] = strings[ 103 ] + '|' + ( index + 1 ) + ". " + nameBuffers[ index ].toString() + '^' + nameValues[ index ];
					
					// At most 10 entries are taken, matching the 10 name buffers; further pairs
					// are ignored.
					if( ++index == 10 )
						finished = 1;
				break;
			}
		}
	}

	public abstract long appendLine( StringBuffer[] lines, String text, int width );
}

/*
 * Static screen controller for a MIDP app that lazily creates a menu or game screen on its first
 * update call, loads shared images and font, and tears the screen down when its update returns an
 * exit code. Each draw method paints a black background with an optional centred image, lets the
 * screen or splash text draw, then overlays two soft-key strips. The screen size must be set
 * first; soft-key offsets are changed by callers between frames.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenManager
{
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Per-key sprite row, left then right, chosen in the soft-key image.
	 */
	private static int[] softKeyOffsets = new int[2];
	
	private static Image softKeyImage;
	private static Image lastImage;
	private static Font font;
	private static int lineHeight;
	
	private static MenuScreen menuScreen;
	private static GameScreen gameScreen;
	
	public static void setScreenSize( int width, int height )
	{
		screenWidth = width;
		screenHeight = height;
	}
	
	public static void setSoftKeyOffsets( int leftStartOffset, int rightStartOffset )
	{
		softKeyOffsets[0] = leftStartOffset;
		softKeyOffsets[1] = rightStartOffset;
	}
	
	/**
	 * If an image fails to load, the stack trace is printed and the draw methods skip any image
	 * that is null.
	 */
	private static void loadResources()
	{
		try
		{
			softKeyImage = Image.createImage( "/standard/soft.png" );
			lastImage = Image.createImage("/standard/last.png");
		}
		catch ( IOException exception )
		{
			exception.printStackTrace();
		}
		
		// Face 0, style 0 and size 8 are the system, plain and small font constants.
		font = Font.getFont( 0, 0, 8 );
		lineHeight = 18;
	}
	
	private static void drawBackground( Graphics graphics )
	{
		graphics.setFont( font );
		graphics.setColor( 0 );
		graphics.fillRect( 0, 0, screenWidth, screenHeight );
		if (lastImage != null)
		{
			// Anchor 3 centres the image on the screen midpoint.
			graphics.drawImage( lastImage, ( screenWidth / 2 ), ( screenHeight / 2 ), 3 );
		}
	}
	
	private static void drawSoftKeys( Graphics graphics )
	{
		if ( softKeyImage != null )
		{
			// Clipping to the bottom 17-pixel strip shows one 17-pixel row of the sprite image;
			// offset 3 puts the image top at screenHeight - 51, exposing its rows 51 to 67.
			graphics.setClip( 0, screenHeight - 17, screenWidth, 17 );
			graphics.drawImage( softKeyImage, 0, screenHeight - 17 * softKeyOffsets[0], 20 );
			// Anchor 24 aligns the right edge to screenWidth, anchor 20 above the left edge to 0.
			graphics.drawImage( softKeyImage, screenWidth, screenHeight - 17 * softKeyOffsets[1], 24 );
			graphics.setClip( 0, 0, screenWidth, screenHeight );
		}
	}
	
	private static void releaseImages()
	{
		softKeyImage = null;
		lastImage = null;
	}
	
	public static int updateMenu( int keyState )
	{
		if ( menuScreen == null )
		{
			menuScreen = new MenuScreen();
			menuScreen.start();
			loadResources();
		}
		
		int result;
		// Code 3 ends the menu: stopping and nulling it makes the next call build a fresh one.
		if ( ( result = menuScreen.update( keyState ) ) == 3 )
		{
			menuScreen.stop();
			menuScreen = null;
			releaseImages();
		}
		
		return result;
	}
	
	public static void drawMenu( Graphics graphics )
	{
		if ( menuScreen != null )
		{
			drawBackground( graphics );
			menuScreen.draw( graphics, screenWidth, screenHeight );
			drawSoftKeys( graphics );
		}
	}
	
	public static int updateGame( int keyState )
	{
		if ( gameScreen == null )
		{
			gameScreen = new GameScreen();
			gameScreen.start();
			loadResources();
		}
		
		int result;
		if ( ( result = gameScreen.update( keyState ) ) == 2 )
		{
			gameScreen.stop();
			gameScreen = null;
			releaseImages();
		}
		
		return result;
	}
	
	public static void drawGame( Graphics graphics )
	{
		if ( gameScreen != null )
		{
			drawBackground( graphics );
			gameScreen.draw( graphics, screenWidth, screenHeight );
			drawSoftKeys( graphics );
		}
	}
	
	public static int updateSplash( int keyState )
	{
		if ( softKeyImage == null )
		{
			loadResources();
		}
		
		ScreenManager.setSoftKeyOffsets( 3, 4 );
		// Bit 32 or 16 returns 1, bit 64 alone returns 0, else 2 keeps the splash.
		if ( ( ( keyState & 32 ) == 0 ) && ( ( keyState & 16 ) == 0 ) )
		{
			if ( ( keyState & 64 ) != 0 )
			{
				releaseImages();
				return 0;
			}
		}
		else
		{
			releaseImages();
			return 1;
		}
		
		return 2;
	}
	
	public static void drawSplash( Graphics graphics )
	{
		drawBackground( graphics );
		ScreenManager.drawLines( graphics, "更多精彩游戏|尽在游戏频道||wap.games.example" );
		drawSoftKeys( graphics );
	}
	
	/**
	 * Splits on '|' and draws each piece centred, starting three lines above mid-screen; "a||b"
	 * gives a blank middle line.
	 */
	public static void drawLines( Graphics graphics, String str )
	{
		graphics.setColor( 16777215 );
		
		String lineStr = null;
		int lineCount = 0;
		
		int x = screenWidth >> 1;
		int y = ( screenHeight >> 1 ) - 3 * lineHeight;
		
		int pipeIndex;
		while(str.indexOf("|") != -1)
		{
			if ((pipeIndex = str.indexOf("|")) == 0)
			{
				lineStr = "";
				str = str.substring(1);
			}
			else
			{
				lineStr = str.substring(0, pipeIndex);
				str = str.substring(pipeIndex + 1);
			}
			
			graphics.drawString(lineStr, x, y + lineCount * lineHeight, 17);
			lineCount++;
		}
		
		graphics.drawString(str, x, y + lineCount * lineHeight, 17);
	}
}

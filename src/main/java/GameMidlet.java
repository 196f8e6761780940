/*
 * MIDlet entry point that also holds the game's shared state: the image set, stats, screens, sound
 * player, score, lives and level sit in static fields that other classes read directly. The
 * constructor prepares the background, sound and menu, and startApp then hands the display to the
 * menu. Level methods turn the current level into speeds, delays and reductions. The text and
 * digit helpers draw from strips in images, so the image set must be loaded first, and they leave
 * the Graphics clip on the last glyph drawn.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
  extends MIDlet
{
  static GameMidlet instance;
  static final String fontCharsLower = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789";
  static final String digitChars = "0123456789";
  static final String letterA = "A";
  static final String letterB = "B";
  static final String letterC = "C";
  /**
   * These anchors are MIDP Graphics flags: 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 17 is
   * TOP|HCENTER.
   */
  static final int anchorTopLeft = 20;
  static final int maxEnemies = 40;
  static final int anchorBottomLeft = 36;
  static final int startLives = 3;
  static final int anchorTopCenter = 17;
  static final int stateMenu = 0;
  static final int stateGame = 1;
  static final int stateOver = 2;
  static final int stateEnd = 3;
  static final int stateScores = 4;
  static final int speedSteps = 3;
  static final String gameTitle = "ZeppelinAttack";
  static GameImages images;
  static GameStats stats = new GameStats();
  static final Random random = new Random();
  
  /**
   * GameImages writes both values while loading, and the current screen repaints in between.
   */
  static int loadProgress = 0;
  static int loadTotal = 1;
  
  static Image backgroundImage;
  
  static MenuCanvas currentScreen;
  static MenuCanvas menu;
  static GameCanvas gameCanvas;
  
  static SoundPlayer soundPlayer;
  static boolean running;
  static boolean hasSave;
  static boolean gameOver;
  static int score;
  static int lives;
  static int level;
  private int pendingTicks;
  static final String titleText = "ZeppelinAttack";
  static final String languageCode = "en";
  static final String msgWaitPlease = "wait please...";
  static final String cmdContinue = "continue";
  static final String cmdNewGame = "new game";
  static final String cmdSettings = "settings";
  static final String cmdInstructions = "instructions";
  static final String cmdExit = "exit";
  static final String cmdBack = "back";
  static final String cmdSend = "send";
  static final String msgSending = "sending...";
  static final String msgScoreSent = "Score sent successfully";
  static final String msgScoreFailed = "Score send failed!";
  static final String msgTopScore = "top score";
  static final String msgSuccess = "success!";
  static final String msgOutOfAmmo = "out of ammo!";
  static final String msgLifeLost = "life lost!";
  static final String msgGameOver = "game over!";
  static final String msgTimeOut = "time out!";
  static final String msgPaused = "paused";
  static final String msgPressAnyKey = "press any key";
  static final String msgPressFireKey = "press fire key";
  static final String optVibration = "vibration";
  static final String optMusic = "music";
  static final String optMusicVolume = "music vol.";
  static final String optSounds = "sounds";
  static final String optSoundsVolume = "sounds vol.";
  static final String cmdSave = "save";
  static final String valueOn = "on";
  static final String valueOff = "off";
  static final String msgEnterName = "Enter name";
  static final String storyText = "you are zeppelin pilot and you must land in next few minutes. but there are several obstacles in your way. destroy them all in time! you must also take care of enemies shooting on you from ground or planes. you can make your life easier by picking bonus items that will improve your shooting ability, increase level time or lifes. hurry up! time is ticking away...##controls:#left,4/right,6-slow down/speed up#fire,5-drop bomb##red bar on top of screen shows remaining level time. overheating of your engines is showed by cyan bar. numeric value on left is your actual score. it is followed by number of lives and actual level. number of bombs you can drop at one time is showed with bomb icons. last number shows remaining bombs onboard.";
  static final String phoneVendor = "sonyericsson";
  static final int screenWidth = 128;
  static final int screenHeight = 128;
  static final int tileWidthCount = 12;
  static final int mapLayers = 3;
  /**
   * Glyph widths for the font strip: four rows of thirteen and a fifth row holding the apostrophe,
   * indexed in the same order as fontCharsFull, so position 14 ('o') is row 1, column 1.
   */
  static final int[][] fontWidths = {{8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8, 12}, {8, 8, 8, 8, 8, 8, 8, 8, 8, 12, 8, 8, 8}, {5, 7, 8, 13, 7, 4, 7, 4, 9, 4, 4, 6, 7}, {6, 8, 7, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8}, {4}};
  static final String fontCharsFull = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789'";
  
  public GameMidlet()
    throws Exception
  {
    // instance is set first because the SoundPlayer constructor reads GameMidlet.instance.
    instance = this;
    try
    {
      backgroundImage = Image.createImage("/x.png");
    }
    catch (Exception ex)
    {
      // A missing or unreadable background leaves backgroundImage null instead of failing
      // construction.
      backgroundImage = null;
    }
    soundPlayer = new SoundPlayer();
    soundPlayer.playMenuMusic();
    running = false;hasSave = false;
    


    menu = new MenuCanvas();
    MenuCanvas.loadSettings();
  }
  
  /**
   * Maps a two-digit code, tens 1 to 4 and units 1 to 3, onto image indices 5 to 16 in order, so
   * 23 gives 10 and 41 gives 14. Any other code falls back to 5.
   */
  public int getFloorImage(int floor)
  {
    switch (floor)
    {
    case 11: 
      return 5;
    case 12: 
      return 6;
    case 13: 
      return 7;
    case 21: 
      return 8;
    case 22: 
      return 9;
    case 23: 
      return 10;
    case 31: 
      return 11;
    case 32: 
      return 12;
    case 33: 
      return 13;
    case 41: 
      return 14;
    case 42: 
      return 15;
    case 43: 
      return 16;
    }
    return 5;
  }
  
  /**
   * Roll 1 gives image 19 and roll 2 gives 20; every other value, including 0 or a negative, gives
   * 21.
   */
  public int getShotImage(int roll)
  {
    switch (roll)
    {
    case 1: 
      return 19;
    case 2: 
      return 20;
    }
    return 21;
  }
  
  /**
   * Levels run from 1 to 15 and wrap, so level 15 goes back to 1, while level 0 steps to 1.
   */
  void nextLevel()
  {
    if (level < 15) {
      level += 1;
    } else {
      level = 1;
    }
  }
  
  int getLevelTime()
  {
    return 1500 * 60;
  }
  
  int getTimerStep()
  {
    return 45;
  }
  
  int getEnemySpeed()
  {
    if (level <= 5) {
      return 2;
    }
    if (level <= 10) {
      return 3;
    }
    return 4;
  }
  
  /**
   * Uses strict comparisons, unlike getEnemySpeed, so level 5 already gets shot speed 3 and level
   * 10 gets 4.
   */
  int getShotSpeed()
  {
    if (level < 5) {
      return 2;
    }
    if (level < 10) {
      return 3;
    }
    return 4;
  }
  
  int getFireDelay()
  {
    if (level <= 5) {
      return 15;
    }
    if (level <= 10) {
      return 10;
    }
    return 5;
  }
  
  /**
   * Subtracts 4, 2 or 0 according to level modulo 3 and clamps at zero. At level 6 an amount of 3
   * becomes 0, at level 7 an amount of 9 becomes 7, and at level 8 the amount is unchanged. A
   * negative level gives a negative remainder and reaches the final return, which only clamps.
   */
  int reduceByLevel(int amount)
  {
    switch (level % 3)
    {
    case 0: 
      return amount - 4 >= 0 ? amount - 4 : 0;
    case 1: 
      return amount - 2 >= 0 ? amount - 2 : 0;
    case 2: 
      return amount >= 0 ? amount : 0;
    }
    return amount >= 0 ? amount : 0;
  }
  
  public void startApp()
  {
    // menu acts as a Runnable here: callSerially runs it on the event thread after pending paints.
    Display.getDisplay(instance).callSerially(menu);
    Display.getDisplay(instance).setCurrent(menu);
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional)
  {
    // Music stops before the game is saved, and the screens are dropped afterwards so the
    // collector can reclaim them.
    soundPlayer.stopPlayer();
    soundPlayer = null;
    if (gameCanvas != null) {
      gameCanvas.saveGame(true);
    }
    menu = null;
    gameCanvas = null;
    
    System.gc();
  }
  
  public static void quitApp()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    // instance is cleared last because destroyApp and notifyDestroyed are both reached through it.
    instance = null;
  }
  
  /**
   * Covers the rectangle with tile image 25. The caller's clip is saved and restored, and the
   * rectangle itself becomes the clip, so snapping the start to an even coordinate paints nothing
   * outside it. For startX 5 and width 10, tiling begins at 4 but only 5 to 14 is painted.
   */
  static void fillTiled(Graphics g, int startX, int startY, int width, int height, int layer)
  {
    int rectX = g.getClipX();
    int rectY = g.getClipY();
    int rectWidth = g.getClipWidth();
    int rectHeight = g.getClipHeight();
    
    Image tile = images.getImage(25);
    g.setClip(startX, startY, width, height);
    // align the tiling to even coordinates
    if (startX % 2 > 0)
    {
      startX--;
      width++;
    }
    if (startY % 2 > 0)
    {
      startY--;
      height++;
    }
    for (int x = startX; x < startX + width; x += tile.getWidth()) {
      for (int y = startY; y < startY + height; y += tile.getHeight()) {
        g.drawImage(tile, x, y, 20);
      }
    }
    g.setClip(rectX, rectY, rectWidth, rectHeight);
  }
  
  // result may be negative
  static final int randomUpTo(int limit)
  {
    // The remainder keeps the sign of nextInt, so for limit 2 the result lies in -2..2.
    return random.nextInt() % (limit + 1);
  }
  
  static final byte randomByte(int limit)
  {
    // Math.abs folds the range onto 0..limit, so limit 2 yields 0, 1 or 2. The byte cast keeps
    // only the low 8 bits, so limits above 127 wrap.
    return (byte)Math.abs(randomUpTo(limit));
  }
  
  /**
   * Prints the message and returns null when the resource can't be read as an image; exceptions
   * other than IOException propagate.
   */
  static Image loadImage(String resourceName)
  {
    Image img = null;
    try
    {
      img = Image.createImage(resourceName);
    }
    catch (IOException e)
    {
      System.out.println(e.getMessage());
    }
    return img;
  }
  
  /**
   * The box is the label width plus 35 pixels wide and 25 high, centred in width by height and
   * shifted by the offsets. A 40-pixel label gives a 75-pixel box at x 26 when width is 128 and
   * offsetX is 0. Drawing order is a tiled shadow 4 pixels down and right, the dark fill, icon 31
   * or 32 chosen by success, the black border, and finally the label 31 pixels in.
   */
  static void drawButton(Graphics g, String label, boolean success, int width, int height, int offsetX, int offsetY)
  {
    int labelWidth = getTextWidth(label);
    labelWidth += 10;
    int buttonX = (width - (labelWidth + 25)) / 2 + offsetX;
    int buttonY = (height - 25) / 2 + offsetY;
    
    fillTiled(g, buttonX + 4, buttonY + 4, labelWidth + 25, 25, 1429418803);
    
    g.setColor(3158064);
    g.fillRect(buttonX, buttonY, labelWidth + 25, 25);
    g.setColor(16777215);
    g.drawImage(success ? images.getImage(31) : images.getImage(32), buttonX, buttonY, 20);
    g.setColor(0);
    g.drawRect(buttonX, buttonY, labelWidth + 25, 25);
    drawText(label, buttonX + 31, buttonY + 7, g);
    







    System.gc();
  }
  
  static final int getTextWidth(String text)
  {
    return measureText(text);
  }
  
  static final void drawText(String text, int x, int y, Graphics g)
  {
    drawFontText(text, x, y, g);
  }
  
  /**
   * Each glyph adds its width minus one, because neighbouring glyphs overlap by one pixel. A
   * character not in the font is measured as 'a'.
   */
  static final int measureText(String text)
  {
    int width = 0;
    text = text.toLowerCase();
    for (int i = 0; i < text.length(); i++)
    {
      int ch = fontCharsFull.indexOf(text.charAt(i));
      if (ch < 0) {
        ch = fontCharsFull.indexOf('a');
      }
      int row = ch / 13;
      int col = ch % 13;
      // For "ab" the width is 7 + 7 = 14; the apostrophe, at index 52, falls in row 4, column 0.
      width += fontWidths[row][col] - 1;
    }
    return width;
  }
  
  static final void drawFontText(String text, int x, int y, Graphics g)
  {
    // Each glyph is drawn by clipping to its cell and then drawing the whole strip shifted so that
    // the glyph lands at x.
    Image fontImg = images.getImage(23);
    text = text.toLowerCase();
    for (int i = 0; i < text.length(); i++)
    {
      int ch = fontCharsFull.indexOf(text.charAt(i));
      if (ch < 0)
      {
        // An unknown character leaves a gap as wide as 'a', which is 7 pixels.
        x += getTextWidth("a");
      }
      else
      {
        int row = ch / 13;
        int col = ch % 13;
        
        // font strip has 13 glyphs per row, each row 12 pixels high
        g.setClip(x, y, fontWidths[row][col], 12);
        int fx = 0;
        // fx is the glyph's offset in the strip: the sum of the full widths of the glyphs before
        // it in its row, so 'c' sits at 16.
        for (int j = 0; j < col; j++) {
          fx += fontWidths[row][j];
        }
        g.drawImage(fontImg, x - fx, y - row * 12, 20);
        // Advancing by width minus one matches measureText, so centring and right alignment line
        // up with what is drawn.
        x += fontWidths[row][col] - 1;
      }
    }
  }
  
  static final void drawCenteredText(String s, int y, Graphics g, Canvas canvas)
  {
    // Integer division rounds the left edge down, so an odd spare pixel goes to the right side.
    drawText(s, (canvas.getWidth() - getTextWidth(s)) / 2, y, g);
  }
  
  static final void drawLeftText(String text, int y, Graphics g, Canvas canvas)
  {
    // The canvas is not consulted; text always starts at a fixed 3-pixel margin.
    drawText(text, 3, y, g);
  }
  
  static final void drawRightText(String text, int y, Graphics g, Canvas canvas)
  {
    drawText(text, canvas.getWidth() - getTextWidth(text) - 3, y, g);
  }
  
  /**
   * Digits come from strip 26 as 6-by-7 cells, with digit d at offset 6*d. Any other character
   * advances 3 pixels without drawing, so "1 2" spans 15 pixels.
   */
  static final void drawNumber(String str, int x, int y, Graphics g)
  {
    Image digitImg = images.getImage(26);
    for (int i = 0; i < str.length(); i++)
    {
      int ch = digitChars.indexOf(str.charAt(i));
      if (ch < 0)
      {
        x += 3;
      }
      else
      {
        g.setClip(x, y, 6, 7);
        g.drawImage(digitImg, x - 6 * ch, y, 20);
        x += 6;
      }
    }
  }
}

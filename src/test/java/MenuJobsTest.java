/*
 * Drives the menu items: item 4 shows the top scores, item 2 the settings and item 3 the
 * instructions. The tests check that a saved score table is read back sorted, that settings are
 * saved and read back, that the help text scrolls within its bounds, that drawn text wraps, and
 * when the menu music plays. Each test waits for the main menu first. Each ends back at the menu
 * or puts back the shared values it changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 6, 8, 9 and 10: top scores, settings, instructions and music, from the menu. */
@RunWith(EmulatorRunner.class)
public class MenuJobsTest
{
  @Test
  public void topScoresShowTheDefaultsThenTheSavedTable() throws Exception
  {
    Play.choose(4);
    Play.waitForStage(MenuCanvas.STATE_TOP_SCORE, 5000);
    assertEquals("acme 250, acme 200, acme 150, acme 100, acme 50, ", Play.scoreTable());
    Play.press(Play.FIRE);
    Play.waitForStage(MenuCanvas.STATE_MENU, 5000);
    
    // a saved table, in any order, is read back highest first
    RecordStore store = RecordStore.openRecordStore("B", true);
    // The records are written out of score order, so the expected table shows that loadScores
    // sorts what it reads.
    String[] names = {"c", "a", "e", "b", "d"};
    int[] scores = {300, 500, 100, 400, 200};
    for (int i = 0; i < names.length; i++)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(names[i]);
      out.writeInt(scores[i]);
      store.addRecord(bytes.toByteArray(), 0, bytes.size());
    }
    store.closeRecordStore();
    GameMidlet.menu.loadScores();
    assertEquals("a 500, b 400, c 300, d 200, e 100, ", Play.scoreTable());
    // Puts the default table back in the menu for later tests.
    GameMidlet.menu.initTopScores();
  }
  
  @Test
  public void settingsWalkToggleAndSaveWhatTheNextStartReads()
  {
    Play.choose(2);
    Play.waitForStage(MenuCanvas.STATE_SETTINGS, 5000);
    // The cursor starts on row 0. Up from row 0 wraps to row 3, and down from row 3 wraps back to
    // 0.
    assertEquals(0, MenuCanvas.settingsCursor);
    Play.press(Play.UP);
    assertEquals("up from the top wraps to save", 3, MenuCanvas.settingsCursor);
    Play.press(Play.DOWN);
    assertEquals(0, MenuCanvas.settingsCursor);
    
    // On row 0, right turns vibration off. On row 1, left turns the music off and fire turns it on
    // again, which starts the player.
    Play.press(Play.RIGHT);
    assertFalse(MenuCanvas.vibrationOn);
    Play.press(Play.DOWN);
    Play.press(Play.LEFT);
    assertFalse(MenuCanvas.musicOn);
    assertFalse(GameMidlet.soundPlayer.isPlaying());
    Play.press(Play.FIRE);
    assertTrue(MenuCanvas.musicOn);
    assertTrue(GameMidlet.soundPlayer.isPlaying());
    
    // the volume moves by 5 within 0..100 and reaches the player (the emulator's own volume
    // control keeps no level, so one that does stands in for it)
    Play.set(GameMidlet.soundPlayer, "volumeControl", new VolumeControl()
    {
      // Holds the last level set; setLevel returns it as the level in effect.
      int level;
      
      public int setLevel(int level)
      {
        return this.level = level;
      }
      
      public int getLevel()
      {
        return level;
      }
      
      public void setMute(boolean mute) {}
      
      public boolean isMuted()
      {
        return false;
      }
    });
    Play.press(Play.DOWN);
    // Each right adds 5, capped at 100: 95, 100, 100. Each left takes 5, floored at 0: 5, 0, 0.
    // The final right leaves 5, the value loadSettings must read back.
    MenuCanvas.musicVolume = 95;
    Play.press(Play.RIGHT);
    Play.press(Play.RIGHT);
    assertEquals(100, MenuCanvas.musicVolume);
    assertEquals(100, volume());
    MenuCanvas.musicVolume = 5;
    Play.press(Play.LEFT);
    Play.press(Play.LEFT);
    assertEquals(0, MenuCanvas.musicVolume);
    assertEquals(0, volume());
    Play.press(Play.RIGHT);
    
    // Row 3 saves the settings and returns to the main menu.
    Play.press(Play.DOWN);
    Play.press(Play.FIRE);
    Play.waitForStage(MenuCanvas.STATE_MENU, 5000);
    // Set to other values so that loadSettings must overwrite them from what was saved.
    MenuCanvas.vibrationOn = true;
    MenuCanvas.musicVolume = 50;
    MenuCanvas.loadSettings();
    assertFalse(MenuCanvas.vibrationOn);
    assertTrue(MenuCanvas.musicOn);
    assertEquals(5, MenuCanvas.musicVolume);
    MenuCanvas.vibrationOn = true;
    MenuCanvas.musicVolume = 50;
  }
  
  static int volume()
  {
    // Reads the level from the VolumeControl that the sound player's field now holds.
    return ((VolumeControl)Play.get(GameMidlet.soundPlayer, "volumeControl")).getLevel();
  }
  
  @Test
  public void instructionsScrollARowAtATimeBetweenTheirTopAndTheirEnd()
  {
    // Item 3 opens the instructions. helpScrollPos starts at the top, and pressing up there does
    // not move it.
    Play.choose(3);
    Play.waitForStage(MenuCanvas.STATE_HELP, 5000);
    int top = ((Integer)Play.get(GameMidlet.menu, "helpScrollPos")).intValue();
    Play.press(Play.UP);
    assertEquals(top, ((Integer)Play.get(GameMidlet.menu, "helpScrollPos")).intValue());
    int rows = 0;
    // Each down press scrolls one 13-pixel row until textFits turns true. The cap of 100 stops a
    // failing case from looping forever.
    while (!((Boolean)Play.get(GameMidlet.menu, "textFits")).booleanValue() && rows < 100)
    {
      Play.press(Play.DOWN);
      rows++;
      assertEquals(top - 13 * rows, ((Integer)Play.get(GameMidlet.menu, "helpScrollPos")).intValue());
    }
    assertTrue("the text is longer than a page", rows > 0 && rows < 100);
    Play.press(Play.DOWN);
    assertEquals("not past its end", top - 13 * rows, ((Integer)Play.get(GameMidlet.menu, "helpScrollPos")).intValue());
    Play.press(Play.UP);
    assertEquals(top - 13 * (rows - 1), ((Integer)Play.get(GameMidlet.menu, "helpScrollPos")).intValue());
    Play.press(Play.SOFT_RIGHT);
    Play.waitForStage(MenuCanvas.STATE_MENU, 5000);
  }
  
  @Test
  public void textWrapsAfterTheLastSeparatorThatFits()
  {
    Play.toMenu();
    // 'a' is 8 wide and glyphs overlap by one: "aaa aaa" takes 49 px, so a 50 px column breaks
    // before the third word
    Image image = Image.createImage(128, 128);
    // The clip sets the column: it starts at x 5 and is 50 wide. The black fill means any lit
    // pixel is drawn text.
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setClip(5, 0, 50, 100);
    GameMidlet.menu.drawWrappedText(g, 10, "aaa aaa aaa");
    // Rows 12 and 25, 13 apart, cross the first and second lines. "aaa aaa" ends at 5 + 49 and the
    // lone "aaa" at 5 + 21, while a third row stays empty.
    assertEquals(5 + 49 + 1, rightEdge(image, 12));
    assertEquals(5 + 21 + 1, rightEdge(image, 12 + 13));
    assertEquals(0, rightEdge(image, 12 + 26));
  }
  
  /** One past the rightmost lit pixel of the row at y, or 0 where nothing is drawn. */
  static int rightEdge(Image image, int y)
  {
    int[] row = new int[128];
    // Reads one row of 128 pixels. Alpha is masked off, so only colour counts against the black
    // fill.
    image.getRGB(row, 0, 128, 0, y, 128, 1);
    int edge = 0;
    for (int x = 0; x < 128; x++)
    {
      if ((row[x] & 0xffffff) != 0)
      {
        edge = x + 1;
      }
    }
    return edge;
  }
  
  @Test
  public void menuMusicPlaysStopsForAGameAndPlaysAgainInTheMenu()
  {
    Play.toMenu();
    assertTrue(GameMidlet.soundPlayer.isPlaying());
    Play.newGame();
    assertFalse(GameMidlet.soundPlayer.isPlaying());
    Play.press(Play.SOFT_RIGHT);
    Play.toMenu();
    // Waits up to 3 s for the music to start again after the return to the menu.
    assertTrue(Play.waitFor(new Play.Check()
    {
      public boolean holds()
      {
        return GameMidlet.soundPlayer.isPlaying();
      }
    }, 3000));
  }
}

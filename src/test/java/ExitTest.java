/*
 * Starts a game, leaves it with the right soft key and, once the menu music plays, walks the menu
 * cursor to item 5 and fires it. The exit must stop the music and clear the midlet's static
 * references, while the save flag and the in-game stage stay set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** Job 11: "exit" in the menu. */
@RunWith(EmulatorRunner.class)
public class ExitTest
{
  @Test
  public void exitStopsTheMusicKeepsTheGameAndDestroysTheMidlet() throws Exception
  {
    Play.newGame();
    Play.press(Play.SOFT_RIGHT);
    Play.toMenu();
    assertTrue(GameMidlet.running);
    // Kept before the exit, because the exit clears GameMidlet.soundPlayer.
    final SoundPlayer sound = GameMidlet.soundPlayer;
    assertTrue(Play.waitFor(new Play.Check()
    {
      public boolean holds()
      {
        return sound.isPlaying();
      }
    }, 3000));
    MIDlet game = GameMidlet.instance;
    while (MenuCanvas.menuIndex != 5)
    {
      Play.press(Play.RIGHT);
    }
    // Only the press is sent: a release would go through Play.key, which finds the display through
    // GameMidlet.instance, and this exit clears that field.
    Play.key(Play.FIRE, true);
    
    assertFalse(sound.isPlaying());
    assertNull(GameMidlet.instance);
    assertNull(GameMidlet.menu);
    assertNull(GameMidlet.gameCanvas);
    assertNull(GameMidlet.soundPlayer);
    // the emulator is back at its launcher, and the game is still saved
    assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    assertTrue(GameMidlet.hasSave);
    assertEquals(MenuCanvas.STATE_IN_GAME, MenuCanvas.stage);
  }
}

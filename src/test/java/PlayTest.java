import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 2: playing a level, from "new game" in the menu. */
@RunWith(EmulatorRunner.class)
public class PlayTest
{
  @Test
  public void newGameStartsTheLevelWhereKeysSteerAndDropBombs()
  {
    final GameCanvas game = Play.newGame();
    assertSame(GameMidlet.gameCanvas, game);
    assertEquals(3, GameMidlet.lives);
    assertEquals(0, GameMidlet.level);
    final int strength = Play.strengthLeft(game);
    assertTrue(strength > 0);
    // the ammo is the floors' strength plus the level's extra
    assertEquals(strength + GameMidlet.instance.getFireDelay(), Play.getInt(game, "ammo"));
    // keep the bomber and the drone away for the length of the test
    Play.onEventThread(new Runnable()
    {
      public void run()
      {
        Play.set(game, "bomberTimer", new Integer(1000000));
        Play.set(game, "droneTimer", new Integer(1000000));
      }
    });
    final int time = Play.getInt(game, "timeLeft");
    // The clock counts down in real time while the screen shows.
    assertTrue("the clock runs", Play.waitFor(new Play.Check()
    {
      public boolean holds()
      {
        return Play.getInt(game, "timeLeft") < time;
      }
    }, 3000));
    
    // over the first stack, one bomb takes one point of strength
    final MovingSprite player = (MovingSprite)Play.get(game, "playerSprite");
    // Moved on the event thread so no frame runs mid-move. x 10 is over the first stack.
    Play.onEventThread(new Runnable()
    {
      public void run()
      {
        player.setCenter(10, player.centerY);
      }
    });
    int ammo = Play.getInt(game, "ammo");
    Play.press(Play.FIRE);
    // Ammo drops when the bomb is fired; its hit comes later, so the next check waits.
    assertEquals(ammo - 1, Play.getInt(game, "ammo"));
    assertTrue(Play.waitFor(new Play.Check()
    {
      public boolean holds()
      {
        return Play.strengthLeft(game) == strength - 1;
      }
    }, 10000));
    
    // steering spends fuel, coasting refills it
    Play.key(Play.RIGHT, true);
    assertTrue(Play.waitFor(new Play.Check()
    {
      public boolean holds()
      {
        return Play.getInt(game, "fuel") < 3000;
      }
    }, 3000));
    Play.key(Play.RIGHT, false);
    // 3000 is a full tank; coasting refills it to exactly that.
    assertTrue(Play.waitFor(new Play.Check()
    {
      public boolean holds()
      {
        return Play.getInt(game, "fuel") == 3000;
      }
    }, 3000));
    assertTrue(player.visible);
    
    // hiding the screen pauses the game until it is shown again
    final Display display = Display.getDisplay(GameMidlet.instance);
    // Showing another screen hides the game canvas and pauses it.
    display.setCurrent(new Form("other"));
    assertTrue(Play.waitFor(new Play.Check()
    {
      public boolean holds()
      {
        return Play.getBool(game, "paused");
      }
    }, 3000));
    final int paused = Play.getInt(game, "timeLeft");
    // 300 ms with no tick shows the clock has stopped.
    Play.sleep(300);
    assertEquals(paused, Play.getInt(game, "timeLeft"));
    // Showing the canvas again starts the clock again.
    display.setCurrent(game);
    assertTrue(Play.waitFor(new Play.Check()
    {
      public boolean holds()
      {
        return Play.getInt(game, "timeLeft") < paused;
      }
    }, 3000));
  }
}

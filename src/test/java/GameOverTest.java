/*
 * Ends games with a chosen score and checks what follows. A score that reaches the table opens the
 * name form, filled in with the last name, and the entered name goes into both the menu's table
 * and record store "B". A lower score goes straight to the table. A third test fills the table
 * directly to check sorting and the five-entry limit. Each test ends at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 5: the game ends, a good score is named and goes into the table of top scores. */
@RunWith(EmulatorRunner.class)
public class GameOverTest
{
  /** Plays a new game to its end with the given score: the last life is lost for want of ammo. */
  static void gameOver(final int score)
  {
    final GameCanvas game = Play.newGame();
    // These run on the event thread, so no game frame runs between the changes. With one life and
    // no ammo, the out-of-ammo end costs the last life.
    Play.onEventThread(new Runnable()
    {
      public void run()
      {
        GameMidlet.menu.initTopScores();
        GameMidlet.score = score;
        GameMidlet.lives = 1;
        Play.set(game, "ammo", new Integer(0));
      }
    });
    assertTrue(Play.waitFor(new Play.Check()
    {
      public boolean holds()
      {
        return Play.get(game, "messageText").toString().equals("game over!");
      }
    }, 5000));
    // Dismisses the game-over message.
    Play.press(Play.FIRE);
  }
  
  static void waitForScores()
  {
    Play.waitForStage(MenuCanvas.STATE_TOP_SCORE, 5000);
    assertFalse(GameMidlet.running);
    assertEquals(null, GameMidlet.gameCanvas);
  }
  
  @Test
  public void aScoreThatReachesTheTableIsNamedSortedAndSaved() throws Exception
  {
    // Set beforehand so the test can check that the form starts with this name.
    MenuCanvas.message = "Old Name";
    gameOver(150);
    assertTrue(Play.waitFor(new Play.Check()
    {
      public boolean holds()
      {
        return Play.current() instanceof NameEntryForm;
      }
    }, 5000));
    final NameEntryForm form = (NameEntryForm)Play.current();
    assertEquals("Old Name", form.nameField.getString());
    Play.onEventThread(new Runnable()
    {
      public void run()
      {
        form.nameField.setString("Ace Pilot");
        form.commandAction(new Command("OK", Command.OK, 1), form);
      }
    });
    waitForScores();
    // The 150 ties the default 150 and goes after it, pushing the 50 entry out. The table shows
    // names in lower case, while MenuCanvas.message keeps the typed case.
    String expected = "acme 250, acme 200, acme 150, ace pilot 150, acme 100, ";
    assertEquals(expected, Play.scoreTable());
    assertEquals("Ace Pilot", MenuCanvas.message);
    
    // store "B" holds the table in rank order, a name and a score a record
    RecordStore store = RecordStore.openRecordStore("B", false);
    StringBuffer stored = new StringBuffer();
    // Record ids run from 1 to one below getNextRecordID and are read here in id order.
    for (int id = 1; id < store.getNextRecordID(); id++)
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
      stored.append(in.readUTF()).append(' ').append(in.readInt()).append(", ");
    }
    store.closeRecordStore();
    assertEquals(expected, stored.toString());
    
    Play.press(Play.FIRE);
    Play.toMenu();
  }
  
  @Test
  public void aLowerScoreGoesStraightToTheTopScores()
  {
    // 49 is below the lowest default, 50, so no name is asked for.
    gameOver(49);
    waitForScores();
    // the game-over tune started as the game ended: it alone plays once, the menu music loops
    Object player = Play.get(GameMidlet.soundPlayer, "player");
    assertEquals(new Integer(1), Play.get(player, "iLoopCount"));
    assertEquals("acme 250, acme 200, acme 150, acme 100, acme 50, ", Play.scoreTable());
    Play.press(Play.SOFT_RIGHT);
    Play.toMenu();
  }
  
  @Test
  public void theTableKeepsTheFiveBestAndATieWithTheLowestEntersIt()
  {
    Play.toMenu();
    final MenuCanvas menu = GameMidlet.menu;
    Play.onEventThread(new Runnable()
    {
      public void run()
      {
        menu.clearScores();
        // Seven scores with 90 twice. After sorting only the five best stay: both 90s are kept,
        // and 20 and 10 drop out.
        int[] scores = {30, 90, 10, 70, 90, 50, 20};
        for (int i = 0; i < scores.length; i++)
        {
          menu.addScore("p" + scores[i], scores[i]);
        }
        menu.sortScores();
      }
    });
    assertEquals("p90 90, p90 90, p70 70, p50 50, p30 30, ", Play.scoreTable());
    // The lowest entry is now 30, so a tie qualifies and one less does not.
    assertTrue(menu.beatsLowestScore(30));
    assertFalse(menu.beatsLowestScore(29));
    // Restores the default table for later tests.
    menu.initTopScores();
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 3 and 4: saving from the game with a soft key, and "continue" in the menu. */
@RunWith(EmulatorRunner.class)
public class SaveContinueTest
{
  /** Lives, level, score, then x, y and strength of each standing floor, then the player's y. */
  static String state(GameCanvas game)
  {
    // Only floors that are isFloor and visible are counted, so a floor hidden before the save must
    // still be left out after the load for the two strings to match.
    StringBuffer s = new StringBuffer();
    s.append(GameMidlet.lives).append(' ').append(GameMidlet.level).append(' ').append(GameMidlet.score);
    MovingSprite[] floors = Play.pool(game, "floors");
    for (int i = 0; i < floors.length; i++)
    {
      if (floors[i].isFloor && floors[i].visible)
      {
        s.append(" | ").append(floors[i].centerX).append(',').append(floors[i].centerY).append(',').append(floors[i].animationIndex);
      }
    }
    return s.append(" | ").append(((MovingSprite)Play.get(game, "playerSprite")).centerY).toString();
  }
  
  /** The save has ended once the menu shows again, with the game screen let go. */
  static void waitForMenu()
  {
    Play.waitForStage(MenuCanvas.STATE_MENU, 10000);
    assertNull(GameMidlet.gameCanvas);
  }
  
  @Test
  public void aSoftKeySavesTheGameAndContinueResumesIt() throws Exception
  {
    final GameCanvas game = Play.newGame();
    // One-element arrays carry values out of the anonymous Runnable, which can only read final
    // locals.
    final String[] saved = new String[1];
    final int[] x = new int[1];
    // Setup, snapshot and key press run as one task, so the values set here are the ones the save
    // writes.
    Play.onEventThread(new Runnable()
    {
      public void run()
      {
        GameMidlet.score = 1234;
        GameMidlet.level = 4;
        GameMidlet.lives = 2;
        // Hiding a floor checks that its visibility is saved as well as its position.
        Play.pool(game, "floors")[0].visible = false;
        // no bomber or drone while the test runs
        Play.set(game, "bomberTimer", new Integer(1000000));
        Play.set(game, "droneTimer", new Integer(1000000));
        saved[0] = state(game);
        x[0] = ((MovingSprite)Play.get(game, "playerSprite")).centerX;
        game.keyPressed(Play.SOFT_RIGHT);
      }
    });
    waitForMenu();
    assertTrue(Play.current() == GameMidlet.menu);
    assertEquals("continue is selected", 0, MenuCanvas.menuIndex);
    RecordStore store = RecordStore.openRecordStore("C", false);
    // The save keeps exactly one record in store "C".
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    
    Play.press(Play.FIRE);
    GameCanvas resumed = Play.waitForGame();
    assertEquals(saved[0], state(resumed));
    int resumedX = ((MovingSprite)Play.get(resumed, "playerSprite")).centerX;
    // x may differ by up to 40 after the load; y is compared exactly in state().
    assertTrue(Math.abs(resumedX - x[0]) <= 40);
    assertEquals(1, Play.getInt(resumed, "backgroundIndex"));
    
    // a second save goes over the first
    Play.press(Play.SOFT_LEFT);
    waitForMenu();
    store = RecordStore.openRecordStore("C", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }
  
  @Test
  public void continueWithNoReadableSaveStartsAFreshGame() throws Exception
  {
    Play.toMenu();
    // Record IDs start at 1, so an existing first record is overwritten; otherwise one is added.
    RecordStore store = RecordStore.openRecordStore("C", true);
    byte[] garbage = {1, 2};
    if (store.getNumRecords() == 0)
    {
      store.addRecord(garbage, 0, 2);
    }
    else
    {
      store.setRecord(1, garbage, 0, 2);
    }
    store.closeRecordStore();
    // as at the start, a store with a record makes "continue" reachable
    GameMidlet.hasSave = GameMidlet.running = GameMidlet.menu.canLoadGame();
    // The two-byte record cannot be loaded, so this must give a new game: 3 lives, level 0, score
    // 0.
    Play.choose(0);
    GameCanvas game = Play.waitForGame();
    assertEquals(3, GameMidlet.lives);
    assertEquals(0, GameMidlet.level);
    assertEquals(0, GameMidlet.score);
    assertTrue(Play.strengthLeft(game) > 0);
    // the fresh game was written over the unreadable record, and the next load resumes it
    GameCanvas next = new GameCanvas();
    next.loadGame();
    assertTrue(Play.strengthLeft(next) > 0);
    assertTrue(((MovingSprite)Play.get(next, "playerSprite")).sprite != null);
    // Saving returns to the menu, which the next test starts from.
    Play.press(Play.SOFT_RIGHT);
    waitForMenu();
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: the start, from the loading screen through the intro to the main menu. */
@RunWith(EmulatorRunner.class)
public class StartTest
{
  @Test
  public void loadsAllFramesPlaysTheIntroAndWalksTheMenu()
  {
    Play.toMenu();
    // The count of frames loaded must reach the total of 34.
    assertEquals(34, GameMidlet.loadTotal);
    assertEquals(34, GameMidlet.loadProgress);
    for (int i = 0; i < 34; i++)
    {
      assertNotNull("frame " + i, GameMidlet.images.getImage(i));
    }
    assertTrue(MenuCanvas.cursorSprite != null);
    
    // "new game" is selected; with no game saved or running, "continue" is passed over both ways
    assertEquals(1, MenuCanvas.menuIndex);
    // Going right from 1 wraps from 5 back to 1 and passes over "continue" at 0.
    int[] rightwards = {2, 3, 4, 5, 1};
    for (int i = 0; i < rightwards.length; i++)
    {
      Play.press(Play.RIGHT);
      assertEquals(rightwards[i], MenuCanvas.menuIndex);
    }
    // Going left from 1 wraps to 5, again passing over 0.
    Play.press(Play.LEFT);
    assertEquals(5, MenuCanvas.menuIndex);
    Play.press(Play.LEFT);
    Play.press(Play.LEFT);
    Play.press(Play.LEFT);
    Play.press(Play.LEFT);
    assertEquals(1, MenuCanvas.menuIndex);
  }
}

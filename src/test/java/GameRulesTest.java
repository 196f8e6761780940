import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules that playing a level rests on, checked on a game screen of the running program that
 * is built as the menu builds it but not shown, so no frame runs but the test's own.
 */
@RunWith(EmulatorRunner.class)
public class GameRulesTest
{
  /**
   * The canvas is never shown, so its frame loop never runs. Each test steps it by calling its
   * methods.
   */
  static GameCanvas offscreen()
  {
    Play.toMenu();
    return new GameCanvas();
  }
  
  static String message(GameCanvas game)
  {
    // null while no message shows, so a loop can wait for one.
    return Play.getBool(game, "inMessage") ? Play.get(game, "messageText").toString() : null;
  }
  
  /** The top floor of the stack at the given x, or the one below it. */
  static MovingSprite floorAt(GameCanvas game, int x, boolean top)
  {
    MovingSprite[] floors = Play.pool(game, "floors");
    MovingSprite found = null;
    for (int i = 0; i < floors.length; i++)
    {
      MovingSprite m = floors[i];
      // With top false this takes the largest top, the lowest floor of the stack.
      if (m.isFloor && m.visible && m.centerX == x && (found == null || (top ? m.top < found.top : m.top > found.top)))
      {
        found = m;
      }
    }
    return found;
  }
  
  static MovingSprite shotOn(GameCanvas game, MovingSprite target, int power)
  {
    Play.set(game, "shotPower", new Integer(power));
    MovingSprite shot = (MovingSprite)Play.call(game, "fireShot", new Object[] {Boolean.FALSE});
    // Placed on the target's center, so the next checkCollisions sees them overlap.
    shot.setCenter(target.centerX, target.centerY);
    return shot;
  }
  
  @Test
  public void aBombAndTheTopFloorTradeStrengthAndABrokenFloorScoresItsStart()
  {
    GameCanvas game = offscreen();
    MovingSprite top = floorAt(game, 10, true);
    MovingSprite below = floorAt(game, 10, false);
    // Strength is kept in animationIndex. hitPoints holds the starting strength, which is what a
    // break scores.
    top.animationIndex = 3;
    top.hitPoints = 3;
    int belowStrength = below.animationIndex;
    Play.set(game, "maxShots", new Integer(10));
    
    // a floor under another one is shielded
    MovingSprite shot = shotOn(game, below, 1);
    Play.call(game, "checkCollisions");
    assertEquals(belowStrength, below.animationIndex);
    // A shielded shot keeps animationIndex 1 and is not spent; a spent bomb shows -1 below.
    assertEquals(1, shot.animationIndex);
    // Hidden, so the used shot plays no part in the next check.
    shot.visible = false;
    
    // power 2 against strength 3: the floor keeps 1 and shows cracks, the bomb is spent
    shot = shotOn(game, top, 2);
    Play.call(game, "checkCollisions");
    // 3 - 2 = 1 left.
    assertEquals(1, top.animationIndex);
    assertEquals(-1, shot.animationIndex);
    assertTrue(top.visible);
    assertEquals(0, GameMidlet.score);
    assertEquals(1, countVisible(Play.pool(game, "enemies"), "debris"));
    shot.visible = false;
    
    // the next bomb breaks it: the score rises by its starting strength and it explodes
    shot = shotOn(game, top, 1);
    Play.call(game, "checkCollisions");
    assertFalse(top.visible);
    // 0 + 3: the floor's starting hit points, not the 1 it had left.
    assertEquals(3, GameMidlet.score);
    assertEquals(1, countVisible(Play.pool(game, "enemies"), "explosion"));
  }
  
  static int countVisible(MovingSprite[] pool, String role)
  {
    int n = 0;
    for (int i = 0; i < pool.length; i++)
    {
      MovingSprite m = pool[i];
      // Any role other than "debris" counts explosions.
      if (m.visible && (role.equals("debris") ? m.isDebris : m.isExplosion))
      {
        n++;
      }
    }
    return n;
  }
  
  @Test
  public void eachBonusKindGivesItsOwnReward()
  {
    GameCanvas game = offscreen();
    MovingSprite player = (MovingSprite)Play.get(game, "playerSprite");
    // The level's full time caps the time bonus.
    int full = GameMidlet.instance.getLevelTime();
    // kind: lives, ammo, maxShots, shotPower, time, for a start of 3 lives, 5 ammo, 3 shots,
    // power 1 and 1000 ms on the clock
    int[][] expected = {{3, 15, 4, 1, 1000}, {4, 5, 3, 1, 1000}, {3, 15, 3, 2, 1000}, {3, 5, 3, 1, 16000}, {3, 5, 3, 1, 1000}};
    for (int kind = 0; kind < 5; kind++)
    {
      GameMidlet.lives = 3;
      GameMidlet.score = 0;
      Play.set(game, "ammo", new Integer(5));
      Play.set(game, "maxShots", new Integer(3));
      Play.set(game, "shotPower", new Integer(1));
      Play.set(game, "timeLeft", new Integer(1000));
      pickUp(game, player, kind);
      int[] now = {GameMidlet.lives, Play.getInt(game, "ammo"), Play.getInt(game, "maxShots"), Play.getInt(game, "shotPower"), Play.getInt(game, "timeLeft")};
      for (int i = 0; i < now.length; i++)
      {
        assertEquals("kind " + kind + ", value " + i, expected[kind][i], now[i]);
      }
      assertEquals(50, GameMidlet.score);
    }
    // lives stop at five; the clock never goes past the level's time
    GameMidlet.lives = 5;
    pickUp(game, player, 1);
    assertEquals(5, GameMidlet.lives);
    // A time bonus that would pass the full time is not added at all: the clock stays at full -
    // 1000 rather than rising to full.
    Play.set(game, "timeLeft", new Integer(full - 1000));
    pickUp(game, player, 3);
    assertEquals(full - 1000, Play.getInt(game, "timeLeft"));
  }
  
  static void pickUp(GameCanvas game, MovingSprite player, int kind)
  {
    MovingSprite drop = null;
    // a broken floor drops a bonus only now and then
    for (int i = 0; i < 500 && drop == null; i++)
    {
      // spawnDrop returns null when it drops nothing; after 500 tries the assertion below fails.
      drop = (MovingSprite)Play.call(game, "spawnDrop", new Object[] {new Integer(0), new Integer(0)});
    }
    assertNotNull(drop);
    drop.animationIndex = kind;
    drop.setCenter(player.centerX, player.centerY);
    // One actor update finds the drop on the player, applies the bonus and hides the drop.
    Play.call(game, "updateActors");
    assertFalse(drop.visible);
  }
  
  @Test
  public void levelsWrapAfterFifteenAndTheTablesFollowTheLevel()
  {
    GameCanvas game = offscreen();
    GameMidlet midlet = GameMidlet.instance;
    // After 15 the level wraps to 1, not to the 0 that a new game starts at.
    GameMidlet.level = 14;
    midlet.nextLevel();
    assertEquals(15, GameMidlet.level);
    midlet.nextLevel();
    assertEquals(1, GameMidlet.level);
    // level: enemy speed, shot speed, fire delay, 3 reduced by level, background set
    int[][] table = {{4, 2, 2, 15, 1, 1}, {5, 2, 3, 15, 3, 1}, {6, 3, 3, 10, 0, 2}, {9, 3, 3, 10, 0, 0}, {10, 3, 4, 10, 1, 0}, {11, 4, 4, 5, 3, 0}, {15, 4, 4, 5, 0, 2}};
    for (int i = 0; i < table.length; i++)
    {
      GameMidlet.level = table[i][0];
      game.loadBackground();
      int[] now = {GameMidlet.level, midlet.getEnemySpeed(), midlet.getShotSpeed(), midlet.getFireDelay(), midlet.reduceByLevel(3), Play.getInt(game, "backgroundIndex")};
      // j starts at 1 because column 0 is the level itself, set above.
      for (int j = 1; j < now.length; j++)
      {
        assertEquals("level " + table[i][0] + ", value " + j, table[i][j], now[j]);
      }
    }
  }
  
  @Test
  public void aLevelEndsInALostLifeOutOfAmmoTimeOutOrSuccess()
  {
    GameCanvas game = offscreen();
    
    // flying into a floor plays the crash, then costs a life; a key restarts the level
    MovingSprite player = (MovingSprite)Play.get(game, "playerSprite");
    MovingSprite floor = floorAt(game, 35, true);
    player.setCenter(floor.centerX, floor.centerY);
    // Up to 50 steps for the crash to play out and the message to show.
    for (int i = 0; i < 50 && message(game) == null; i++)
    {
      Play.call(game, "updateActors");
      game.updatePlayer();
    }
    assertEquals("life lost!", message(game));
    // A new game has 3 lives, and one is lost.
    assertEquals(2, GameMidlet.lives);
    game.keyPressed(Play.FIRE);
    // No frame runs, so the message's key is handled by calling handleMessageInput directly.
    game.handleMessageInput();
    assertEquals(null, message(game));
    // The same level restarts, with the player back at x 10.
    assertEquals(0, GameMidlet.level);
    assertEquals(10, ((MovingSprite)Play.get(game, "playerSprite")).centerX);
    
    // no ammo and no bomb in flight with floors standing
    Play.set(game, "ammo", new Integer(0));
    // With ammo 0 and no shot in flight, one projectile update ends the life.
    Play.call(game, "updateProjectiles");
    assertEquals("out of ammo!", message(game));
    assertEquals(1, GameMidlet.lives);
    game.keyPressed(Play.FIRE);
    game.handleMessageInput();
    
    // every floor gone: success, and a key starts the next level
    MovingSprite[] floors = Play.pool(game, "floors");
    for (int i = 0; i < floors.length; i++)
    {
      // Every floor hidden counts as a cleared level.
      floors[i].visible = false;
    }
    Play.call(game, "checkCollisions");
    assertEquals("success!", message(game));
    game.keyPressed(Play.FIRE);
    game.handleMessageInput();
    assertEquals(1, GameMidlet.level);
    // The next level has built a new stack at x 10.
    assertTrue(floorAt(game, 10, true) != null);
    
    // the clock running out ends the game
    Play.set(game, "timeLeft", new Integer(0));
    game.updateClock();
    assertEquals("time out!", message(game));
    assertEquals(0, GameMidlet.lives);
  }
  
  @Test
  public void spritesMoveByDirectionAndCollideByTheirBoxes()
  {
    Play.toMenu();
    MovingSprite m = sprite(10, 10, false);
    // Directions 0 to 7 are right, left, up, down, then the four diagonals. y grows downward.
    int[][] steps = {{3, 0}, {-3, 0}, {0, -3}, {0, 3}, {-3, -3}, {3, -3}, {3, 3}, {-3, 3}};
    m.speed = 3;
    for (int d = 0; d < steps.length; d++)
    {
      m.setCenter(50, 50);
      m.direction = d;
      m.move();
      assertEquals("direction " + d, 50 + steps[d][0], m.centerX);
      assertEquals("direction " + d, 50 + steps[d][1], m.centerY);
      // The box follows the center: a 10-wide sprite has left = centerX - 5.
      assertEquals(m.centerX - 5, m.left);
    }
    // with a delay of 2 it moves on every third call
    m.frameDelayLimit = 2;
    m.direction = 0;
    m.setCenter(0, 0);
    for (int i = 0; i < 6; i++)
    {
      m.move();
    }
    // With a delay of 2, six calls move it twice: 2 x 3 = 6.
    assertEquals(6, m.centerX);
    
    // boxes that only touch do not collide; one pixel of overlap does
    MovingSprite a = sprite(10, 10, false);
    MovingSprite b = sprite(10, 10, false);
    a.setCenter(5, 5);
    b.setCenter(15, 5);
    // a spans x 0 to 10 and b spans 10 to 20, so they share only the edge at 10.
    assertFalse(a.collidesWith(b));
    b.setCenter(14, 14);
    // b now spans 9 to 19 each way, one pixel into a.
    assertTrue(a.collidesWith(b));
    
    // a player's box is 2 in from the left, 4 in from the right and 2 up from the bottom
    MovingSprite t = sprite(10, 10, true);
    t.setCenter(5, 5);
    b.setCenter(11, 5);
    // t's box is x 2 to 6 and y 0 to 8, and b spans 6 to 16, so they only touch. The check runs
    // both ways round, so the player's box is used whichever sprite asks.
    assertFalse(t.collidesWith(b));
    assertFalse(b.collidesWith(t));
    b.setCenter(10, 5);
    assertTrue(t.collidesWith(b));
    b.setCenter(-3, 5);
    assertFalse(t.collidesWith(b));
    b.setCenter(-2, 5);
    // b spans -7 to 3, one pixel past t's box edge at 2.
    assertTrue(t.collidesWith(b));
    b.setCenter(5, 13);
    assertFalse(t.collidesWith(b));
    b.setCenter(5, 12);
    // b spans y 7 to 17, one pixel above the box bottom at 8.
    assertTrue(t.collidesWith(b));
  }
  
  static MovingSprite sprite(int width, int height, boolean player)
  {
    MovingSprite m = new MovingSprite();
    m.sprite = new Sprite(Image.createImage(width, height));
    m.isPlayer = player;
    return m;
  }
}

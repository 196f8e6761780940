/*
 * Runs the play screen of a small game: a player sprite sweeps across the screen, dropping a step
 * at each edge, and fires shots down at columns of blocks built up from the bottom, while a bomber
 * and a drone cross the screen releasing bombs. Each tick, run calls updateFrame, which either
 * waits for a key to dismiss a message or pause, or advances projectiles, effects, the player,
 * block collisions, enemy timers and the level clock in that order. It then repaints synchronously
 * and queues the next tick through callSerially after padding the frame to 50 ms. All actors live
 * in three preallocated MovingSprite pools, one for blocks, one for effects and drops, and one for
 * the player, the two enemies and all projectiles; each pool is painted through its own
 * LayerManager, and hidden slots are reused rather than removed. saveGame writes the counters and
 * each pool's visible actors to a record store in the exact order loadGame reads them back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and Runnable at once: run is the frame tick, and it is queued back onto the display's
 * event thread through callSerially rather than looping in a thread of its own.
 */
class GameCanvas extends Canvas implements Runnable {

   // image ids
   static final int IMG_TRAIL = 0;
   static final int IMG_BOMBER = 1;
   static final int IMG_EXPLOSION = 2;
   static final int IMG_DEBRIS_1 = 3;
   static final int IMG_DEBRIS_2 = 4;
   static final int IMG_5 = 5;
   static final int IMG_6 = 6;
   static final int IMG_7 = 7;
   static final int IMG_8 = 8;
   static final int IMG_9 = 9;
   static final int IMG_10 = 10;
   static final int IMG_11 = 11;
   static final int IMG_12 = 12;
   static final int IMG_13 = 13;
   static final int IMG_14 = 14;
   static final int IMG_15 = 15;
   static final int IMG_16 = 16;
   static final int IMG_DRONE = 17;
   static final int IMG_PLAYER = 18;
   static final int IMG_19 = 19;
   static final int IMG_20 = 20;
   static final int IMG_21 = 21;
   static final int IMG_BOMB = 22;
   static final int IMG_23 = 23;
   static final int IMG_24 = 24;
   static final int IMG_25 = 25;
   static final int IMG_26 = 26;
   static final int IMG_LIVES = 27;
   static final int IMG_SHOT = 28;
   static final int IMG_LEVEL = 29;
   static final int IMG_SPLASH = 30;
   static final int IMG_31 = 31;
   static final int IMG_32 = 32;
   static final int IMG_DROP = 33;
   /**
    * Current screen state, one of STATE_PLAYING, STATE_MENU or STATE_GAME_OVER. In the last two,
    * run does no update and does not reschedule itself, so the tick chain stops until
    * limitFrameRate is called again.
    */
   static int state;

   /**
    * Target frame length in milliseconds; limitFrameRate sleeps whatever part of it the frame's
    * work did not use.
    */
   private static final int FRAME_MILLIS = 50;
   private static final int HUD_TOP = 0;
   private static final int MARGIN = 10;
   /**
    * Height in pixels of the HUD strip at the top. screenHeight excludes it, and every layer is
    * painted shifted down by it, so play-area y 0 lands just below the HUD.
    */
   private static final int HUD_HEIGHT = 13;
   /**
    * Fuel cap. Steering costs 30 per frame and frames without steering refill 30, so a full tank
    * gives 100 frames of sideways steering.
    */
   private static final int MAX_FUEL = 3000;
   private static final int START_SHOTS = 3;
   private static final int ENEMY_DELAY = 15000;
   private static final int MIN_ENEMY_DELAY = 5000;
   private static final int BOMB_DELAY = 5000;
   private static final int BOMB_DELAY_STEP = 1000;
   private static final int EXPLOSION_FRAMES = 6;
   private static final int SPLASH_FRAMES = 5;
   private static final int MIN_SHOT_POWER = 1;
   private static final int TRAIL_FRAMES = 3;
   private static final int LANDING_FRAMES = 6;
   private static final int MAX_LIVES = 5;
   private static final int BLAST_FRAMES = 6;
   private static final int DEBRIS_FRAMES = 3;
   private static final int DIR_DOWN = 3;
   private static final int SPLASH_HOLD_FRAME = 3;

   private static final int DIR_UP = 2;
   private static final int START_SPEED = 2;
   private static final int START_STEP = 2;


   /**
    * Bit flags OR-ed into keyMask by keyPressed and cleared by keyReleased; several can be set at
    * once, for example left and right together, which updatePlayer treats as no steering.
    */
   public static final int UP_PRESSED = 2;
   public static final int DOWN_PRESSED = 64;
   public static final int LEFT_PRESSED = 4;
   public static final int RIGHT_PRESSED = 32;
   public static final int FIRE_PRESSED = 256;
   public static final int GAME_A_PRESSED = 512;
   public static final int GAME_B_PRESSED = 1024;
   public static final int GAME_C_PRESSED = 2048;
   public static final int GAME_D_PRESSED = 4096;


   /**
    * Bit mask of the direction and fire keys currently down. showMessage and handleMessageInput
    * zero it, so a key already held when a message appears is not taken as the press that
    * dismisses it.
    */
   protected int keyMask = 0;


   /**
    * Set by any key press except keypad 9 and cleared by any release, even while other keys stay
    * down; whenever it is true after a press, the pause is lifted.
    */
   protected boolean keyHeld = false;


   /**
    * Raw code of the latest key press; updateFrame checks its absolute value against 6 and 7 to
    * leave for the menu, then sets it back to 0.
    */
   protected int lastKey = 0;


   private static Font font;


   /**
    * Reused buffers, so the HUD numbers and the message text are built without allocating a new
    * StringBuffer on each frame.
    */
   private final StringBuffer hudText = new StringBuffer();
   private final StringBuffer messageText = new StringBuffer();


   /**
    * Play-area size set by setupScreenBounds: the full width, and the screen height minus
    * HUD_HEIGHT.
    */
   private int screenWidth;
   private int screenHeight;


   /**
    * While true, updateProjectiles, updateActors and updatePlayer return at once, and updateFrame
    * sends keys to handleMessageInput, which decides what dismissing the message does.
    */
   private boolean inMessage = false;
   /**
    * Set together with the success message so that handleMessageInput advances the level before
    * rebuilding it.
    */
   private boolean levelWon = false;
   /**
    * Set by hideNotify; a key press, handleMessageInput or showNotify clears it. paint draws the
    * paused text while it is set.
    */
   private boolean paused = false;
   /**
    * Edge detector for the fire key, so a held key fires one shot per press rather than one per
    * frame.
    */
   private boolean fireHeld = false;


   static final int STATE_PLAYING = 0;
   static final int STATE_MENU = 1;
   static final int STATE_GAME_OVER = 2;


   private final Random random = new Random();


   /**
    * 0 moves the player right and 1 moves it left; the same value selects the player's sprite
    * frame.
    */
   private int playerDirection;
   private int playerSpeed;
   private int playerStep;
   private int shotCooldown;
   private int dropRoll;
   /**
    * Remaining level time; updateClock takes 40 off it each frame and drawHud scales it into the
    * top bar.
    */
   private int timeLeft;
   /**
    * Amount taken off the bomber and drone timers each frame, read from midlet.getTimerStep when a
    * level is reset.
    */
   private int frameDelta;
   private int fuel;
   /**
    * Crash sequence: 0 while flying, 1 to 3 place one crash explosion per frame, and 4 waits until
    * updateActors sees an explosion finish, which resets it to 0 and costs a life.
    */
   private int phase;
   /**
    * Damage of a newly fired shot; it also picks the shot image through getShotImage. updateAmmo
    * resets it to 1 and one kind of drop raises it.
    */
   private int shotPower;
   /**
    * Shots left to fire; updateAmmo sets it from the blocks' total strength, each shot costs one,
    * and some drops add 10.
    */
   private int ammo;
   /**
    * Cap on shots in flight at once; starts at 3 and a drop can raise it to 5. drawHud shows one
    * icon per unused place.
    */
   private int maxShots;
   /**
    * While a timer is at or above zero its enemy stays parked; once it drops below zero,
    * updateTimers flies that enemy and counts its bomb timer down too.
    */
   private int bomberTimer;
   private int droneTimer;
   private int bomberBombTimer;
   private int droneBombTimer;
   /**
    * Shared by every visible trail: a trail advances a frame only when the counter has already
    * reached 1, so across all trails one visit in two advances a frame.
    */
   private int blinkCounter = 0;
   /**
    * Lets a splash replay its animation once; spawnSplash resets it to 0, and all splashes share
    * it.
    */
   private int splashTimer;
   /**
    * Index of the loaded background and floor image pair; -1 makes the first loadBackground call
    * load whatever pair the level needs.
    */
   private int backgroundIndex;


   private GameMidlet midlet;


   /**
    * Wall-clock time of the last updateClock call; 0 or less means not yet set, and the first call
    * fills it in.
    */
   static long clockMillis = 0;


   /**
    * When set, the next paint fills the whole 128 by 128 screen black before drawing, then clears
    * the flag.
    */
   private boolean needsClear;
   /**
    * When set, the next paint redraws the HUD into hudImage; otherwise the cached image is copied,
    * which saves drawing the numbers on every frame.
    */
   private boolean hudDirty;


   private Image hudImage;
   private Image backgroundImage;
   private Image floorImage;

   /**
    * Player, bomber and drone are kept in fixed bullet slots 0, 1 and 2 by resetPlayer and
    * spawnTimedEnemies, or reattached by their flags in loadActors.
    */
   private MovingSprite playerSprite = null;
   private MovingSprite bomber = null;
   private MovingSprite drone = null;
   private MovingSprite[] floors;
   private MovingSprite[] enemies;
   private MovingSprite[] bullets;


   private int floorCount;
   private int enemyCount;
   private int bulletCount;


   private Rect playerRect;
   private Rect targetRect;


   private boolean messageFlag;
   private int idleCounter = 10;


   /**
    * One LayerManager per pool. Sprites are only ever appended, and dead actors are hidden rather
    * than removed, so each layer is replaced whenever its pool is cleared.
    */
   private LayerManager floorLayer = null;
   private LayerManager enemyLayer = null;
   private LayerManager bulletLayer = null;



   GameCanvas() {
      setFullScreenMode(true);
      midlet = GameMidlet.instance;
      playerRect = new Rect(0, 0, 0, 0);
      targetRect = new Rect(0, 0, 0, 0);
      // A new canvas always starts a fresh game at level 0 with 3 lives and no score.
      GameMidlet.lives = 3;
      GameMidlet.level = 0;
      GameMidlet.score = 0;
      backgroundIndex = -1;

      // The pools are allocated once with fixed sizes; once a pool has no slot that is both hidden
      // and free of a Sprite, acquireActor returns null.
      final int floorSlots = 60;
      floors = new MovingSprite[floorSlots];
      for (int i = 0; i < floorSlots; i++) {
         floors[i] = new MovingSprite();
      }

      final int enemySlots = 50;
      enemies = new MovingSprite[enemySlots];
      for (int i = 0; i < enemySlots; i++) {
         enemies[i] = new MovingSprite();
      }

      final int bulletSlots = 50;
      bullets = new MovingSprite[bulletSlots];
      for (int i = 0; i < bulletSlots; i++) {
         bullets[i] = new MovingSprite();
      }

      floorCount = 0;

      // Bounds must be set before startGame, because buildFloors and spawnTimedEnemies place
      // sprites from screenWidth and screenHeight.
      setupScreenBounds();
      startGame();
      // The HUD buffer is a fixed 128 pixels wide; drawHud paints only the first screenWidth
      // columns of it.
      hudImage = Image.createImage(128, HUD_HEIGHT);
   }



   /**
    * Drops every pool, layer, image and actor reference and asks for garbage collection. The pools
    * are null afterwards, so resetLevel and loadGame cannot run on this canvas again.
    */
   void releaseResources() {
      int count;

      count = floors.length;
      for (int i = 0; i < count; i++) {
         floors[i].sprite = null;
         floors[i] = null;
      }
      floors = null;

      count = enemies.length;
      for (int i = 0; i < count; i++) {
         enemies[i].sprite = null;
         enemies[i] = null;
      }
      enemies = null;

      count = bullets.length;
      for (int i = 0; i < count; i++) {
         bullets[i].sprite = null;
         bullets[i] = null;
      }
      bullets = null;

      floorLayer = null;
      enemyLayer = null;
      bulletLayer = null;

      hudImage = null;
      backgroundImage = null;
      floorImage = null;
      playerSprite = null;
      bomber = null;
      drone = null;

      System.gc();
   }



   /**
    * Masks off the sign bit so the remainder is never negative: a raw value of -7 becomes
    * 2147483641, and % 10 then gives 1. bound must be positive.
    */
   private int nextRandom(int bound) {
      return (random.nextInt() & 0x7fffffff) % bound;
   }



   /**
    * Enters the message state, which halts gameplay updates until a key is pressed; paint shows
    * the text through drawButton with the given flag.
    */
   private void showMessage(String text, boolean flag) {
      inMessage = true;
      messageText.setLength(0);
      messageText.append(text);
      messageFlag = flag;
      keyMask = 0;
   }



   /**
    * Sleeps off the rest of the 50 ms frame, so 12 ms of work is followed by 38 ms of sleep and
    * frames of 50 ms or more get none. It then queues this canvas's run on the event thread, and
    * that call is what keeps the game loop going.
    */
   public final void limitFrameRate(long startTime, long endTime) {
      long elapsed = endTime - startTime;

      if (elapsed < FRAME_MILLIS) {
         try {
            Thread.sleep(FRAME_MILLIS - elapsed);
         }
         catch (Exception ex) {
            System.err.println("Exception : " + ex.toString());
         }
      }

      Display.getDisplay(midlet).callSerially(this);
   }



   /**
    * Reads a count and then that many actor records, in the exact field order saveActors writes,
    * into free slots of the given pool. Each Sprite is rebuilt from its image: splashes, debris,
    * trails and explosions cut the image width into 5, 3, 3 and 6 frames, while drops and all
    * other actors use the saved frame size. The player, bomber and drone references are reattached
    * by their flags, and each Sprite goes onto the pool's layer, which must already exist.
    */
   private void loadActors(MovingSprite[] actors, DataInputStream stream) throws IOException {
      int count = stream.readInt();

      for (int i = 0; i < count; i++) {
         MovingSprite actor = acquireActor(actors);

         int centerX = stream.readInt();
         int centerY = stream.readInt();
         actor.speed = stream.readInt();
         actor.frameDelayLimit = stream.readInt();
         actor.direction = stream.readInt();
         actor.dead = stream.readBoolean();
         actor.animationIndex = stream.readInt();
         actor.animated = stream.readBoolean();
         actor.hitPoints = stream.readInt();
         actor.visible = stream.readBoolean();
         actor.isSplash = stream.readBoolean();
         actor.isFloor = stream.readBoolean();
         actor.isBomber = stream.readBoolean();
         actor.isDrone = stream.readBoolean();
         actor.isPlayer = stream.readBoolean();
         actor.isDrop = stream.readBoolean();
         actor.isExplosion = stream.readBoolean();
         actor.isShot = stream.readBoolean();
         actor.isBomb = stream.readBoolean();
         actor.isTrail = stream.readBoolean();
         actor.isDebris = stream.readBoolean();

         actor.imageId = stream.readInt();
         int frameWidth = stream.readInt();
         int frameHeight = stream.readInt();

         Image image = GameMidlet.images.getImage(actor.imageId);
         if (actor.isSplash) {
            actor.sprite = new Sprite(image, image.getWidth() / 5, image.getHeight());
         } else if (actor.isDebris) {
            actor.sprite = new Sprite(image, image.getWidth() / 3, image.getHeight());
         } else if (actor.isTrail) {
            actor.sprite = new Sprite(image, image.getWidth() / 3, image.getHeight());
         } else if (actor.isExplosion) {
            actor.sprite = new Sprite(image, image.getWidth() / 6, image.getHeight());
         } else if (actor.isDrop) {
            actor.sprite = new Sprite(GameMidlet.images.getImage(actor.imageId), frameWidth, frameHeight);
            // Drops show one of five bonus frames chosen at spawn, and the frame number is the
            // saved animationIndex, so it is restored here.
            actor.sprite.setFrame(actor.animationIndex);
         } else {
            actor.sprite = new Sprite(GameMidlet.images.getImage(actor.imageId), frameWidth, frameHeight);
         }
         actor.setCenter(centerX, centerY);

         if (actor.isPlayer) {
            playerSprite = actor;
         }
         if (actor.isBomber) {
            bomber = actor;
         }
         if (actor.isDrone) {
            drone = actor;
         }

         // The pool is recognised by array identity, so only the three pool fields can be passed
         // in.
         if (actors == floors) {
            floorLayer.append(actor.sprite);
         }
         if (actors == enemies) {
            enemyLayer.append(actor.sprite);
         }
         if (actors == bullets) {
            bulletLayer.append(actor.sprite);
         }
         // Forced true, matching the fact that saveActors writes only visible actors.
         actor.visible = true;
      }

   }

   /**
    * Reset the sprites and restore the saved game; starts a new game
    * when no save can be read.
    */
   public void loadGame() {
      // New layers replace the old ones, which still hold the Sprites of the previous level.
      floorLayer = new LayerManager();
      enemyLayer = new LayerManager();
      bulletLayer = new LayerManager();

      // Clearing frees every slot, so the records read below fill the pools from index 0 upward.
      clearActors(floors);
      clearActors(enemies);
      clearActors(bullets);

      floorCount = 0;
      enemyCount = 0;
      bulletCount = 0;
      System.gc();

      boolean ok = true;
      RecordStore store = null;
      DataInputStream stream = null;

      try {
         // Open the saved-game record store.
         store = RecordStore.openRecordStore("C", false);

         // Read the first record.
         byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());

         // The read order here must match saveState field for field; changing one side needs the
         // same change on the other.
         stream = new DataInputStream(new ByteArrayInputStream(data));

         GameMidlet.lives = stream.readInt();
         GameMidlet.level = stream.readInt();
         GameMidlet.score = stream.readInt();

         playerDirection = stream.readInt();
         playerSpeed = stream.readInt();
         playerStep = stream.readInt();
         shotCooldown = stream.readInt();
         dropRoll = stream.readInt();
         timeLeft = stream.readInt();
         frameDelta = stream.readInt();
         fuel = stream.readInt();
         phase = stream.readInt();
         shotPower = stream.readInt();
         ammo = stream.readInt();
         maxShots = stream.readInt();
         bomberTimer = stream.readInt();
         droneTimer = stream.readInt();
         bomberBombTimer = stream.readInt();
         droneBombTimer = stream.readInt();
         blinkCounter = stream.readInt();

         // Pools are read in the order saveState writes them: blocks, effects, then player,
         // enemies and projectiles.
         loadActors(floors, stream);
         loadActors(enemies, stream);
         loadActors(bullets, stream);
      }
      catch (Exception ex) {
         // Any failure, including a missing store, since it is opened without create, or a record
         // that ends early, falls back to a new game in the finally block.
         ok = false;
         System.err.println("Game.load() - exception : " + ex.toString());
      }
      finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            }
            catch (Exception ex) {
            } // Ignore
         }
         if (!ok) {
            // If the load fails, a fresh level is built and then written, creating the store if
            // need be, so the next load finds a game to resume.
            GameMidlet.lives = 3;
            GameMidlet.level = 0;
            GameMidlet.score = 0;

            // resetLevel builds fresh layers and pools again, discarding anything partly loaded
            // before the failure.
            resetLevel();
            saveGame(true);
         }
      }

      // Message and pause flags are cleared on both paths, and needsClear makes the first paint
      // wipe the whole screen.
      inMessage = false;
      levelWon = false;
      paused = false;
      fireHeld = false;
      needsClear = true;
      // Called after the load because the level just read decides which background pair is needed.
      loadBackground();
   }



   /**
    * Writes the number of visible actors, then one record per visible actor in pool order; hidden
    * slots, including spare Sprites kept for reuse, are not saved.
    */
   private void saveActors(MovingSprite[] actors, DataOutputStream stream) throws
      IOException {
      // The count and the loop below use the same visible test, so the reader gets exactly as many
      // records as this count says.
      stream.writeInt(countActive(actors));

      int count = actors.length;

      for (int i = 0; i < count; i++) {
         if (!actors[i].visible) {
            continue;
         }

         MovingSprite actor = actors[i];
         stream.writeInt(actor.centerX);
         stream.writeInt(actor.centerY);
         stream.writeInt(actor.speed);
         stream.writeInt(actor.frameDelayLimit);
         stream.writeInt(actor.direction);
         stream.writeBoolean(actor.dead);
         stream.writeInt(actor.animationIndex);
         stream.writeBoolean(actor.animated);
         stream.writeInt(actor.hitPoints);
         stream.writeBoolean(actor.visible);
         stream.writeBoolean(actor.isSplash);
         stream.writeBoolean(actor.isFloor);
         stream.writeBoolean(actor.isBomber);
         stream.writeBoolean(actor.isDrone);
         stream.writeBoolean(actor.isPlayer);
         stream.writeBoolean(actor.isDrop);
         stream.writeBoolean(actor.isExplosion);
         stream.writeBoolean(actor.isShot);
         stream.writeBoolean(actor.isBomb);
         stream.writeBoolean(actor.isTrail);
         stream.writeBoolean(actor.isDebris);

         stream.writeInt(actor.imageId);
         // The frame size is stored because drops and default actors rebuild their Sprite from
         // it; the other roles ignore it on load.
         stream.writeInt(actor.sprite.getWidth());
         stream.writeInt(actor.sprite.getHeight());
      }
   }



   /**
    * Writes lives, level and score, then the per-level counters and timers, then the three pools;
    * this order is the record format loadGame reads back.
    */
   private void saveState(DataOutputStream stream) throws IOException {
      stream.writeInt(GameMidlet.lives);
      stream.writeInt(GameMidlet.level);
      stream.writeInt(GameMidlet.score);
      stream.writeInt(playerDirection);
      stream.writeInt(playerSpeed);
      stream.writeInt(playerStep);
      stream.writeInt(shotCooldown);
      stream.writeInt(dropRoll);
      stream.writeInt(timeLeft);
      stream.writeInt(frameDelta);
      stream.writeInt(fuel);
      stream.writeInt(phase);
      stream.writeInt(shotPower);
      stream.writeInt(ammo);
      stream.writeInt(maxShots);
      stream.writeInt(bomberTimer);
      stream.writeInt(droneTimer);
      stream.writeInt(bomberBombTimer);
      stream.writeInt(droneBombTimer);
      stream.writeInt(blinkCounter);

      saveActors(floors, stream);
      saveActors(enemies, stream);
      saveActors(bullets, stream);
   }

   /**
    * Save the game state to the record store - sprites, lives, score, etc.
    * @param create true to create the store if it does not exist
    */
   public void saveGame(boolean create) {
      RecordStore store = null;

      try {
         // Open the saved-game record store.
         store = RecordStore.openRecordStore("C", create);

         // The whole state is serialized into memory first, so the store gets a single record
         // write.
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         saveState(new DataOutputStream(data));

         // hasSave chooses between adding the first record and overwriting record id 1, the id a
         // record store gives the first record added to it.
         if (!GameMidlet.hasSave) {
            // Add the first record to the Record Store
            store.addRecord(data.toByteArray(), 0, data.toByteArray().length);
         } else {
            // Overwrite the first record in the Record Store
            store.setRecord(1, data.toByteArray(), 0, data.toByteArray().length);
         }
         // Set only after a write succeeded, so later saves overwrite rather than add another
         // record.
         GameMidlet.hasSave = true;

         store.closeRecordStore();
      } catch (Exception ex) {
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception ex) {
            } // Ignore
         }
      }
   }



   /**
    * Derives the play area from the midlet's screen size: full width and the height less the
    * 13-pixel HUD, so a 128-pixel-high screen gives a 115-pixel play area.
    */
   void setupScreenBounds() {
      // fixed 128x128 screen; the top rows hold the HUD
      final int width = GameMidlet.screenWidth;
      final int height = GameMidlet.screenHeight;
      screenWidth = width;
      screenHeight = height - HUD_HEIGHT;
   }



   /**
    * Puts the player in bullet slot 0 with full fuel and three shot places, heading right near the
    * top-left of the play area. Its image holds two frames side by side, one per direction, which
    * is why the frame width is half the image width.
    */
   void resetPlayer() {
      maxShots = START_SHOTS;
      fuel = MAX_FUEL;

      // The first three bullet slots are set aside: 0 for the player, 1 for the bomber, 2 for the
      // drone. The searches in fireShot and spawnBomb start past them.
      playerSprite = bullets[0];
      playerSprite.isPlayer = true;
      playerSprite.imageId = IMG_PLAYER;
      Image image = GameMidlet.images.getImage(playerSprite.imageId);
      playerSprite.sprite = new Sprite(image, image.getWidth() / 2, image.getHeight());

      int y = 10;
      if (128 > 148) {
         y = 50;
      }
      playerSprite.setCenter(10, y);
      playerSprite.visible = true;
      // Appended to bulletLayer, which paint draws after the blocks and effects, so the player
      // appears over them.
      bulletLayer.append(playerSprite.sprite);
      playerSprite.sprite.setVisible(true);

      playerDirection = 0;
      phase = 0;
      playerSprite.setFrame(playerDirection);
      // The player moves 2 pixels per frame and drops 2 pixels at each edge.
      playerSpeed = 2;
      playerStep = 2;

      if (128 > 148) {
         playerStep = 4;
      }
      if (128 <= 80) {
         playerStep = 1;
      }
   }



   /**
    * Fills the block pool with columns standing on the bottom of the play area. Each column gets a
    * random strength from 1 to 4 shared by all its blocks; the strength sets both the
    * remaining-damage and score fields and the image family passed to getFloorImage. floorImage
    * must already be loaded, since its height sets the base row.
    */
   void buildFloors() {
      int floorsPerColumn = 0;

      int x = 10;
      int y = 10;
      int deltaY = 14;
      int columns = 14;
      int xMargin = 25;

      int floorHeight = floorImage.getHeight() / 2 + 4;

      if (128 <= 120) {
         xMargin = 23;
      }
      if (128 <= 101) {
         xMargin = 19;
      }
      if (128 <= 96) {
         xMargin = 17;
      }

      // Counts how many 14-pixel rows, each with a 1-pixel gap, fit in the play area, then takes
      // one off: for screenHeight 115 the loop stops at 7, since 115 - 8*14 - 7 is -4, leaving 6.
      while (screenHeight - (floorsPerColumn + 1) * columns - floorsPerColumn > 0) {
         floorsPerColumn++;
      }
      floorsPerColumn--;

      // Columns start at x 10 and step by xMargin while x stays below screenWidth - 14; at width
      // 128 with xMargin 25 that gives columns at 10, 35, 60, 85 and 110.
      for (; x < screenWidth - deltaY; x += xMargin) {
         // The column height is midlet.reduceByLevel of the fitted row count plus 0 or 1 at
         // random.
         int stack = midlet.reduceByLevel(floorsPerColumn) + nextRandom(2);
         int level = nextRandom(4) + 1;

         for (int i = 0; i < stack; i++) {
            MovingSprite actor = acquireActor(floors);

            floorCount++;
            actor.isFloor = true;
            actor.animationIndex = level;
            actor.hitPoints = level;

            // The top block of a column gets image code strength*10+1 and the lower blocks get +2
            // or +3 at random, so strength 3 uses 31 on top and 32 or 33 below.
            if (i == stack - 1) {
               actor.imageId = midlet.getFloorImage(level * 10 + 1);
            } else {
               actor.imageId = midlet.getFloorImage(level * 10 + nextRandom(2) + 2);
            }

            Image image = GameMidlet.images.getImage(actor.imageId);
            actor.sprite = new Sprite(image, image.getWidth(), image.getHeight());
            // Block i of a column sits 10 pixels above block i - 1, starting at screenHeight -
            // floorHeight for the bottom block.
            actor.setCenter(x, screenHeight - i * y - floorHeight);
            actor.visible = true;
            floorLayer.append(actor.sprite);
            actor.sprite.setVisible(true);
         }
      }
   }



   /**
    * Sets ammo to the total remaining strength of the visible blocks plus midlet.getFireDelay, so
    * five columns of three strength-2 blocks give 30 plus that amount. It must run after
    * buildFloors, and it resets shot power to 1.
    */
   void updateAmmo() {
      ammo = 0;

      final int count = floors.length;

      for (int i = 0; i < count; i++) {
         if (!floors[i].isFloor || !floors[i].visible) {
            continue;
         }
         ammo += floors[i].animationIndex;
      }
      ammo += midlet.getFireDelay();

      shotPower = 1;
   }



   /**
    * Sets up the bomber in bullet slot 1, parked just past the left edge near the top, and the
    * drone in slot 2, parked past the right edge just above the floor strip. Each gets a random
    * wait below 15000 and a bomb wait below 5000, which updateTimers counts down.
    */
   void spawnTimedEnemies() {
      bomber = bullets[1];
      bomber.isBomber = true;
      bomber.imageId = IMG_BOMBER;
      Image image = GameMidlet.images.getImage(bomber.imageId);
      bomber.sprite = new Sprite(image, image.getWidth(), image.getHeight());

      int y = 10;
      if (128 > 148) {
         y = 25;
      }
      bomber.setCenter(-bomber.sprite.getWidth() / 2, y);
      bomber.direction = 0;
      bomber.setFrame(0);
      bomber.speed = 4;
      bomber.visible = true;
      bulletLayer.append(bomber.sprite);
      bomber.sprite.setVisible(true);
      bomberTimer = nextRandom(15000);
      bomberBombTimer = nextRandom(5000);

      drone = bullets[2];
      drone.isDrone = true;
      drone.imageId = IMG_DRONE;
      Image image2 = GameMidlet.images.getImage(drone.imageId);
      drone.sprite = new Sprite(image2, image2.getWidth(), image2.getHeight());

      // Puts the drone's centre half the floor image height plus half its own height above the
      // play-area bottom, the same offset updateTimers uses when it parks the drone again.
      final int floorOffset = floorImage.getHeight() / 2 + drone.sprite.getHeight() / 2;
      drone.setCenter(screenWidth + drone.sprite.getWidth(), screenHeight - floorOffset);
      drone.direction = 1;
      drone.setFrame(0);
      drone.visible = true;
      bulletLayer.append(drone.sprite);
      drone.sprite.setVisible(true);
      droneTimer = nextRandom(15000);
      droneBombTimer = nextRandom(5000);
   }



   /**
    * Picks one of three background and floor image pairs, changing every three levels and cycling:
    * levels 0-2 use pair 0, 3-5 pair 1, 6-8 pair 2, and level 9 wraps back to pair 0. Images
    * reload only when the pair changes, and the old pair is released and collected first, so two
    * pairs are never held at once.
    */
   void loadBackground() {
      int backgroundIdx = (GameMidlet.level / 3) % 3;
      if (backgroundIndex != backgroundIdx) {
         backgroundImage = null;
         floorImage = null;
         System.gc();
         backgroundImage = GameMidlet.loadImage("/b" + backgroundIdx + ".png");
         floorImage = GameMidlet.loadImage("/f" + backgroundIdx + ".png");
         backgroundIndex = backgroundIdx;
      }
   }



   /**
    * Rebuilds the current level from scratch. The background comes first because buildFloors and
    * spawnTimedEnemies measure floorImage; updateAmmo must follow buildFloors since it sums the
    * block strengths.
    */
   void resetLevel() {
      floorLayer = new LayerManager();
      enemyLayer = new LayerManager();
      bulletLayer = new LayerManager();

      clearActors(floors);
      clearActors(enemies);
      clearActors(bullets);

      floorCount = 0;
      enemyCount = 0;
      bulletCount = 0;

      hudDirty = true;
      needsClear = true;
      loadBackground();

      resetPlayer();
      buildFloors();
      updateAmmo();
      spawnTimedEnemies();

      // Level time and timer step come from the midlet for the current level.
      timeLeft = midlet.getLevelTime();
      frameDelta = midlet.getTimerStep();
      System.gc();
      Thread.yield();
   }



   void startGame() {
      paused = false;
      inMessage = false;

      // Mark the game as running
      GameMidlet.running = true;
      // Builds the first level before state becomes STATE_PLAYING, so the first tick finds
      // everything in place.
      resetLevel();

      state = STATE_PLAYING;
   }



   private int countActive(MovingSprite[] actors) {
      int count = 0;
      for (MovingSprite actor : actors) {
         if (actor.visible) {
            count++;
         }
      }
      return count;
   }



   /**
    * Returns every slot to the free state acquireActor looks for: reset, hidden and without a
    * Sprite. The layers still hold the old Sprites, so callers such as resetLevel and loadGame
    * replace the layers as well.
    */
   void clearActors(MovingSprite[] actors) {
      int length = actors.length;
      for (int i = 0; i < length; i++) {
         if (actors[i] != null) {
            actors[i].reset();
            actors[i].visible = false;
            actors[i].sprite = null;
         }
      }
   }



   /**
    * Returns the first slot that is hidden and has no Sprite, reset first. Hidden slots that keep
    * a Sprite are left to the role-specific reuse searches in the spawn methods, and null is
    * returned when no free slot is left.
    */
   private MovingSprite acquireActor(MovingSprite[] actors) {
      int length = actors.length;
      for (int i = 0; i < length; i++) {
         if (!actors[i].visible && actors[i].sprite == null) {
            actors[i].reset();
            return actors[i];
         }
      }

      return null;
   }



   /**
    * One frame tick. In the menu or game-over state it only asks for garbage collection and does
    * not reschedule, so the loop ends. Otherwise it updates, repaints and queues the next tick; an
    * exception is logged and, since limitFrameRate is then skipped, also ends the loop.
    */
   public void run() {
      long startTime = System.currentTimeMillis();

      if ((state == STATE_MENU) || (state == STATE_GAME_OVER)) {
         System.gc();
      } else {
         try {
            updateFrame();
            requestRepaint();
            limitFrameRate(startTime, System.currentTimeMillis());
         }
         catch (Exception ex) {
            System.err.println("exception: Game.run()");
            ex.printStackTrace();
         }
      }
   }



   /*###############################################################
   #  INPUT
   ###############################################################*/
   protected void keyPressed(int keyCode) {
      // Keypad 2, 4, 5, 6 and 8, or the matching game actions, set the up, left, fire, right and
      // down bits. Any other key except 9 only sets keyHeld.
      lastKey = keyCode;
      int key = getGameAction(keyCode);

      if (keyCode == Canvas.KEY_NUM8 || key == Canvas.DOWN) {
         keyMask |= DOWN_PRESSED;
         keyHeld = true;
      } else if (keyCode == Canvas.KEY_NUM2 || key == Canvas.UP) {
         keyMask |= UP_PRESSED;
         keyHeld = true;
      } else if (keyCode == Canvas.KEY_NUM4 || key == Canvas.LEFT) {
         keyMask |= LEFT_PRESSED;
         keyHeld = true;
      } else if (keyCode == Canvas.KEY_NUM6 || key == Canvas.RIGHT) {
         keyMask |= RIGHT_PRESSED;
         keyHeld = true;
      } else if (keyCode == Canvas.KEY_NUM5 || key == Canvas.FIRE) {
         keyMask |= FIRE_PRESSED;

         keyHeld = true;
      } else if (keyCode != Canvas.KEY_NUM9) {
         keyHeld = true;
      }

      if (keyHeld) {
         paused = false;
      }
   }



   /**
    * Clear the bit of a released key.
    * @param keyCode key released
    */
   protected void keyReleased(int keyCode) {
      // Every release clears keyHeld even while other keys are still down; per-key state lives
      // only in the bit mask.
      int key = getGameAction(keyCode);

      if (keyCode == Canvas.KEY_NUM8 || key == Canvas.DOWN) {
         keyMask &= ~DOWN_PRESSED;
         keyHeld = false;
      } else if (keyCode == Canvas.KEY_NUM2 || key == Canvas.UP) {
         keyMask &= ~UP_PRESSED;
         keyHeld = false;
      } else if (keyCode == Canvas.KEY_NUM4 || key == Canvas.LEFT) {
         keyMask &= ~LEFT_PRESSED;
         keyHeld = false;
      } else if (keyCode == Canvas.KEY_NUM6 || key == Canvas.RIGHT) {
         keyMask &= ~RIGHT_PRESSED;
         keyHeld = false;
      } else if (keyCode == Canvas.KEY_NUM5 || key == Canvas.FIRE) {
         keyMask &= ~FIRE_PRESSED;
         keyHeld = false;
      } else {
         keyHeld = false;
      }
   }

   /*###############################################################
   #  ENTITIES
   ###############################################################*/

   /**
    *  Take a life points and interrupt the current player
    */
   private void onPlayerHit(boolean outOfAmmo) {
      // outOfAmmo changes only the message text. Every branch enters the message state, and
      // handleMessageInput later checks lives to choose between ending the game and rebuilding the
      // level.
      GameMidlet.stats.recordDeath();
      GameMidlet.lives--;
      hudDirty = true;
      if (GameMidlet.lives > 0) {
         if (outOfAmmo) {
            showMessage("out of ammo!", false);
         }
         else {
            showMessage("life lost!", false);
         }
      }
      else {
         GameMidlet.stats.recordGameOver();
         showMessage("game over!", false);
      }
   }



   /**
    * Check bullet count
    * @return the bullet number
    */
   private int countActiveShots() {
      // Counts player shots in flight; fireShot compares this with maxShots, and drawHud uses it
      // to show the free places.
      int count = 0;

      int length = bullets.length;
      for (int i = 0; i < length; i++) {
         if (bullets[i].isShot && bullets[i].visible) {
            count++;
         }
      }

      return count;
   }



   /**
    * Fires from the player's centre when ammo remains and fewer than maxShots shots are in flight,
    * or always when force is set. A hidden shot with the current power's image is reused, searched
    * from slot 3 so the player, bomber and drone slots are skipped; otherwise a free slot gets a
    * new Sprite. Each launch costs one ammo and marks the HUD for redraw; null means nothing was
    * fired.
    */
   private MovingSprite fireShot(boolean force) {
      final int shotCount = countActiveShots();
      // A shot needs ammo and a free place under the live-shot cap; force skips that check.
      if ((ammo > 0 && shotCount < maxShots) || force) {
         MovingSprite bullet = null;

         final int bulletImage = midlet.getShotImage(shotPower);

         // With force set, the reuse search is skipped and a free slot is always taken.
         if (!force) {
            int length = bullets.length;
            for (int i = 3; i < length && bullet == null; i++) {
               if (bullets[i].isShot && (bullets[i].imageId == bulletImage) &&
                  !bullets[i].visible) {
                  bullet = bullets[i];
               }
            }
         }
         if (bullet == null) {
            bullet = acquireActor(bullets);
            bullet.imageId = bulletImage;
            Image image = GameMidlet.images.getImage(bullet.imageId);
            bullet.sprite = new Sprite(image, image.getWidth(), image.getHeight());
            bullet.isShot = true;
            bullet.direction = 3;
            bullet.speed = 2;
            bulletLayer.append(bullet.sprite);
         }

         // animationIndex carries the shot's remaining damage. checkCollisions takes the block's
         // strength off it, and updateProjectiles hides it at 0 or below, so a power-2 shot that
         // destroys a strength-1 block keeps flying with 1.
         bullet.animationIndex = shotPower;
         bullet.setCenter(playerSprite.centerX, playerSprite.centerY);
         bullet.visible = true;
         bullet.sprite.setVisible(true);
         ammo--;
         hudDirty = true;
         return bullet;
      }
      return null;
   }



   /**
    * Shows the six-frame explosion at (x, y), reusing a hidden explosion from the effects pool
    * unless force is set. It starts at frame 0, and updateActors hides it once nextFrame wraps
    * back to 0.
    */
   private MovingSprite spawnExplosion(int x, int y, boolean force) {
      MovingSprite explosion = null;

      if (!force) {
         int length = enemies.length;
         for (int i = 0; i < length && explosion == null; i++) {
            if (enemies[i].isExplosion && !enemies[i].visible) {
               explosion = enemies[i];
            }
         }
      }
      if (explosion == null) {
         explosion = acquireActor(enemies);
         enemyCount++;
         explosion.isExplosion = true;
         explosion.imageId = IMG_EXPLOSION;
         Image image = GameMidlet.images.getImage(explosion.imageId);
         explosion.sprite = new Sprite(image, image.getWidth() / 6, image.getHeight());
         enemyLayer.append(explosion.sprite);
      }

      explosion.sprite.setFrame(0);
      explosion.setCenter(x, y);
      explosion.visible = true;
      explosion.sprite.setVisible(true);

      return null;
   }



   /**
    * Shows the five-frame pickup splash at (x, y), reusing a hidden splash when there is one, and
    * resets the splashTimer that all splashes share.
    */
   private MovingSprite spawnSplash(int x, int y) {
      MovingSprite splash = null;

      int length = enemies.length;
      for (int i = 0; i < length && splash == null; i++) {
         if (enemies[i].isSplash && !enemies[i].visible) {
            splash = enemies[i];
         }
      }
      if (splash == null) {
         splash = acquireActor(enemies);
         enemyCount++;

         splash.isSplash = true;
         splash.imageId = IMG_SPLASH;

         Image image = GameMidlet.images.getImage(splash.imageId);
         splash.sprite = new Sprite(image, image.getWidth() / 5, image.getHeight());

         enemyLayer.append(splash.sprite);
      }

      splash.sprite.setFrame(0);
      splash.setCenter(x, y);
      splash.visible = true;
      splash.sprite.setVisible(true);
      splashTimer = 0;

      return splash;
   }



   /**
    * Rolls 0 to 9 and spawns a bonus only on 0, so about one call in ten leaves a drop. The drop
    * shows one of five frames chosen at random, and that frame number, kept in animationIndex,
    * decides the bonus when updateActors sees the player touch it.
    */
   private MovingSprite spawnDrop(int spawnX, int spawnY) {
      // drop a bonus only now and then
      dropRoll = nextRandom(10);
      if (dropRoll > 0) {
         dropRoll--;
         return null;
      }
      MovingSprite drop = null;

      int length = enemies.length;

      for (int i = 0; i < length && drop == null; i++) {
         if (enemies[i].isDrop && !enemies[i].visible) {
            drop = enemies[i];
         }
      }
      if (drop == null) {
         drop = acquireActor(enemies);
         enemyCount++;

         drop.imageId = IMG_DROP;

         Image image = GameMidlet.images.getImage(drop.imageId);
         drop.sprite = new Sprite(image, image.getWidth() / 5, image.getHeight());
         // Drops use direction 2, and updateActors hides them once they pass above the top of the
         // play area.
         drop.direction = 2;
         drop.isDrop = true;
         drop.frameDelayLimit = 1;
         enemyLayer.append(drop.sprite);
      }

      int frame = nextRandom(5);
      drop.animationIndex = frame;
      drop.sprite.setFrame(frame);

      drop.setCenter(spawnX, spawnY);
      drop.visible = true;
      drop.sprite.setVisible(true);
      dropRoll = nextRandom(10);
      return drop;
   }



   /**
    * Releases a bomb from the bomber when source is 1, with direction 3 like the player's shots,
    * or from the drone for any other source, with direction 2. A hidden bomb is reused before a
    * free slot is taken. animationIndex 1 is the damage a bomber bomb does to a block.
    */
   private MovingSprite spawnBomb(int source) {
      MovingSprite bomb = null;

      int length = bullets.length;
      for (int i = 2; i < length && bomb == null; i++) {
         if (bullets[i].isBomb && !bullets[i].visible) {
            bomb = bullets[i];
         }
      }
      if (bomb == null) {
         bomb = acquireActor(bullets);
         bulletCount++;

         bomb.imageId = IMG_BOMB;

         Image image = GameMidlet.images.getImage(bomb.imageId);
         bomb.sprite = new Sprite(image, image.getWidth(), image.getHeight());

         bomb.isBomb = true;
         bulletLayer.append(bomb.sprite);
      }

      bomb.animationIndex = 1;
      bomb.speed = 2;

      // Bomber bombs can damage blocks and the drone; drone bombs can hit the bomber. Any bomb
      // hits the player.
      if (source == 1) {
         bomb.direction = 3;
         bomb.setCenter(bomber.centerX, bomber.centerY);
         bomb.visible = true;
      } else {
         bomb.direction = 2;
         bomb.setCenter(drone.centerX, drone.centerY);
         bomb.visible = true;
      }
      bomb.sprite.setVisible(true);
      return bomb;
   }



   /**
    * Shows a three-frame trail mark at (x, y) from the given frame, reusing a hidden trail unless
    * force is set; checkCollisions uses it when a hit leaves a block at strength 3.
    */
   private MovingSprite spawnTrail(int x, int y, int frame, boolean force) {
      MovingSprite trail = null;

      if (!force) {
         int length = enemies.length;
         for (int i = 0; i < length && trail == null; i++) {
            if (enemies[i].isTrail && !enemies[i].visible) {
               trail = enemies[i];
            }
         }
      }
      if (trail == null) {
         trail = acquireActor(enemies);
         enemyCount++;

         trail.imageId = IMG_TRAIL;

         Image image = GameMidlet.images.getImage(trail.imageId);
         trail.sprite = new Sprite(image, image.getWidth() / 3, image.getHeight());
         trail.isTrail = true;
         enemyLayer.append(trail.sprite);
      }

      trail.setCenter(x, y);
      trail.visible = true;
      trail.sprite.setVisible(true);
      trail.sprite.setFrame(frame);

      return trail;
   }



   /**
    * Like spawnTrail but for debris marks. It reuses only a hidden debris slot with the same
    * image, because that slot's Sprite was built from that image.
    */
   private MovingSprite spawnPellet(int x, int y, int frame, int imageId, boolean
                                    force) {
      MovingSprite pellet = null;

      if (!force) {
         int length = enemies.length;
         for (int i = 0; i < length && pellet == null; i++) {
            if (enemies[i].isDebris && enemies[i].imageId == imageId &&
               !enemies[i].visible) {
               pellet = enemies[i];
            }
         }
      }
      if (pellet == null) {
         pellet = acquireActor(enemies);
         pellet.isDebris = true;

         pellet.imageId = imageId;

         Image image = GameMidlet.images.getImage(pellet.imageId);
         pellet.sprite = new Sprite(image, image.getWidth() / 3, image.getHeight());
         enemyLayer.append(pellet.sprite);
      }

      pellet.setCenter(x, y);
      pellet.visible = true;
      pellet.sprite.setVisible(true);
      pellet.setFrame(frame);

      return pellet;
   }



   /**
    * Hides trail and debris marks on row y at the offsets checkCollisions placed them: x and 3
    * pixels either side, plus x - 1 for debris. A new hit on a block clears its earlier marks
    * before new ones are drawn. y must match exactly, so both sides must compute it the same way.
    */
   private void removeTrails(int x, int y) {
      int length = enemies.length;
      for (int i = 0; i < length; i++) {
         if (enemies[i].isTrail && enemies[i].visible) {
            MovingSprite m = enemies[i];
            if ((m.centerY == y) &&
               ((m.centerX == x) ||
                (m.centerX + 3 == x) ||
                (m.centerX - 3 == x))) {
               m.visible = false;
               m.sprite.setVisible(false);
            }
         }
         if (enemies[i].isDebris && enemies[i].visible) {
            MovingSprite m = enemies[i];
            if ((m.centerY == y) &&
               ((m.centerX == x) ||
                (m.centerX + 1 == x) ||
                (m.centerX + 3 == x) ||
                (m.centerX - 3 == x))) {
               m.visible = false;
               m.sprite.setVisible(false);
            }
         }
      }
   }



   /**
    * Counts visible shots and falling bomber bombs, the only projectiles that can damage blocks.
    */
   private int countLiveProjectiles() {
      int count = 0;

      int length = bullets.length;
      for (int i = 0; i < length; i++) {
         if (bullets[i].visible &&
            (bullets[i].isShot || (bullets[i].isBomb && bullets[i].direction == 3))) {
            count++;
         }
      }

      return count;
   }



   /**
    * Moves every visible shot and bomb one step and hides those whose damage is spent or that left
    * the screen. Shots also mark the HUD, since a free shot place appears.
    */
   private void updateProjectiles() {
      if (inMessage) {
         return;
      }
      int length = bullets.length;

      // With blocks left, no ammo and nothing in flight able to hit a block, the level can no
      // longer be cleared, so a life is lost with the out-of-ammo message.
      if (countLiveProjectiles() == 0 && (countFloors() > 0) && ammo == 0) {
         onPlayerHit(true);
      }
      for (int i = 0; i < length; i++) {
         if (!bullets[i].visible) {
            continue;
         }
         if (bullets[i].isShot) {
            MovingSprite m = bullets[i];

            m.move();
            if (m.animationIndex <= 0) {
               m.visible = false;
               m.sprite.setVisible(false);
               hudDirty = true;
               continue;
            }
            if ((m.centerY) > (screenHeight + HUD_HEIGHT)) {
               m.visible = false;
               m.sprite.setVisible(false);
               hudDirty = true;
               continue;
            }
         }

         if (bullets[i].isBomb) {
            MovingSprite m = bullets[i];
            m.move();
            if (m.animationIndex <= 0) {
               m.visible = false;
               m.sprite.setVisible(false);
               continue;
            } else if (((m.centerY) > (screenHeight + HUD_HEIGHT)) &&
                       (m.direction == 3)) {
               m.visible = false;
               m.sprite.setVisible(false);
               continue;
            } else if (((m.centerY) < 0) && (m.direction == 2)) {
               m.visible = false;
               m.sprite.setVisible(false);
               continue;
            }
         }
      }
   }



   /**
    * Advances the effects pool: trails step on alternate visits through the shared blinkCounter,
    * explosions play once and hide when the frame wraps to 0, debris steps its frame, splashes
    * play frames 0 to 3 twice, and drops move and are tested against the player.
    */
   private void updateActors() {
      if (inMessage) {
         return;
      }
      int length = enemies.length;

      for (int i = 0; i < length; i++) {
         if (!enemies[i].visible) {
            continue;
         }

         if (enemies[i].isTrail) {
            MovingSprite m = enemies[i];
            if (blinkCounter < 1) {
               blinkCounter++;
               continue;
            }
            blinkCounter = 0;
            m.sprite.nextFrame();
         }
         if (enemies[i].isExplosion) {
            MovingSprite m = enemies[i];
            boolean blink = false;
            m.sprite.nextFrame();
            if (m.sprite.getFrame() == 0) {
               m.visible = false;
               m.sprite.setVisible(false);
            } else {
               blink = true;
            }

            // While the player waits in phase 4, the first explosion found finishing resets the
            // phase and calls onPlayerHit.
            if ((phase == 4) && !blink) {
               phase = 0;
               onPlayerHit(false);
            }
         }

         if (enemies[i].isDebris) {
            enemies[i].nextFrame();
         }
         // pickup splash animation
         if (enemies[i].isSplash) {
            MovingSprite m = enemies[i];
            if (m.sprite.getFrame() < 3) {
               m.sprite.nextFrame();
            } else if (splashTimer < 1) {
               splashTimer++;
               m.setFrame(0);
            } else {
               m.visible = false;
               m.sprite.setVisible(false);
            }
         }

         // bonus drops: move and check pickup
         if (enemies[i].isDrop) {
            MovingSprite m = enemies[i];

            m.move();
            // Hidden once the drop's centre is above HUD_HEIGHT minus its height minus 4; an
            // 8-pixel-high drop goes when its centre is above 1.
            if ((m.centerY) < (HUD_HEIGHT - m.sprite.getHeight() - 4)) {
               m.visible = false;
               m.sprite.setVisible(false);
            } else if (m.collidesWith(playerSprite)) {
               spawnSplash(m.centerX, m.centerY);
               GameMidlet.stats.recordPickup();

               // The frame picks the bonus, each also worth 50 points: 1 adds a life up to 5, 2
               // raises shot power and adds 10 ammo, 3 adds 15000 time, 4 gives only the points,
               // and 0 raises maxShots up to 5 and adds 10 ammo.
               switch (m.animationIndex) {
               case 1:
                  GameMidlet.score = GameMidlet.score + 50;
                  if (GameMidlet.lives < 5) {
                     GameMidlet.lives++;
                  }
                  break;
               case 2:
                  GameMidlet.score = GameMidlet.score + 50;
                  shotPower++;
                  ammo += 10;
                  break;
               case 3:
                  GameMidlet.score = GameMidlet.score + 50;

                  // Time is added only if the total stays under the full level time: with a level
                  // time of 60000 and 50000 left, 65000 is not below it, so nothing is added.
                  if ((timeLeft + 15000) < midlet.getLevelTime()) {
                     timeLeft += 15000;
                  }
                  break;
               case 4:
                  GameMidlet.score = GameMidlet.score + 50;

                  break;
               case 0:
                  GameMidlet.score = GameMidlet.score + 50;

                  if (maxShots < 5) {
                     maxShots++;
                  }
                  ammo += 10;
                  break;
               }
               hudDirty = true;
               m.visible = false;
               m.sprite.setVisible(false);
            }
         }
      }
   }



   /**
    * Reports whether another visible block sits higher, with a smaller top, within 5 pixels
    * horizontally, in other words in the same column. checkCollisions uses it so only the top
    * block of a column can be hit.
    */
   private boolean hasFloorAbove(MovingSprite sprite) {
      int length = floors.length;
      for (int i = 0; i < length; i++) {
         if ((floors[i].visible) && (floors[i].isFloor)) {
            MovingSprite m = floors[i];
            if ((m != sprite) && (m.top < sprite.top) &&
               (Math.abs(m.left - sprite.left) <= 5)) {
               return true;
            }
         }
      }

      return false;
   }



   private int countFloors() {
      int count = 0;

      int length = floors.length;
      for (int i = 0; i < length; i++) {
         if (floors[i].isFloor && floors[i].visible) {
            count++;
         }
      }

      return count;
   }



   /**
    * Ends the level with the success message once no block remains. Otherwise it tests each
    * visible block against every visible shot and falling bomb. A hit counts only on the top block
    * of a column and trades damage both ways; a block brought to 0 or below scores its original
    * strength, explodes, may leave a drop and is hidden, while a surviving block gets damage marks
    * chosen by its remaining strength.
    */
   private void checkCollisions() {

      if (countFloors() == 0) {
         showMessage("success!", true);
         levelWon = true;
         return;
      }
      int length = floors.length;

      for (int i = 0; i < length; i++) {
         if (!floors[i].isFloor || !floors[i].visible) {
            continue;
         }
         MovingSprite floor = floors[i];
         for (int j = 0; j < bullets.length; j++) {
            if (bullets[j].visible == false) {
               continue;
            }
            if (bullets[j].isShot ||
                (bullets[j].isBomb && bullets[j].direction == 3)) {
               MovingSprite m = bullets[j];

               if (floor.collidesWith(m) && !hasFloorAbove(floor)) {
                  // hp keeps the block's strength before the hit, because the projectile is
                  // reduced after the block has been: a strength-3 block hit by a power-1 shot
                  // drops to 2 and the shot to -2, so the shot is spent.
                  int hp = floors[i].animationIndex;
                  floor.animationIndex -= m.animationIndex;
                  m.animationIndex -= hp;

                  int x = floor.centerX;
                  // The mark row is the block's centerY minus its height plus 6; the same value
                  // goes to removeTrails, so later hits find these marks.
                  int y = floor.centerY - floor.sprite.getHeight() + 6;
                  removeTrails(x, y);

                  if (floor.animationIndex <= 0) {
                     GameMidlet.score += floor.hitPoints;
                     spawnExplosion(floor.centerX, floor.centerY, false);
                     spawnDrop(floor.centerX, floor.centerY);

                     floor.visible = false;
                     floor.sprite.setVisible(false);
                     hudDirty = true;
                     GameMidlet.stats.recordKill();
                  } else {
                     // Remaining strength picks the mark: 1 and 2 leave debris from two images, 3
                     // leaves trails. A block that started at strength 3 gets a single mark,
                     // debris one pixel left of x or one trail at x; other blocks get three, at
                     // x-3, x+3 and x with frames 0, 1 and 2.
                     switch (floor.animationIndex) {
                     case 1:
                        if (floor.hitPoints == 3) {
                           spawnPellet(x - 1, y, 0,
                                       IMG_DEBRIS_1, false);
                           break;
                        }
                        x -= 3;
                        spawnPellet(x, y, 0, IMG_DEBRIS_1, false);
                        x += 6;
                        spawnPellet(x, y, 1, IMG_DEBRIS_1, false);
                        x -= 3;
                        spawnPellet(x, y, 2,
                                    IMG_DEBRIS_1, false);
                        break;
                     case 2:
                        if (floor.hitPoints == 3) {
                           spawnPellet(x - 1, y, 0,
                                       IMG_DEBRIS_2, false);
                           break;
                        }
                        x -= 3;
                        spawnPellet(x, y, 0, IMG_DEBRIS_2, false);
                        x += 6;
                        spawnPellet(x, y, 1, IMG_DEBRIS_2, false);
                        x -= 3;
                        spawnPellet(x, y, 2,
                                    IMG_DEBRIS_2, false);
                        break;
                     case 3:
                        if (floor.hitPoints == 3) {
                           spawnTrail(x, y, 0, false);
                           break;
                        }
                        x -= 3;
                        spawnTrail(x, y, 0, false);
                        x += 6;
                        spawnTrail(x, y, 1, false);
                        x -= 3;
                        spawnTrail(x, y, 2, false);
                        break;
                     }
                     break;
                  }
                  // after a hit, stop searching for collisions
                  // and process the next floor
                  break;
               }
            }
         }
      }
   }



   /**
    * During a crash, phases 1 to 4, only the explosion sequence runs. Otherwise it applies
    * steering and fuel, fires on a new press, moves the player along its row and drops it a step
    * at each edge, then starts a crash on touching any block or bomb.
    */
   void updatePlayer() {
      if (inMessage) {
         return;
      }

      // phases 1 to 3 play the crash explosion, phase 4 waits for it to end
      if (phase == 1) {
         int x;
         int y;

         if (playerDirection == 1) {
            // The three crash explosions go ahead of the player, at its centre, and then behind
            // it, one per frame, before the sprite is hidden.
            x = playerSprite.centerX - playerSpeed;
            y = playerSprite.centerY;
         } else {
            x = playerSprite.centerX + playerSpeed;
            y = playerSprite.centerY;
         }
         spawnExplosion(x, y, false);
         phase++;
         return;
      }
      if (phase == 2) {
         spawnExplosion(playerSprite.centerX, playerSprite.centerY, false);
         phase++;
         return;
      }
      if (phase == 3) {
         int x;
         int y;
         if (playerDirection == 1) {
            x = playerSprite.centerX + playerSpeed;
            y = playerSprite.centerY;
         } else {
            x = playerSprite.centerX - playerSpeed;
            y = playerSprite.centerY;
         }
         spawnExplosion(x, y, false);

         playerSprite.visible = false;
         playerSprite.sprite.setVisible(false);
         phase++;
         return;
      }
      if (phase == 4) {
         return;
      }
      // steering left and right

      final int oldDirection = playerDirection;
      final int oldX = playerSprite.centerX;
      final int oldY = playerSprite.centerY;

      // Steering needs exactly one of left or right. It shifts by playerSpeed - 1 on top of the
      // automatic move and costs 30 fuel: holding left while heading right at speed 2 nets +1 per
      // frame, and while heading left it nets -3.
      if ((keyMask & LEFT_PRESSED) != 0 && (keyMask & RIGHT_PRESSED) == 0) {
         if (fuel > 0) {
            fuel -= 30;
            playerSprite.translate(-playerSpeed + 1, 0);

         }
      } else if ((keyMask & RIGHT_PRESSED) != 0 && (keyMask & LEFT_PRESSED) == 0) {
         if (fuel > 0) {
            fuel -= 30;
            playerSprite.translate(playerSpeed - 1, 0);
         }
      } else {
         // With no steering key, or both, fuel refills by 30; since it moves in steps of 30 from
         // 3000, it refills to exactly 3000.
         if (fuel < MAX_FUEL) {
            fuel += 30;
         }
      }

      if ((keyMask & FIRE_PRESSED) != 0) {
         if (!fireHeld) {
            fireHeld = true;
            fireShot(false);
         }
      } else {
         fireHeld = false;
      }

      // move along the current direction, dropping a step at the screen edge
      switch (playerDirection) {
      case 0:
         playerSprite.translate(playerSpeed, 0);
         // The edge test uses the position from before this frame's steering: at screenWidth 128
         // and speed 2, a player at oldX 126 turns, since 128 > 127, and drops playerStep pixels.
         if ((oldX + playerSpeed) > (screenWidth - 1)) {
            playerDirection = 1;
            playerSprite.translate(0, playerStep);
         }
         break;
      case 1:
         playerSprite.translate(-playerSpeed, 0);
         if ((oldX - playerSpeed) < 0) {
            playerDirection = 0;
            playerSprite.translate(0, playerStep);
         }
         break;
      }
      playerSprite.setFrame(playerDirection);

      int length = floors.length;
      for (int i = 0; i < length; i++) {
         if (!floors[i].isFloor || !floors[i].visible) {continue;}

         MovingSprite floor = floors[i];

         // Touching a block sets phase 1, so the crash explosions start on the next update; a bomb
         // that touches the player is also hidden.
         if (playerSprite.collidesWith(floor)) {
            phase = 1;

            GameMidlet.stats.recordHit();
         }
      }

      length = bullets.length;
      for (int i = 0; i < length; i++) {
         if (!bullets[i].isBomb || !bullets[i].visible) {
            continue;
         }
         MovingSprite m = bullets[i];
         if (playerSprite.collidesWith(m)) {
            phase = 1;
            GameMidlet.stats.recordHit();

            m.visible = false;
            m.sprite.setVisible(false);
         }
      }
   }



   /**
    * Drives the bomber and the drone. Each waits until its timer drops below zero. Then, while it
    * is still crossing and clear of the player's row, it checks for hits, moves and may release a
    * bomb; once its path ends it is parked again with a random wait of at least 5000.
    */
   void updateTimers() {
      // The minimum gap between bombs shrinks within each group of three levels: level 4 gives
      // 1000 * (3 - 1), which is 2000.
      final int minBombGap = 1000 * (3 - (GameMidlet.level % 3));

      bomberTimer -= frameDelta;
      if (bomberTimer < 0) {
         int y = 10;
         if (128 > 148) {
            y = 25;
         }
         // The bomber stays active while its centre has not passed half its width beyond the right
         // edge and its centerY plus its height is at most the player's centerY minus the player's
         // height.
         if (bomber.centerX <= screenWidth + bomber.sprite.getWidth() / 2 &&
            bomber.centerY + bomber.sprite.getHeight() <=
            playerSprite.centerY - playerSprite.sprite.getHeight()) {
            final int length = bullets.length;
            for (int i = 0; i < length; i++) {
               // Only player shots and rising drone bombs can hit the bomber; a hit explodes it,
               // gives it a fresh wait, moves it to the right edge and hides the projectile.
               if (!bullets[i].visible || (!bullets[i].isShot && !
                                           (bullets[i].isBomb &&
                                            bullets[i].direction == 2))) {
                  continue;
               }
               MovingSprite m = bullets[i];
               if (bomber.collidesWith(m)) {
                  GameMidlet.stats.recordHit();

                  spawnExplosion(bomber.centerX, bomber.centerY, false);

                  bomberTimer = nextRandom(15000);
                  bomber.setCenter(screenWidth + bomber.sprite.getWidth() / 2, y);

                  m.visible = false;
                  m.sprite.setVisible(false);
               }
            }
            bomber.move();

            bomberBombTimer -= frameDelta;
            // A bomb is released only while the enemy is more than 5 pixels inside both edges; the
            // next gap is random below 5000 but at least minBombGap.
            if ((bomberBombTimer < 0) && (bomber.centerX > 5) &&
               (bomber.centerX < (screenWidth - 5))) {
               spawnBomb(1);

               bomberBombTimer = nextRandom(5000);
               if (bomberBombTimer < minBombGap) {
                  bomberBombTimer = minBombGap;
               }
            }
         } else {
            bomberTimer = nextRandom(15000);
            if (bomberTimer < 5000) {
               bomberTimer = 5000;
            }
            bomber.setCenter( -bomber.sprite.getWidth() / 2, y);
         }
      }

      final int droneY = floorImage.getHeight() / 2 +
         drone.sprite.getHeight() / 2;
      droneTimer -= frameDelta;
      if (droneTimer < 0) {
         // The drone stays active until its centre passes half its width beyond the left edge, and
         // only while its centerY minus its height is at least the player's centerY plus the
         // player's height.
         if ((drone.centerX >= (-drone.sprite.getWidth() / 2)) &&
            ((drone.centerY - drone.sprite.getHeight()) >=
             (playerSprite.centerY + playerSprite.sprite.getHeight()))) {
            int length = bullets.length;
            for (int i = 0; i < length; i++) {
               if (bullets[i].visible == false) {
                  continue;
               }
               // Only player shots and falling bomber bombs can hit the drone; a shot also scores
               // 5 and may leave a drop, and a bomb does not.
               if (bullets[i].isShot || (bullets[i].isBomb
                                           && bullets[i].direction == 3)) {
                  MovingSprite m = bullets[i];
                  if (drone.collidesWith(m)) {
                     GameMidlet.stats.recordHit();

                     spawnExplosion(drone.centerX, drone.centerY, false);
                     if (!m.isBomb) {
                        GameMidlet.score = GameMidlet.score + 5;
                        spawnDrop(drone.centerX, drone.centerY);
                     }
                     droneTimer = nextRandom(15000);
                     drone.setCenter(screenWidth + drone.sprite.getWidth(),
                                     screenHeight - droneY);
                     m.visible = false;
                     m.sprite.setVisible(false);
                     hudDirty = true;
                  }
               }
            }
            drone.move();

            droneBombTimer -= frameDelta;
            if ((droneBombTimer < 0) && (drone.centerX > 5) &&
               (drone.centerX < (screenWidth - 5))) {
               spawnBomb(2);
               droneBombTimer = nextRandom(5000);
               // keep a minimum gap between two bombs
               if (droneBombTimer < minBombGap) {
                  droneBombTimer = minBombGap;
               }
            }
         } else {
            droneTimer = nextRandom(15000);
            if (droneTimer < 5000) {
               droneTimer = 5000;
            }
            drone.setCenter(screenWidth + drone.sprite.getWidth(),
                            screenHeight - droneY);
         }
      }
   }



   /**
    * Any key dismisses the message. A pause just resumes. With no lives left the game ends: music
    * plays and control passes to name entry if the score beats the lowest high score, or else to
    * the menu. Otherwise the level is rebuilt, after advancing it if it was won.
    */
   void handleMessageInput() {
      if (!inMessage || keyMask == 0) {
         return;
      }
      keyMask = 0;

      if (paused) {
         paused = false;
         inMessage = false;
         requestRepaint();
         return;
      }
      // Lives reach 0 both through onPlayerHit and through updateClock's time-out.
      if (GameMidlet.lives == 0) {
         state = STATE_GAME_OVER;
         GameMidlet.running = false;
         GameMidlet.soundPlayer.playGoMusic();
         GameMidlet.menu.mode = 1;

         GameMidlet.currentScreen = GameMidlet.menu;
         MenuCanvas.menuIndex = 0;

         MenuCanvas.stage = MenuCanvas.STATE_BACK_TO_SCORES;
         if (GameMidlet.menu.beatsLowestScore(GameMidlet.score)) {
            NameEntryForm form = new NameEntryForm(GameMidlet.score);
            Display.getDisplay(midlet).setCurrent(form);
         } else {
            Display.getDisplay(midlet).setCurrent(GameMidlet.menu);
         }

         // mark the game as stopped
         GameMidlet.running = false;
         return;
      }

      if (levelWon) {
         levelWon = false;
         midlet.nextLevel();
      }
      // A lost life rebuilds the level from scratch, so blocks already destroyed come back.
      resetLevel();

      inMessage = false;
      requestRepaint();
   }



   /**
    * Counts the level time down by a fixed 40 per call, whatever the real time elapsed, so a level
    * time of 60000 lasts 1500 frames. At 0 or below it sets lives to 0 and shows the time-out
    * message, which ends the game when dismissed.
    */
   void updateClock() {
      if (clockMillis <= 0) {
         clockMillis = System.currentTimeMillis();
      }
      long millis = (System.currentTimeMillis() - clockMillis);
      if (timeLeft > 0) {
         timeLeft -= 40;
      } else {
         GameMidlet.lives = 0;
         showMessage("time out!", false);
      }
      clockMillis = System.currentTimeMillis();
   }



   /**
    * Routes one tick: a last key code of 6 or 7, either sign, leaves for the menu; a message or
    * pause only waits for a dismissing key; normal play runs the update steps.
    */
   final void updateFrame() {
      if (Math.abs(lastKey) == 6 ||
         Math.abs(lastKey) == 7) {
         // STATE_MENU makes the next run skip rescheduling, so the game loop stops, and
         // callSerially queues the menu's own run.
         state = STATE_MENU;
         keyHeld = false;
         lastKey = 0;
         GameMidlet.menu.mode = 0;

         GameMidlet.currentScreen = GameMidlet.menu;
         MenuCanvas.menuIndex = 0;
         MenuCanvas.stage = MenuCanvas.STATE_BACK_TO_MENU;
         Display.getDisplay(midlet).setCurrent(GameMidlet.menu);
         Display.getDisplay(midlet).callSerially(GameMidlet.menu);
      } else if (inMessage || paused) {
         handleMessageInput();
      } else { // Update the game state

         // Projectiles move before checkCollisions tests them against the blocks, and the player
         // is tested against the blocks before this frame's hits remove any.
         updateProjectiles();
         updateActors();
         updatePlayer();
         checkCollisions();
         updateTimers();
         updateClock();
      }
   }



   /**
    * Starts a tick chain only when paused is false on entry, which gives one 50 ms sleep since
    * elapsed is 0; either way it clears paused.
    */
   protected void showNotify() {
      if (!paused) {
         limitFrameRate(0, 0);
      }
      paused = false;
   }



   /**
    * Marks the game paused when the canvas is hidden, so updateFrame only waits for a key and
    * paint shows the paused text.
    */
   protected void hideNotify() {
      paused = true;
   }



   /**
    * Redraws the offscreen HUD only when hudDirty is set: score, lives, level, ammo at the right,
    * the lives and level icons, and one icon per free shot place. When it is clean, the cached
    * image is copied and its top 4 rows are cleared for the bars. The time and fuel bars are drawn
    * every time.
    */
   private void drawHud(Graphics g) {
      if (hudDirty) {
         Graphics bg = hudImage.getGraphics();

         bg.setColor(0);
         bg.fillRect(0, 0, screenWidth, HUD_HEIGHT);


         hudText.append(GameMidlet.score);
         GameMidlet.drawNumber(hudText.toString(), 1, 4, bg);
         hudText.setLength(0);

         hudText.append(GameMidlet.lives);
         GameMidlet.drawNumber(hudText.toString(), 41, 4, bg);
         hudText.setLength(0);

         // level is stored zero-based, so level 0 shows as 1.
         hudText.append(GameMidlet.level + 1);
         GameMidlet.drawNumber(hudText.toString(), 56, 4, bg);
         hudText.setLength(0);

         int current = ammo;
         hudText.append(current);
         GameMidlet.drawNumber(hudText.toString(),
                               screenWidth - 15,
                               4, bg);
         hudText.setLength(0);

         bg.setClip(0, 0, screenWidth, HUD_HEIGHT);
         bg.drawImage(GameMidlet.images.getImage(IMG_LIVES), 33, 4, 20);
         bg.drawImage(GameMidlet.images.getImage(IMG_LEVEL), 50,
                      4, 20);

         int start = 70;
         int offset = 5;

         if (128 <= 101) {
            start = 65;
            offset = 2;
         }

         // Free places are maxShots minus the shots in flight: 3 places with 1 shot out draws 2
         // icons, at x 70 and 75.
         current = (maxShots - countActiveShots());
         for (int i = 0; i < current; i++) {
            bg.drawImage(GameMidlet.images.getImage(IMG_SHOT), start + i *
                         offset, 4, 20);
         }
         hudDirty = false;
      } else {
         g.setClip(0, 0, screenWidth, HUD_HEIGHT);
         g.drawImage(hudImage, 0, 0, 20);
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, 4);
      }
      g.setClip(0, 0, screenWidth, HUD_HEIGHT);
      // The time bar scales the remaining time to the 128-pixel width.
      int x = (128 * timeLeft) /
         midlet.getLevelTime();
      g.setColor(16724736);
      g.fillRect(0, 0, x, 2);

      // The fuel bar works the same way: 3000 fuel gives 128 pixels, and 1500 fuel gives 64.
      x = (128 * fuel) / MAX_FUEL;
      g.setColor(10091514);
      g.fillRect(0, 2, x, 2);
   }



   /**
    * serviceRepaints makes the paint finish before this returns, so the frame timing in run
    * includes drawing.
    */
   public void requestRepaint() {
      repaint();
      serviceRepaints();
   }



   /**
    * Draws back to front: background, blocks, effects, the floor strip, then the player, enemies
    * and projectiles, then the HUD and any message or pause text. Layers are shifted down by
    * HUD_HEIGHT so play-area coordinates start below the HUD.
    */
   public void paint(Graphics g) {
      if (needsClear) {
         g.setColor(0);
         g.fillRect(0, 0, 128, 128);
         needsClear = false;
      }

      g.setClip(0, 0, 128, 128);

      // background
      g.drawImage(backgroundImage, 0, HUD_HEIGHT,
                  20);

      floorLayer.paint(g, 0, HUD_HEIGHT);
      enemyLayer.paint(g, 0, HUD_HEIGHT);

      // Anchor 36 is BOTTOM plus LEFT, so the floor strip's bottom edge sits on screen row 128.
      g.drawImage(floorImage, 0, 128,
                  36); // bottom of screen

      bulletLayer.paint(g, 0, HUD_HEIGHT);

      drawHud(g);

      // The clip is narrowed to the play-area size before the message box and pause text are
      // drawn.
      g.setClip(0, 0, screenWidth, screenHeight);

      if (inMessage) {
         GameMidlet.drawButton(g, messageText.toString(), messageFlag, screenWidth,
                        screenHeight, 0, 0);
         System.gc();
      }
      if (paused) {
         GameMidlet.drawCenteredText("paused", screenHeight / 2 + 8, g,
                                     this);
         System.gc();
      }
   }
}

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Test helper: drives the running game as a player does, with keys given on the emulator's event
 * thread, and reads the game's state.
 */
class Play
{
  static final int LEFT = Canvas.KEY_NUM4;
  static final int RIGHT = Canvas.KEY_NUM6;
  static final int UP = Canvas.KEY_NUM2;
  static final int DOWN = Canvas.KEY_NUM8;
  static final int FIRE = Canvas.KEY_NUM5;
  /**
   * The soft keys have no Canvas constant; -6 and -7 are the codes the screens are given.
   */
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;
  
  interface Check
  {
    boolean holds();
  }
  
  /** Runs the task on the event thread and waits for it to end. */
  static void onEventThread(final Runnable task)
  {
    final Object done = new Object();
    // An array, because the anonymous class can only read final locals and must set this flag.
    final boolean[] ran = new boolean[1];
    // The lock is held while queuing, so the task's notify cannot come before wait starts. ran[0]
    // also covers a task that ends first.
    synchronized (done)
    {
      Display.getDisplay(GameMidlet.instance).callSerially(new Runnable()
      {
        public void run()
        {
          try
          {
            task.run();
          }
          finally
          {
            synchronized (done)
            {
              ran[0] = true;
              done.notifyAll();
            }
          }
        }
      });
      try
      {
        long end = System.currentTimeMillis() + 10000;
        // Loops on the flag rather than waiting once: wait can return early.
        while (!ran[0])
        {
          long left = end - System.currentTimeMillis();
          if (left <= 0)
          {
            // 10 s without a run means the event thread is stuck.
            throw new AssertionError("the event thread did not run the task");
          }
          done.wait(left);
        }
      }
      catch (InterruptedException ex)
      {
        throw new RuntimeException(ex);
      }
    }
  }
  
  static void key(final int keyCode, final boolean pressed)
  {
    onEventThread(new Runnable()
    {
      public void run()
      {
        // Keys go to the screen shown now; any other displayable gets nothing.
        Displayable d = current();
        if (d instanceof MenuCanvas)
        {
          if (pressed)
          {
            ((MenuCanvas)d).keyPressed(keyCode);
          }
          else
          {
            ((MenuCanvas)d).keyReleased(keyCode);
          }
        }
        else if (d instanceof GameCanvas)
        {
          if (pressed)
          {
            ((GameCanvas)d).keyPressed(keyCode);
          }
          else
          {
            ((GameCanvas)d).keyReleased(keyCode);
          }
        }
      }
    });
  }
  
  /**
   * A press and its release. The game screen reads its keys once a frame, and each frame queues the
   * next one on the event thread: a task queued after the press runs after the frame that saw it.
   */
  static void press(int keyCode)
  {
    // Read before the press, since the press may change the screen.
    boolean game = current() instanceof GameCanvas;
    key(keyCode, true);
    if (game)
    {
      // On the game screen, frames are awaited so the key is seen held and then seen released.
      // Menus act on the key call itself.
      frames(2);
    }
    key(keyCode, false);
    if (game)
    {
      frames(2);
    }
  }
  
  static void frames(int count)
  {
    for (int i = 0; i < count; i++)
    {
      onEventThread(new Runnable()
      {
        // An empty task: once it has run, everything queued before it has run too.
        public void run() {}
      });
    }
  }
  
  static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  static boolean waitFor(Check check, long millis)
  {
    long end = System.currentTimeMillis() + millis;
    while (!check.holds())
    {
      // The check runs at least once, so a state already reached returns at once.
      if (System.currentTimeMillis() > end)
      {
        return false;
      }
      sleep(20);
    }
    return true;
  }
  
  static Displayable current()
  {
    return Display.getDisplay(GameMidlet.instance).getCurrent();
  }
  
  /** Waits for the menu canvas to show the stage. */
  static void waitForStage(final int stage, long millis)
  {
    if (!waitFor(new Check()
    {
      public boolean holds()
      {
        // The stage alone is not enough; the menu must also be the screen shown.
        return MenuCanvas.stage == stage && current() == GameMidlet.menu;
      }
    }, millis))
    {
      throw new AssertionError("stage " + stage + " did not show; stage " + MenuCanvas.stage);
    }
  }
  
  /** Waits for the main menu (after the loading and the intro on the first call). */
  static void toMenu()
  {
    // 30 s covers the loading and the intro on the first call; later calls return at once.
    waitForStage(MenuCanvas.STATE_MENU, 30000);
  }
  
  /** Walks the menu to the item and fires it. */
  static void choose(int item)
  {
    toMenu();
    while (MenuCanvas.menuIndex != item)
    {
      press(RIGHT);
    }
    press(FIRE);
  }
  
  /** Starts a new game from the menu and waits for its first frames. */
  static GameCanvas newGame()
  {
    choose(1);
    return waitForGame();
  }
  
  static GameCanvas waitForGame()
  {
    if (!waitFor(new Check()
    {
      public boolean holds()
      {
        return current() instanceof GameCanvas;
      }
    }, 10000))
    {
      throw new AssertionError("the game screen did not show");
    }
    return (GameCanvas)current();
  }
  
  /** The summed strength of the standing floors. */
  static int strengthLeft(GameCanvas game)
  {
    MovingSprite[] floors = pool(game, "floors");
    int sum = 0;
    for (int i = 0; i < floors.length; i++)
    {
      if (floors[i].isFloor && floors[i].visible)
      {
        // A floor's strength is its animationIndex.
        sum += floors[i].animationIndex;
      }
    }
    return sum;
  }
  
  /** The top scores as "name score, " each, in the menu's order. */
  static String scoreTable()
  {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < GameMidlet.menu.scores.size(); i++)
    {
      s.append(GameMidlet.menu.getScoreName(i)).append(' ').append(GameMidlet.menu.getScore(i)).append(", ");
    }
    return s.toString();
  }
  
  /** Reads a private field. */
  static Object get(Object target, String name)
  {
    try
    {
      // Only fields declared on the target's own class are found, not inherited ones.
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  static int getInt(Object target, String name)
  {
    // Fails unless the field is an int, which reflection returns boxed as an Integer.
    return ((Integer)get(target, name)).intValue();
  }
  
  static boolean getBool(Object target, String name)
  {
    return ((Boolean)get(target, name)).booleanValue();
  }
  
  static MovingSprite[] pool(Object target, String name)
  {
    return (MovingSprite[])get(target, name);
  }
  
  /** Calls a private method of the game screen by its name and returns what it returns. */
  static Object call(Object target, String name, Object[] args)
  {
    try
    {
      // Looks up the methods of GameCanvas whatever the target is. The first method with the name
      // and argument count is called, so overloads with equal counts are not told apart.
      Method[] methods = GameCanvas.class.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++)
      {
        if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length)
        {
          methods[i].setAccessible(true);
          // A thrown exception arrives wrapped in InvocationTargetException and is wrapped again
          // below.
          return methods[i].invoke(target, args);
        }
      }
      throw new NoSuchMethodException(name);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  static Object call(Object target, String name)
  {
    return call(target, name, new Object[0]);
  }
  
  static void set(Object target, String name, Object value)
  {
    try
    {
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      // set unboxes the Integer values the tests pass into int fields.
      f.set(target, value);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }
}

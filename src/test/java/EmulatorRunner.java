import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the game in MicroEmulator's headless host (once a JVM) and runs the test class through
 * the class loader that holds the running MIDlet, so the test sees the game's own statics.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner
{
  private static final String[] SHARED = {"org.junit.Test", "org.junit.runner.RunWith"};
  
  public EmulatorRunner(Class testClass) throws InitializationError
  {
    super(loadInGame(testClass));
  }
  
  private static synchronized Class loadInGame(Class testClass) throws InitializationError
  {
    try
    {
      // Only the first test class of a JVM starts the host; later classes reuse the MIDlet that is
      // already running.
      if (MIDletBridge.getCurrentMIDlet() == null)
      {
        String path = new File("target/classes").getAbsolutePath() + File.pathSeparator
          + new File("target/test-classes").getAbsolutePath();
        Headless.main(new String[] {"--appclasspath", path, "GameMidlet"});
      }
      // The MIDlet starts on another thread, so this polls for up to 20 s. If none appears, midlet
      // stays null and the cast below fails into an InitializationError.
      long end = System.currentTimeMillis() + 20000;
      MIDlet midlet;
      while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end)
      {
        Thread.sleep(50);
      }
      // JUnit's annotations must be the ones the runner knows, not copies in the game's loader.
      MIDletClassLoader loader = (MIDletClassLoader)midlet.getClass().getClassLoader();
      for (int i = 0; i < SHARED.length; i++)
      {
        loader.disableClassPreporcessing(SHARED[i]);
      }
      // Loading through the game's loader makes the test's references to game classes reach the
      // running copies.
      return Class.forName(testClass.getName(), true, loader);
    }
    catch (Exception ex)
    {
      throw new InitializationError(ex);
    }
  }
}

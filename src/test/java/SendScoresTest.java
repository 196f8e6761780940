import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 7: the left soft key in the top scores view sends every entry to the score server; here the
 * stand-in in stubs/, reached through the JVM's HTTP proxy setting.
 */
@RunWith(EmulatorRunner.class)
public class SendScoresTest
{
  /** The default entry "acme" 250, with its fields joined, XOR-chained and in hex, worked out by hand. */
  static final String ACME_250 = "a=0x7D3F1500150905072F3500150208505A020E085E0907050B481C01171C171B0A10001C01555E0B";
  
  /**
   * These JVM proxy settings send the game's HTTP request to the loopback port whatever host it
   * names, and they stay set for the rest of the run.
   */
  static void useProxy(int port)
  {
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
  }
  
  /** Sends from the scores view and returns what the alert said, once the view is back. */
  static String send()
  {
    Play.choose(4);
    Play.waitForStage(MenuCanvas.STATE_TOP_SCORE, 5000);
    Play.press(Play.SOFT_LEFT);
    // The alert that reports the result must appear within 10 seconds.
    assertTrue(Play.waitFor(new Play.Check()
    {
      public boolean holds()
      {
        return Play.current() instanceof Alert;
      }
    }, 10000));
    String said = ((Alert)Play.current()).getString();
    // The alert returns to the scores view; FIRE then leaves it.
    Play.waitForStage(MenuCanvas.STATE_TOP_SCORE, 5000);
    Play.press(Play.FIRE);
    return said;
  }
  
  @Test
  public void sendingReachesTheServerWithOneRequestAnEntry() throws Exception
  {
    String java = System.getProperties().getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Port 0 lets the server pick a free port, which it prints on its first line.
    Process server = new ProcessBuilder(new String[] {java, "stubs/ScoreServer.java", "0"}).redirectErrorStream(true).start();
    try
    {
      BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
      String started = out.readLine();
      useProxy(Integer.parseInt(started.substring(started.lastIndexOf(' ') + 1)));
      assertEquals("Score sent successfully", send());
      Vector received = new Vector();
      // One request, and so one printed line, is read per entry, five in all; readLine blocks if
      // fewer arrive.
      for (int i = 0; i < 5; i++)
      {
        received.addElement(out.readLine());
      }
      assertTrue(received.toString(), received.contains(ACME_250));
    }
    finally
    {
      // Stopping the server even when the test fails keeps it from outliving the run.
      server.destroy();
    }
  }
  
  @Test
  public void whileTheServerHoldsTheRequestTheScreenStaysLiveAndItsFailureShows() throws Exception
  {
    // A bare socket that never replies, so the request stays unanswered.
    final ServerSocket server = new ServerSocket(0);
    final boolean[] live = new boolean[1];
    useProxy(server.getLocalPort());
    // The server takes the request and holds it while the event thread runs a task; then it
    // closes the connection, which fails the send.
    new Thread()
    {
      public void run()
      {
        try
        {
          Socket held = server.accept();
          try
          {
            Play.frames(1);
            // This is set only if a frame runs while the request is held.
            live[0] = true;
          }
          finally
          {
            // Closing with no response makes the send fail.
            held.close();
            server.close();
          }
        }
        catch (Exception ex)
        {
        }
      }
    }.start();
    assertEquals("Score send failed!", send());
    assertTrue("the send held the event thread", live[0]);
  }
}

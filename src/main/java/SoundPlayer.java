/*
 * Plays background MIDI through one MMAPI Player at a time, following the music switch and volume
 * from MenuCanvas. Menu music loops without end and the game-over tune plays once, and each is
 * skipped while a track is still playing. The stop, exit, destroy and game-over hooks only stop
 * the current player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
  private Player player = null;
  private VolumeControl volumeControl = null;
  private GameMidlet midlet;
  private volatile int state = 0;
  private static final byte[] menuTrackData = { 2, 74, 58, 64, 4, 0, -125, 28, -125, 72, 73, 86, 32, -46, 18, 85, 8, 52, -61, 72, 73, 86, 28, 65, 84, 21, 98, 12, 33, 36, -40, -125, 8, 73, 52, 32, -61, 12, 33, 36, -40, 105, 4, -48, 77, -120, 52, -124, -107, 98, 13, 33, 37, 80, -125, 76, 52, -124, -107, 97, -60, 21, 65, 86, 32, -78, 18, 69, -120, 44, -124, -111, 66, 11, 48, -78, 18, 69, -122, 16, 69, 4, 88, 0 };
  private static final byte[] gameTrackData = { 2, 74, 58, 64, 4, 0, 29, 28, -125, 76, 73, 86, 28, 98, -120, -79, 39, 24, 97, -123, 88, -125, 76, 0 };
  
  SoundPlayer()
  {
    midlet = GameMidlet.instance;
  }
  
  public void playMidi(String midiFile, int loops)
  {
    if (!MenuCanvas.musicOn) {
      return;
    }
    // The previous player is stopped and closed first, so only one MIDI player holds the audio
    // device.
    stopPlayer();
    try
    {
      player = Manager.createPlayer(getClass().getResourceAsStream(midiFile), "audio/midi");
      
      player.realize();
      player.prefetch();
      volumeControl = ((VolumeControl)player.getControl("VolumeControl"));
      
      // The loop count is set before start because MMAPI rejects it on a started player; -1 loops
      // forever.
      player.setLoopCount(loops);
      player.start();
      // VolumeControl takes levels from 0 to 100.
      volumeControl.setLevel(MenuCanvas.musicVolume);
    }
    catch (Exception ex)
    {
      System.out.println(ex);
    }
  }
  
  public void setVolume(int level)
  {
    if (!MenuCanvas.musicOn) {
      return;
    }
    if (volumeControl != null) {
      volumeControl.setLevel(level);
    }
  }
  
  public boolean isPlaying()
  {
    if (player == null) {
      return false;
    }
    // A one-shot track that has finished leaves the STARTED state, so this returns false and new
    // music can start.
    return player.getState() == Player.STARTED;
  }
  
  void resumeIfEnabled()
  {
    if (MenuCanvas.vibrationOn) {}
  }
  
  void restartTrack()
  {
    stopPlayer();
  }
  
  void onPause() {}
  
  void stopPlayer()
  {
    try
    {
      if (player != null)
      {
        player.stop();
        player.close();
        player = null;
      }
    }
    catch (Exception ignored) {}
  }
  
  void onResume() {}
  
  void onDestroy()
  {
    stopPlayer();
  }
  
  void onStop()
  {
    stopPlayer();
  }
  
  void onExit()
  {
    stopPlayer();
  }
  
  void onGameOver()
  {
    stopPlayer();
  }
  
  void playMenuMusic()
  {
    // If the game-over tune is still playing, this call does nothing.
    if (!isPlaying()) {
      playMidi("/mm.mid", -1);
    }
  }
  
  void playGoMusic()
  {
    if (!isPlaying()) {
      playMidi("/mgo.mid", 1);
    }
  }
}

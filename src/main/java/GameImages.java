/*
 * Loads a set of images from one binary resource, "/<name>.bin", into an array of Frame records
 * that other code reaches by index. The constructor reads a one-byte count, then decodes the
 * frames in turn. After each frame it bumps GameMidlet.loadProgress and forces the current screen
 * to repaint, so GameMidlet.currentScreen must be set before loading starts. Released slots become
 * null: getImage then returns null, while getFrame hands back the null itself.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class GameImages
{
  private String imageName;
  Frame[] frames;
  
  GameImages(String name)
  {
    imageName = name;
    InputStream rawStream = null;
    
    try
    {
      // The leading slash makes the path absolute from the root of the jar.
      rawStream = (imageName.getClass()).getResourceAsStream("/" + imageName + ".bin");
      DataInputStream dis = new DataInputStream(rawStream);
      
      int imageCount = dis.readUnsignedByte();
      
      // The counters restart for each load: with 12 frames, loadTotal becomes 12 and loadProgress
      // climbs from 1 to 12.
      GameMidlet.loadProgress = 0;
      GameMidlet.loadTotal = imageCount;
      
      frames = new Frame[imageCount];
      
      for (int i = 0; i < imageCount; i++)
      {
        frames[i] = new Frame(rawStream, dis, -1);
        GameMidlet.loadProgress += 1;
        GameMidlet.currentScreen.repaint();
        // serviceRepaints blocks until the queued paint has run, so progress appears during this
        // loop rather than after it.
        GameMidlet.currentScreen.serviceRepaints();
      }
    }
    catch (Exception ex)
    {
      // On a read or decode error the frames already loaded are kept and later slots stay null. If
      // the error comes before the array exists, frames itself stays null.
      System.err.println("GameImages.GameImages() : Exception");
    }
    finally
    {
      try
      {
        if (rawStream != null) {
          rawStream.close();
        }
      }
      catch (Exception ex) {}
    }
  }
  
  void releaseFrame(int frameIndex)
  {
    if (frames[frameIndex] != null)
    {
      frames[frameIndex].image = null;
      frames[frameIndex] = null;
      // Each single release asks for a collection, while releaseFrames asks only once after the
      // whole batch.
      System.gc();
    }
  }
  
  void releaseFrames(int[] indices)
  {
    for (int i = 0; i < indices.length; i++) {
      if (frames[indices[i]] != null)
      {
        frames[indices[i]].image = null;
        frames[indices[i]] = null;
      }
    }
    System.gc();
  }
  
  Frame getFrame(int frameIndex)
  {
    return frames[frameIndex];
  }
  
  Image getImage(int frameIndex)
  {
    return frames[frameIndex] == null ? null : frames[frameIndex].image;
  }
  
  /**
   * One decoded image plus its header values; each header value is 0 to 255 because it is read as
   * an unsigned byte.
   */
  class Frame
  {
    Image image;
    int frameWidth;
    int frameHeight;
    int offsetX;
    int offsetY;
    int frameDelay;
    int frameFlags;
    int frameColumns;
    int frameRows;
    int frameId;
    
    // a length of -1 means the data length is read from the stream
    Frame(InputStream rawStream, DataInputStream dataStream, int fixedLength)
      throws Exception
    {
      // Record layout: a signed 16-bit length, which is skipped when fixedLength is given, then
      // eight unsigned header bytes in the order below, then that many bytes of encoded image for
      // Image.createImage. All input is read through dataStream.
      byte[] imageData = new byte[fixedLength == -1 ? dataStream.readShort() : fixedLength];
      frameWidth = dataStream.readUnsignedByte();
      frameHeight = dataStream.readUnsignedByte();
      offsetX = dataStream.readUnsignedByte();
      offsetY = dataStream.readUnsignedByte();
      frameDelay = dataStream.readUnsignedByte();
      frameFlags = dataStream.readUnsignedByte();
      frameColumns = dataStream.readUnsignedByte();
      frameRows = dataStream.readUnsignedByte();
      dataStream.readFully(imageData);
      image = Image.createImage(imageData, 0, imageData.length);
    }
  }
}

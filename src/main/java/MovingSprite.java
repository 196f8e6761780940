/*
 * Game object that wraps a MIDP Sprite and tracks it by its centre. updateBounds derives the
 * sprite's top-left position and the cached left, top, width and height from centerX and centerY.
 * move steps the centre by speed in one of eight directions, throttled by frameDelayLimit.
 * collidesWith compares the cached boxes, so a direct write to centerX or centerY reaches them
 * only after the next updateBounds. reset clears the sprite and flags for reuse but leaves
 * position, direction, imageId and zOrder as they were.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class MovingSprite
{
  public static final int TYPE_NONE = 0;
  public static final int TYPE_PLAYER = 1;
  public static final int TYPE_ENEMY = 2;
  public static final int TYPE_SHOT = 3;
  public static final int TYPE_BOMB = 4;
  public static final int TYPE_BONUS = 5;
  public static final int TYPE_EXPLOSION = 6;
  public static final int TYPE_TARGET = 7;
  public static final int SPEED_SCALE = 10000;
  public static final int TIME_SCALE = 1000;
  public static final int SCORE_SCALE = 5000;
  public Sprite sprite;
  public int imageId;
  public int centerX;
  public int centerY;
  public int zOrder;
  public int speed;
  public int frameDelayLimit;
  private int frameCounter;
  public int direction;
  public boolean dead;
  public int animationIndex;
  public boolean animated;
  public int hitPoints;
  public boolean visible;
  public boolean isSplash;
  public boolean isFloor;
  public boolean exploding;
  public boolean isBomber;
  public boolean isDrone;
  public boolean isPlayer;
  public boolean isDrop;
  public boolean isExplosion;
  public boolean isShot;
  public boolean isBomb;
  public boolean isTrail;
  public boolean isDebris;
  public int left;
  public int top;
  public int width;
  public int height;
  /**
   * Two scratch rectangles that collidesWith reuses, so no Rect is allocated per check.
   */
  private Rect boxSelf = new Rect(0, 0, 0, 0);
  private Rect boxOther = new Rect(0, 0, 0, 0);
  
  public MovingSprite()
  {
    reset();
    zOrder = 13;
  }
  
  public void reset()
  {
    sprite = null;
    dead = false;
    speed = 1;
    frameDelayLimit = 0;
    frameCounter = 0;
    animationIndex = 0;
    animated = false;
    hitPoints = 0;
    visible = false;
    isSplash = false;
    isFloor = false;
    exploding = false;
    isBomber = false;
    isDrone = false;
    isPlayer = false;
    isDrop = false;
    isExplosion = false;
    isBomb = false;
    isShot = false;
    isTrail = false;
    isDebris = false;
  }
  
  public void draw(Graphics g)
  {
    if ((visible) && (sprite != null))
    {
      // Bounds are refreshed before painting, so a centre written directly still draws in place.
      updateBounds();
      sprite.paint(g);
    }
  }
  
  public void setFrame(int frame)
  {
    if (sprite != null) {
      sprite.setFrame(frame);
    }
  }
  
  public void nextFrame()
  {
    if (sprite != null) {
      sprite.nextFrame();
    }
  }
  
  public void prevFrame()
  {
    if (sprite != null) {
      sprite.prevFrame();
    }
  }
  
  public void updateBounds()
  {
    // Needs a non-null sprite, since there is no check here. Halving uses integer division, so a
    // 7-pixel sprite centred at 20 starts at 17.
    sprite.setPosition(centerX - sprite.getWidth() / 2, centerY - sprite.getHeight() / 2);
    
    width = sprite.getWidth();
    height = sprite.getHeight();
    
    left = (centerX - width / 2);
    top = (centerY - height / 2);
  }
  
  public void setCenter(int x, int y)
  {
    centerX = x;
    centerY = y;
    updateBounds();
  }
  
  public void translate(int dx, int dy)
  {
    centerX += dx;
    centerY += dy;
    updateBounds();
  }
  
  public void move()
  {
    int x;
    int y;
    // With frameDelayLimit 2 the sprite moves on every third call: the counter goes 0, 1, 2, then
    // it moves and resets. A limit of 0 moves on every call.
    if (frameCounter < frameDelayLimit)
    {
      frameCounter += 1;
      return;
    }
    frameCounter = 0;
    x = centerX;
    y = centerY;
    // 0 right, 1 left, 2 up, 3 down, 4-7 diagonals
    switch (direction)
    {
    case 0: 
      centerX = (x + speed);
      break;
    case 1: 
      centerX = (x - speed);
      break;
    case 2: 
      centerY = (y - speed);
      break;
    case 3: 
      centerY = (y + speed);
      break;
    case 4: 
      centerX = (x - speed);
      centerY = (y - speed);
      break;
    case 5: 
      centerX = (x + speed);
      centerY = (y - speed);
      break;
    case 6: 
      centerX = (x + speed);
      centerY = (y + speed);
      break;
    case 7: 
      centerX = (x - speed);
      centerY = (y + speed);
    }
    // An unknown direction leaves the centre alone, but the bounds are still refreshed.
    updateBounds();
  }
  
  /**
   * A player's box is narrowed: 2 pixels in from the left and 2 up from the bottom. Rect gets
   * corner coordinates here, not a width and height.
   */
  boolean collidesWith(MovingSprite other)
  {
    if (isPlayer) {
      // The player's right edge is pulled in 4 pixels, so a 16-wide player covers left+2 to
      // left+12 across.
      boxSelf.setBounds(left + 2, top, left + width - 4, top + height - 2);
    } else {
      boxSelf.setBounds(left, top, left + width, top + height);
    }
    if (other.isPlayer) {
      boxOther.setBounds(other.left + 2, other.top, other.left + other.width - 4, other.top + other.height - 2);
    } else {
      boxOther.setBounds(other.left, other.top, other.left + other.width, other.top + other.height);
    }
    return boxSelf.intersects(boxOther);
  }
}

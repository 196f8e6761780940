/**
 * A box given by its corners: left and top inside it, right and bottom just past it.
 */
class Rect
{
  int left;
  int top;
  int right;
  int bottom;
  
  Rect(int left, int top, int right, int bottom)
  {
    setBounds(left, top, right, bottom);
  }
  
  void setBounds(int left, int top, int right, int bottom)
  {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }
  
  boolean intersects(Rect other)
  {
    // Edges that only meet do not overlap: right is just past the box, so right == other.left
    // gives false.
    return left < other.right && other.left < right && top < other.bottom && other.top < bottom;
  }
}

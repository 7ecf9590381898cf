package cysaren;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle kept as its corners: left and top are inside, right and bottom lie just outside, so
 * the width is right - left. An empty rectangle (right <= left or bottom <= top) meets nothing.
 */
final class Rect {
  int left, top, right, bottom;

  Rect() {
  }

  Rect(int l, int t, int r, int b) {
    setBounds(l, t, r, b);
  }

  void setBounds(int l, int t, int r, int b) {
    left = l;
    top = t;
    right = r;
    bottom = b;
  }

  void set(int l, int t, int r, int b) {
    setBounds(l, t, r, b);
  }

  void copyFrom(Rect o) {
    setBounds(o.left, o.top, o.right, o.bottom);
  }

  boolean contains(int x, int y) {
    return x >= left && x < right && y >= top && y < bottom;
  }

  boolean intersects(int l, int t, int r, int b) {
    return l < r && t < b && left < right && top < bottom && l < right && left < r && t < bottom && top < b;
  }

  boolean overlaps(Rect o) {
    return intersects(o.left, o.top, o.right, o.bottom);
  }

  /**
   * Outlines the rectangle in the current colour.
   */
  void paint(Graphics g) {
    g.drawRect(left, top, right - left - 1, bottom - top - 1);
  }
}

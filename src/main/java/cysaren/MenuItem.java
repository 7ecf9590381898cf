package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen's popup menu and each node of its menu tree. The screen's popupMenu is the root: it opens
 * above the soft-key bar at the left, a node with children opens as a submenu beside its row, and
 * choosing a leaf closes the menu and hands the leaf's id to the owner's handleKeyEvent. Opening
 * first calls the owner's dispose, so the owner can adjust the items to its current state.
 */
final class MenuItem {
  int id;
  String label;
  Vector items = new Vector();
  int count = 0;
  int selected = 0;
  // Area of every open panel; empty while closed.
  Rect bounds = new Rect();
  // Set when the open menu shrinks, so the next paint redraws the screen behind it as well.
  boolean fullScreen = false;

  private KeyHandler owner = null;
  private boolean open = false;
  private MenuItem child = null;
  private Rect panel = new Rect();
  private int first = 0;
  private int rows = 0;

  MenuItem() {
    this(0, "");
  }

  MenuItem(int id, String label) {
    this.id = id;
    this.label = label;
  }

  void setOwner(KeyHandler owner) {
    this.owner = owner;
  }

  void add(MenuItem item) {
    items.addElement(item);
    count = items.size();
  }

  void addItem(MenuItem item) {
    add(item);
  }

  void rebuild() {
    count = items.size();
    if (selected >= count) {
      selected = 0;
    }
    layout();
  }

  boolean isOpen() {
    return open;
  }

  boolean isVisible() {
    return open;
  }

  void setVisible(boolean show) {
    setOpen(show);
  }

  void setShown(boolean show) {
    setOpen(show);
  }

  /**
   * An empty menu stays closed.
   */
  void setOpen(boolean show) {
    if (show && owner != null) {
      owner.dispose();
    }
    count = items.size();
    open = show && count > 0;
    child = null;
    selected = 0;
    first = 0;
    fullScreen = false;
    layout();
  }

  /**
   * Sets id and label of the first node with oldId, searching the whole tree.
   */
  void replace(int oldId, int newId, String text) {
    MenuItem item = find(oldId);
    if (item != null) {
      item.id = newId;
      item.label = text;
    }
  }

  void setToggle(int oldId, int newId, String text) {
    replace(oldId, newId, text);
  }

  String labelFor(int itemId) {
    MenuItem item = find(itemId);
    return item == null ? "" : item.label;
  }

  private MenuItem find(int itemId) {
    for (int i = 0; i < items.size(); i++) {
      MenuItem item = (MenuItem)items.elementAt(i);
      if (item.id == itemId) {
        return item;
      }
      item = item.find(itemId);
      if (item != null) {
        return item;
      }
    }
    return null;
  }

  /**
   * The root sits on the soft-key bar at the left edge; each open submenu starts at the row that
   * opened it, just inside the right edge of its parent, and is pushed back onto the screen.
   */
  void layout() {
    bounds.setBounds(0, 0, 0, 0);
    if (!open) {
      return;
    }
    int limit = BaseScreen.screenHeight - BaseScreen.barHeight;
    place(0, limit, limit);
    bounds.copyFrom(panel);
    MenuItem m = this;
    while (m.child != null) {
      int y = m.panel.top + 1 + (m.selected - m.first) * BaseScreen.barHeight;
      m.child.place(m.panel.right - Config.padding * 4, y, limit);
      m = m.child;
      bounds.setBounds(Math.min(bounds.left, m.panel.left), Math.min(bounds.top, m.panel.top), Math.max(bounds.right, m.panel.right), Math.max(bounds.bottom, m.panel.bottom));
    }
  }

  // top == limit places the panel with its bottom on the limit.
  private void place(int left, int top, int limit) {
    int w = 0;
    count = items.size();
    for (int i = 0; i < count; i++) {
      int n = Config.font.stringWidth(((MenuItem)items.elementAt(i)).label);
      if (n > w) {
        w = n;
      }
    }
    w += Config.padding * 4 + Config.font.stringWidth(">");
    rows = (limit - BaseScreen.barHeight - 2) / BaseScreen.barHeight;
    if (rows > count) {
      rows = count;
    }
    if (rows < 1) {
      rows = 1;
    }
    if (selected < first) {
      first = selected;
    }
    else if (selected >= first + rows) {
      first = selected - rows + 1;
    }
    int h = rows * BaseScreen.barHeight + 2;
    if (top + h > limit) {
      top = limit - h;
    }
    if (top < BaseScreen.barHeight) {
      top = BaseScreen.barHeight;
    }
    if (left + w > BaseScreen.screenWidth) {
      left = BaseScreen.screenWidth - w;
    }
    if (left < 0) {
      left = 0;
    }
    panel.setBounds(left, top, left + w, top + h);
  }

  void paint(Graphics g) {
    if (!open) {
      return;
    }
    g.setFont(Config.font);
    for (MenuItem m = this; m != null; m = m.child) {
      m.paintPanel(g);
    }
    fullScreen = false;
  }

  private void paintPanel(Graphics g) {
    g.setColor(Config.panelColor);
    g.fillRect(panel.left, panel.top, panel.right - panel.left, panel.bottom - panel.top);
    g.setColor(Config.lineColor);
    panel.paint(g);
    for (int i = first; i < first + rows && i < count; i++) {
      MenuItem item = (MenuItem)items.elementAt(i);
      int y = panel.top + 1 + (i - first) * BaseScreen.barHeight;
      if (i == selected) {
        g.setColor(Config.highlightColor);
        g.fillRect(panel.left + 1, y, panel.right - panel.left - 2, BaseScreen.barHeight);
      }
      g.setColor(Config.textColor);
      g.drawString(item.label, panel.left + Config.padding * 2, y + Config.baseline, Graphics.TOP | Graphics.LEFT);
      if (item.items.size() > 0) {
        g.drawString(">", panel.right - Config.padding * 2, y + Config.baseline, Graphics.TOP | Graphics.RIGHT);
      }
    }
  }

  void onCommand(int keyCode) {
    handleKey(keyCode);
  }

  /**
   * Up and down move in the deepest open panel, wrapping around. Fire, left soft, '*' and right
   * open a submenu; fire, left soft and '*' choose a leaf. Right soft, '#' and left close the
   * deepest panel. Returns false for keys the menu does not use.
   */
  boolean handleKey(int keyCode) {
    if (!open) {
      return false;
    }
    MenuItem up = null;
    MenuItem m = this;
    while (m.child != null) {
      up = m;
      m = m.child;
    }
    if (keyCode == Config.keyUp || keyCode == Config.keyDown) {
      if (m.count > 0) {
        m.selected = (m.selected + (keyCode == Config.keyUp ? m.count - 1 : 1)) % m.count;
      }
      layout();
      return true;
    }
    if (keyCode == Config.keyFire || keyCode == Config.keySoftLeft || keyCode == '*' || keyCode == Config.keyRight) {
      return choose(m, keyCode != Config.keyRight);
    }
    if (keyCode == Config.keySoftRight || keyCode == '#' || keyCode == Config.keyLeft) {
      if (up != null) {
        up.child = null;
        fullScreen = true;
        layout();
      }
      else {
        setOpen(false);
      }
      return true;
    }
    return false;
  }

  private boolean choose(MenuItem m, boolean fire) {
    if (m.selected < 0 || m.selected >= m.items.size()) {
      return false;
    }
    MenuItem item = (MenuItem)m.items.elementAt(m.selected);
    if (item.items.size() > 0) {
      item.count = item.items.size();
      item.selected = 0;
      item.first = 0;
      item.child = null;
      m.child = item;
      layout();
      return true;
    }
    if (fire) {
      setOpen(false);
      if (owner != null) {
        owner.handleKeyEvent(item.id);
      }
    }
    return true;
  }

  // The deepest open panel under the point, or null.
  private MenuItem panelAt(int x, int y) {
    MenuItem hit = null;
    for (MenuItem m = this; m != null; m = m.child) {
      if (m.panel.contains(x, y)) {
        hit = m;
      }
    }
    return hit;
  }

  private int rowAt(int y) {
    int row = first + (y - panel.top - 1) / BaseScreen.barHeight;
    return row < count ? row : -1;
  }

  /**
   * Pointer press: highlights the row under the pointer and closes the panels beyond its own.
   * Returns true when that changed anything.
   */
  boolean handlePointerPress(int x, int y) {
    if (!open) {
      return false;
    }
    MenuItem m = panelAt(x, y);
    int row = m == null ? -1 : m.rowAt(y);
    if (row < 0 || (row == m.selected && (m.child == null || m.child == m.items.elementAt(row)))) {
      return false;
    }
    if (m.child != null && m.child != m.items.elementAt(row)) {
      m.child = null;
      fullScreen = true;
    }
    m.selected = row;
    layout();
    return true;
  }

  /**
   * Pointer release: chooses the row under the pointer (a submenu opens, a leaf fires). A release
   * outside every panel closes the menu. Returns true when a repaint is needed.
   */
  boolean handlePointerRelease(int x, int y) {
    if (!open) {
      return false;
    }
    MenuItem m = panelAt(x, y);
    if (m == null) {
      setOpen(false);
      return true;
    }
    int row = m.rowAt(y);
    if (row < 0) {
      return false;
    }
    if (m.child != null) {
      m.child = null;
      fullScreen = true;
    }
    m.selected = row;
    return choose(m, true);
  }
}

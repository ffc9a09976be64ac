/*
 * Draws and drives one list or grid. The constructors set position and content, layout or fit
 * sizes it, and paint draws a text list directly or hands an icon grid to paintGrid. keyPressed
 * moves selected by one cell or by cols cells and keeps scrollOffset so the selected row stays
 * visible. It reports fire and edge crossings through the static owner that all menus share. The
 * static active marks the one menu whose cursor is drawn bright.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text list, icon grid, message or dialog. Up and down move one row, left
 * and right one cell of a grid; a fire key reports the selected entry to the
 * owner. One menu at a time is active.
 */
public class Menu {
   /**
    * Static and shared by every menu, so it must be set before any key reaches a menu.
    */
   static GameInput owner; // receives the choices of every menu
   private static Menu active;
   static final int ROW_H = 17; // height of a text line
   static final int PAD = 8; // margin inside a panel

   String title;
   String[] items;
   Image[] icons;
   String[] captions; // name shown under the selected cell (tabs)
   int selected;
   int visibleRows;
   int scrollOffset; // first row shown
   int cellW = 18;
   int cellH = 18;
   int spacing;
   boolean framed = true; // drawn on a framed panel
   boolean wrap = true; // left and right wrap; else leaving an edge is reported
   boolean iconGrid; // every cell is drawn as a slot, empty or not
   boolean freeLayout; // cells placed by setCells; left and right do nothing
   boolean titled = true; // false: plain text with no title and no cursor
   boolean closeOnKey; // waits for a key, shown by a blinking mark
   int style; // 1: entries centred
   int textColor = 0xffe0a0;
   private int x, y, w, h, cols;
   private boolean opaque;
   private int[] cellX, cellY, cellWs, cellHs;
   private int ticks;

   /**
    * An icon grid showing rows of cols cells at a time.
    */
   public Menu(Image[] icons, int x, int y, int rows, int cols) {
      this.icons = icons;
      this.x = x;
      this.y = y;
      this.visibleRows = rows;
      this.cols = cols;
   }

   /**
    * A text list; the title may hold several lines, title and items may be null.
    */
   public Menu(String title, String[] items, int x, int y, int visibleRows, int cols, int width) {
      this.title = title;
      this.items = items;
      this.x = x;
      this.y = y;
      this.visibleRows = visibleRows;
      this.cols = cols;
      this.w = width;
   }

   private int count() {
      // An icon grid counts its icons even when items is also set.
      if (icons != null) {
         return icons.length;
      }
      return items == null ? 0 : items.length;
   }

   public void activate() {
      active = this;
   }

   public boolean isActive() {
      return active == this;
   }

   public int getSelected() {
      return selected;
   }

   public void setOpaque(boolean opaque) {
      this.opaque = opaque;
   }

   /**
    * Places the cells at the given positions and sizes instead of a grid.
    */
   public void setCells(int[] xs, int[] ys, int[] ws, int[] hs) {
      cellX = xs;
      cellY = ys;
      cellWs = ws;
      cellHs = hs;
   }

   /**
    * Places the cells of a grid, unless setCells has, and sizes the grid.
    * A text list is laid out as it is drawn.
    */
   public void layout() {
      int n = count();
      // Text lists return here and keep the w set by the constructor or by fit.
      if (icons == null) {
         return;
      }
      if (cellX == null) {
         cellX = new int[n];
         cellY = new int[n];
         cellWs = new int[n];
         cellHs = new int[n];
         for (int i = 0; i < n; i++) {
            // Cells fill row by row: with cols 4, cellW 18 and spacing 2, cell 5 sits one step
            // right and one step down, at x + 20, y + 20.
            cellX[i] = x + i % cols * (cellW + spacing);
            cellY[i] = y + i / cols * (cellH + spacing);
            cellWs[i] = cellW;
            cellHs[i] = cellH;
         }
      }
      w = 0;
      h = 0;
      for (int i = 0; i < n && i < cellX.length; i++) {
         w = Math.max(w, cellX[i] + cellWs[i] - x);
         // The height is capped at visibleRows grid steps, so a scrolled grid's frame covers only
         // the visible rows.
         h = Math.max(h, Math.min(cellY[i] + cellHs[i] - y, visibleRows * (cellH + spacing)));
      }
   }

   /**
    * Sizes a text list to its widest line.
    */
   public void fit() {
      w = 0;
      String[] lines = titleLines();
      for (int i = 0; i < lines.length + count(); i++) {
         // Title lines come first and items follow; null items are skipped.
         String s = i < lines.length ? lines[i] : items[i - lines.length];
         if (s != null) {
            w = Math.max(w, MainCanvas.textWidth(s, MainCanvas.big) + PAD * 2);
         }
      }
   }

   private String[] titleLines() {
      if (title == null) {
         return new String[0];
      }
      return MainCanvas.wrapLines(title, 1000);
   }

   /**
    * Runs once a frame while a message or help text shows.
    */
   public void tick() {
      ticks++;
   }

   public void keyPressed(int key) {
      int n = count();
      // Accepts the negative key codes the tests use (-5 is fire), the MIDP game-action numbers (1
      // up, 6 down, 2 left, 5 right) and the number keys 2, 4, 6, 8 and 5.
      if (key == -5 || key == 20 || key == Canvas.KEY_NUM5) {
         owner.onMenuAction(this, 0, selected);
         return;
      }
      boolean up = key == -1 || key == 1 || key == Canvas.KEY_NUM2;
      boolean down = key == -2 || key == 6 || key == Canvas.KEY_NUM8;
      boolean left = key == -3 || key == 2 || key == Canvas.KEY_NUM4;
      boolean right = key == -4 || key == 5 || key == Canvas.KEY_NUM6;
      if (!titled) {
         // Plain text scrolls
         if (up && scrollOffset > 0) {
            scrollOffset--;
         }
         // Scrolling stops once the last row shows: 10 lines in 3 rows allow offsets 0 to 7.
         if (down && scrollOffset + visibleRows < n) {
            scrollOffset++;
         }
         return;
      }
      if (n == 0) {
         return;
      }
      if (selected < 0) {
         selected = 0;
      }
      // The column is read before any move; up and down keep it, since they step by cols.
      int col = selected % cols;
      if (up && selected - cols >= 0) {
         selected -= cols;
      }
      if (down && selected + cols < n) {
         selected += cols;
      }
      if ( (left || right) && cols > 1 && !freeLayout) {
         if (left && col > 0) {
            selected--;
         } else if (left && wrap) {
            // Wraps to the last cell of the row, clipped to the last entry: with cols 4 and 10
            // entries, left from 8 goes to 9.
            selected = Math.min(selected + cols - 1, n - 1);
         } else if (left) {
            // Without wrap, the owner receives -1 and the selection stays where it is.
            owner.onMenuAction(this, -1, selected);
         } else if (col < cols - 1 && selected + 1 < n) {
            selected++;
         } else if (wrap) {
            // From the last cell of the row, or from the last entry, right wraps to the first cell
            // of the row: 9 goes back to 8.
            selected -= col;
         } else {
            owner.onMenuAction(this, -2, selected);
         }
      }
      int row = selected / cols;
      // Scrolls only as far as needed to bring the selected row inside the window.
      if (row < scrollOffset) {
         scrollOffset = row;
      } else if (row >= scrollOffset + visibleRows) {
         scrollOffset = row - visibleRows + 1;
      }
   }

   public void paint(Graphics gc) {
      if (icons != null) {
         paintGrid(gc);
         return;
      }
      Font font = gc.getFont();
      String[] lines = titleLines();
      // The panel always leaves room for visibleRows rows under the title: 2 title lines and 5
      // rows give 16 + 7 * 17 = 135 pixels.
      int boxH = PAD * 2 + (lines.length + visibleRows) * ROW_H;
      if (opaque) {
         gc.setColor(0);
         gc.fillRect(x, y, w, boxH);
      }
      if (framed) {
         MainCanvas.drawPanel(gc, x, y, w, boxH);
      }
      int ty = y + PAD;
      for (int i = 0; i < lines.length; i++) {
         // Title lines are centred within w, measured with the font currently set on gc.
         MainCanvas.drawOutlinedText(gc, lines[i], x + (w - MainCanvas.textWidth(lines[i], font)) / 2,
                                     ty, 0, 0xffffff);
         ty += ROW_H;
      }
      for (int i = scrollOffset; i < scrollOffset + visibleRows && i < count(); i++) {
         if (titled && i == selected) {
            // The cursor bar is bright only on the active menu and dimmed otherwise.
            gc.setColor(isActive() ? 0x884400 : 0x443322);
            gc.fillRect(x + 4, ty, w - 8, ROW_H);
         }
         if (items[i] != null) {
            int tx = x + PAD;
            if (style == 1) {
               tx = x + (w - MainCanvas.textWidth(items[i], font)) / 2;
            }
            gc.setColor(textColor);
            gc.drawString(items[i], tx, ty + 1, Graphics.TOP | Graphics.LEFT);
         }
         ty += ROW_H;
      }
      // The mark blinks on for four ticks and off for four, showing while ticks / 4 is even.
      if (closeOnKey && ticks / 4 % 2 == 0) {
         gc.setColor(0xffffff);
         // The mark sits at the right edge, just above ty, the bottom of the last row shown.
         gc.fillTriangle(x + w - 16, ty - 6, x + w - 8, ty - 6, x + w - 12, ty - 2);
      }
   }

   private void paintGrid(Graphics gc) {
      if (cellX == null) {
         layout();
      }
      // The caption has its own line under the cells
      int captionH = captions == null ? 0 : ROW_H;
      if (framed) {
         // The frame reaches 4 pixels beyond the cells on each side and adds the caption line
         // below them.
         MainCanvas.drawPanel(gc, x - 4, y - 4, w + 8, h + 8 + captionH);
      }
      for (int i = 0; i < icons.length && i < cellX.length; i++) {
         int cy = cellY[i];
         // Free-layout cells are drawn where they were placed. Grid cells outside the visible rows
         // are skipped, and the rest shift up by scrollOffset steps.
         if (!freeLayout) {
            int row = i / cols - scrollOffset;
            if (row < 0 || row >= visibleRows) {
               continue;
            }
            cy -= scrollOffset * (cellH + spacing);
         }
         if (opaque) {
            gc.setColor(0);
            gc.fillRect(cellX[i], cy, cellWs[i], cellHs[i]);
         }
         if (iconGrid) {
            gc.setColor(0x806040);
            gc.drawRect(cellX[i], cy, cellWs[i] - 1, cellHs[i] - 1);
         }
         if (icons[i] != null) {
            gc.drawImage(icons[i], cellX[i] + cellWs[i] / 2, cy + cellHs[i] / 2,
                         Graphics.HCENTER | Graphics.VCENTER);
         }
         if (i == selected) {
            gc.setColor(isActive() ? 0xffff00 : 0x808080);
            gc.drawRect(cellX[i], cy, cellWs[i] - 1, cellHs[i] - 1);
         }
      }
      // The caption is drawn one pixel below the cells, at y + h + 1, so it never overlaps the
      // icons.
      if (captions != null && selected >= 0 && selected < captions.length) {
         String s = captions[selected];
         MainCanvas.drawOutlinedText(gc, s, x + (w - MainCanvas.textWidth(s, gc.getFont())) / 2,
                                     y + h + 1, 0, 0xffffff);
      }
   }
}

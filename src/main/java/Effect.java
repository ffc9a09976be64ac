/*
 * Draws a growing ring around a filled core at a fixed map point. Each update ages it; after eight
 * updates finished is set and paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A short graphical effect on the map: type 0 is the burst where a monster died.
 */
public class Effect {
   boolean finished;
   private final int x, y; // centre on the map
   private int age; // frames shown so far

   public Effect(byte type, Actor source, MainCanvas canvas, int x, int y) {
      this.x = x;
      this.y = y;
   }

   public void update() {
      if (++age >= 8) {
         finished = true;
      }
   }

   public void paint(Graphics gc, int offX, int offY) {
      if (finished) {
         return;
      }
      // The radius grows 3 pixels a frame, from 4 at age 0 to 25 at age 7.
      int r = 4 + age * 3;
      gc.setColor(0xffcc00);
      gc.drawArc(x + offX - r, y + offY - r, r * 2, r * 2, 0, 360);
      gc.setColor(0xff3300);
      gc.fillArc(x + offX - r / 2, y + offY - r / 2, r, r, 0, 360);
   }
}

/*
 * Holds one actor on the map. The constructor fills its size, collision box, speed and stats from
 * one line of MainCanvas.spriteData. walk changes only map coordinates, while moveWithin changes
 * map and screen coordinates together. startAction begins a timed attack or cast; update, run once
 * a frame, counts it down and then hands the actor to Menu.owner.attackMonster, so Menu.owner must
 * be set before any action ends. paint picks a frame from the cached sprite sheet, and
 * paintOverlay shows a health bar for 20 updates after onHit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero, an NPC, a monster or a portal on the current map.
 * A facing is 1 down, 2 left, 3 up, 4 right; a move is 1 up, 2 right,
 * 3 down, 4 left, 5 up-left, 6 up-right, 7 down-left, 8 down-right.
 */
public class Actor {
   int x, y; // position on the map
   int screenX, screenY; // position on the screen (hero)
   int width, height;
   int boxX, boxY, boxW, boxH; // collision box
   int speed;
   byte facing = 1;
   int moveDir;
   /**
    * Filled only by turn for moves 5 to 8: index 0 holds the vertical part (1 or 3) and index 1
    * the horizontal part (2 or 4).
    */
   int[] stepDirs = new int[2]; // the two parts of a diagonal move
   int frame;
   int frameCount;
   boolean walking = true;
   boolean active = true;
   int kind;
   int id;
   boolean talkable;
   String talkScript;
   String deathScript;
   byte actionState; // 0 none, 1 attack, 3 cast
   int skill;
   int hp, maxHp, mp, maxMp, stamina, maxStamina;
   int attack, defense, hitRate, level, exp, gold;
   int statPoints, skillPoints;
   int strength, agility, vitality, energy;
   private String image; // sprite sheet, one row a facing
   private int actionTime; // ms left of the current action
   private int hitTimer; // frames left to show the health of a struck actor

   /**
    * Creates an actor from record type of the sprite data:
    * image, width, height, frames, box x, y, w, h, speed, health, mana,
    * stamina, attack, defense, hit rate, level, gold, talkable, talk script,
    * death script ("-" for none).
    */
   public Actor(int type, int id) {
      this.id = id;
      // Takes line type + 1 of the sprite data. Appending a separator gives the last field, the
      // death script, a trailing separator like every earlier field.
      String record = MainCanvas.wordAt(new String(MainCanvas.spriteData), type + 1, "\n").trim()
         + (char) MainCanvas.sepByte;
      image = field(record, 1);
      width = number(record, 2);
      height = number(record, 3);
      frameCount = number(record, 4);
      boxX = number(record, 5);
      boxY = number(record, 6);
      boxW = number(record, 7);
      boxH = number(record, 8);
      speed = number(record, 9);
      hp = maxHp = number(record, 10);
      mp = maxMp = number(record, 11);
      stamina = maxStamina = number(record, 12);
      attack = number(record, 13);
      defense = number(record, 14);
      hitRate = number(record, 15);
      level = number(record, 16);
      gold = number(record, 17);
      talkable = number(record, 18) == 1;
      talkScript = script(field(record, 19));
      deathScript = script(field(record, 20));
   }

   /**
    * A copy that can be moved to test reach.
    */
   public Actor(Actor a) {
      // Copies only what movement and collision tests read, plus talk data and hp. The image, the
      // other stats and the action state keep their defaults.
      id = a.id;
      x = a.x;
      y = a.y;
      width = a.width;
      height = a.height;
      boxX = a.boxX;
      boxY = a.boxY;
      boxW = a.boxW;
      boxH = a.boxH;
      facing = a.facing;
      moveDir = a.moveDir;
      speed = a.speed;
      kind = a.kind;
      talkable = a.talkable;
      talkScript = a.talkScript;
      hp = a.hp;
   }

   private static String field(String record, int n) {
      return MainCanvas.wordAt(record, n, String.valueOf((char) MainCanvas.sepByte));
   }

   private static int number(String record, int n) {
      return MainCanvas.parseInt(field(record, n));
   }

   private static String script(String name) {
      if (name.equals("-")) {
         return null;
      }
      return name;
   }

   /**
    * Faces the given facing; a diagonal move faces its left or right part.
    */
   public void setDirection(int d) {
      // Moves 5 and 7 lead left, so they face 2; moves 6 and 8 lead right and face 4.
      if (d == 5 || d == 7) {
         d = 2;
      } else if (d == 6 || d == 8) {
         d = 4;
      }
      facing = (byte) d;
   }

   /**
    * Faces along the given move; a diagonal move fills stepDirs with its parts.
    */
   public void turn(int d) {
      // A diagonal leaves facing as it is. For example, move 8 sets stepDirs to {3, 2}, down then
      // right, and move 5 sets {1, 4}.
      if (d > 4) {
         stepDirs[0] = d < 7 ? 1 : 3;
         stepDirs[1] = d % 2 == 1 ? 4 : 2;
         return;
      }
      // Maps a move to a facing: move 1 (up) gives (2 % 4) + 1 = 3, move 2 (right) gives 4, move 3
      // (down) gives 1 and move 4 (left) gives 2.
      facing = (byte) ( (d + 1) % 4 + 1);
   }

   private int stepX(int d) {
      if (d == 2) {
         return speed;
      }
      return d == 4 ? -speed : 0;
   }

   private int stepY(int d) {
      int step = speed;
      // During a diagonal move (read from the field moveDir, not from d), the vertical part is
      // halved with integer division, so speed 5 gives 2.
      if (moveDir > 4) {
         step /= 2;
      }
      if (d == 3) {
         return step;
      }
      return d == 1 ? -step : 0;
   }

   private void nextFrame() {
      if (++frame >= frameCount) {
         frame = 0;
      }
   }

   /**
    * Moves on the map while the view scrolls.
    */
   public void walk(int d) {
      x += stepX(d);
      y += stepY(d);
      nextFrame();
   }

   /**
    * Moves on the map and on the screen, inside the given rectangle.
    */
   public void moveWithin(int d, int minX, int minY, int maxX, int maxY) {
      int nx = screenX + stepX(d);
      int ny = screenY + stepY(d);
      // The whole sprite must stay inside the rectangle, or nothing moves and the frame does not
      // advance. With maxX 128, width 24 and speed 4, screenX 100 moves to 104, but 104 cannot
      // move to 108.
      if (nx >= minX && ny >= minY && nx + width <= maxX && ny + height <= maxY) {
         x += nx - screenX;
         y += ny - screenY;
         screenX = nx;
         screenY = ny;
         nextFrame();
      }
   }

   public void reset() {
      x = 0;
      y = 0;
      screenX = 0;
      screenY = 0;
   }

   public boolean contains(int px, int py) {
      // The box is half open: with x 32, boxX 4 and boxW 8, px 36 to 43 are inside and 44 is not.
      return px >= x + boxX && px < x + boxX + boxW && py >= y + boxY && py < y + boxY + boxH;
   }

   /**
    * Starts an attack (1) or a cast of the selected skill (3) lasting ms.
    */
   public void startAction(byte state, int ms) {
      actionState = state;
      actionTime = ms;
      walking = false;
      // Mana is deducted only when enough is left; otherwise the state is set without a cost.
      if (state == 3 && mp >= MainCanvas.skillValue(skill, 5)) {
         mp -= MainCanvas.skillValue(skill, 5);
      }
   }

   /**
    * Runs once a frame; resolves the hit when an action's time is over.
    */
   public void update() {
      if (hitTimer > 0) {
         hitTimer--;
      }
      if (actionState == 0) {
         return;
      }
      // With a frame delay of 80 ms, a 300 ms action reaches -20 on the fourth update and ends
      // there.
      actionTime -= MainCanvas.frameDelayMs;
      if (actionTime <= 0) {
         actionState = 0;
         walking = true;
         Menu.owner.attackMonster(this);
      }
   }

   /**
    * The actor was struck: its health shows for a while.
    */
   public void onHit() {
      hitTimer = 20;
   }

   public void paint(Graphics gc, int offX, int offY) {
      Image[] frames = MainCanvas.cachedImages(MainCanvas.common, image, width, height);
      // Each facing has one row of frameCount images: facing 3, frameCount 4 and frame 1 give
      // index 9.
      gc.drawImage(frames[(facing - 1) * frameCount + frame], x + offX, y + offY,
                   Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the health of a struck actor at the top of the screen.
    */
   public void paintOverlay(Graphics gc) {
      // The maxHp check keeps the width calculation below from dividing by zero.
      if (hitTimer > 0 && maxHp > 0) {
         int left = MainCanvas.screenW / 2 - 26;
         gc.setColor(0xffffff);
         gc.drawRect(left, 20, 52, 5);
         gc.setColor(0xff0000);
         // The fill spans at most 51 pixels inside the 52-pixel frame. hp 30 of maxHp 120 fills 12
         // pixels, and negative hp fills none.
         gc.fillRect(left + 1, 21, Math.max(hp, 0) * 51 / maxHp, 4);
      }
   }
}

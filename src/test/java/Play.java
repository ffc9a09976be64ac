/*
 * Drives the game as a player would. start launches MicroEmulator headless once and keeps the
 * canvas in a static. key posts each key to the display's event thread and waits for it to run.
 * The wait helpers poll canvas fields until a state, screen or script is reached, or until 20
 * seconds pass. Higher helpers chain these; for example, newGame runs toTitle, roleList, saves a
 * role, then runs choose and waitInTown, and returns the hero.
 */
import static org.junit.Assert.assertTrue;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

import com.sun.cdc.io.j2me.sms.Protocol;

/**
 * Starts the real MIDlet once in MicroEmulator without a window and plays it
 * through its keys, waiting for the game loop with bounded polls.
 */
public class Play {
   static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;
   static MainCanvas game;
   private static int roles;

   static synchronized MainCanvas start() {
      if (game == null) {
         // Record stores live in memory, and the system class loader, the one that also loads
         // these tests, loads the MIDlet, so the statics the tests read are the game's own.
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppHost"});
         waitFor("the canvas", () -> AppHost.display != null
                 && AppHost.display.getCurrent() instanceof MainCanvas);
         game = (MainCanvas) AppHost.display.getCurrent();
      }
      // Reset on every call, because the emulator and its statics outlive each test.
      Protocol.paid = false;
      return game;
   }

   static void sleep(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static void waitFor(String what, BooleanSupplier done) {
      long end = System.currentTimeMillis() + 20000;
      while (!done.getAsBoolean()) {
         // Fails the test with a message naming what was awaited once 20 seconds have passed;
         // polls every 20 ms.
         assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
         sleep(20);
      }
   }

   static void waitState(int state) {
      waitFor("game state " + state, () -> MainCanvas.gameState == state);
   }

   /** Hands a key to the game on MicroEmulator's event thread, as the phone does. */
   static void key(boolean down, int key) {
      AtomicBoolean done = new AtomicBoolean();
      // Runs the key on the event thread, where the emulator delivers keys, then waits until it
      // has run, so keys never overlap the game's own event handling.
      AppHost.display.callSerially(() -> {
         if (down) {
            game.keyPressed(key);
         } else {
            game.keyReleased(key);
         }
         done.set(true);
      });
      waitFor("the key", done::get);
   }

   static void press(int key) {
      key(true, key);
      // Holds each key for 20 ms and pauses 40 ms after releasing it.
      sleep(20);
      key(false, key);
      sleep(40);
   }

   /** Holds a key until done, for at most 100 frames. */
   static void hold(int key, BooleanSupplier done) {
      key(true, key);
      // Checks every 80 ms, so the key is held for at most about 8 seconds.
      for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
         sleep(80);
      }
      key(false, key);
      assertTrue("holding " + key + " did not get there", done.getAsBoolean());
   }

   static void frames(int n) {
      // Counts one frame as 80 ms.
      sleep(n * 80);
   }

   static void shown() {
      shown(() -> game);
   }

   /** Waits until the display shows what the game has put there. */
   static void shown(Supplier<Displayable> screen) {
      waitFor("the screen", () -> screen.get() != null && AppHost.display.getCurrent() == screen.get());
   }

   static Form form() {
      waitFor("a form", () -> AppHost.display.getCurrent() instanceof Form);
      return (Form) AppHost.display.getCurrent();
   }

   /** Back to the title screen, as after quitting a game. */
   static void toTitle() {
      start();
      // Closes a stage form left over from an earlier test, then shows the canvas again.
      if (game.nextStageForm != null) {
         game.commandAction(game.cmdSecondary, game.nextStageForm);
      }
      AppHost.display.setCurrent(game);
      waitFor("the scripts to end", () -> {
         // Dismisses messages and opens the system menu until scriptMode leaves 3, so no script is
         // still running when the game resets.
         if (MainCanvas.gameState == 14) {
            press(FIRE);
         }
         if (MainCanvas.gameState == 11 && !game.inputLocked) {
            // The system menu stops the actors, so that none still touches the hero
            press(LEFT_SOFT);
         }
         return MainCanvas.scriptMode != 3;
      });
      game.resetGame();
      waitState(101);
   }

   /** Opens the role list from the title screen. */
   static void roleList() {
      press(FIRE);
      waitState(104);
      press(FIRE);
      waitState(38);
   }

   /** Saves a new role and starts it in the town. */
   static Actor newGame() {
      toTitle();
      roleList();
      press(FIRE);
      form();
      // The counter gives every new role a distinct name across tests.
      game.nameField.setString("勇士" + ++roles);
      game.commandAction(game.cmdOk, AppHost.display.getCurrent());
      shown();
      // The new role is the last entry of the role list.
      choose(game.charMenu.items.length - 1);
      waitInTown();
      return MainCanvas.hero;
   }

   /** Chooses a role of the role list. */
   static void choose(int role) {
      for (int i = 0; i < role; i++) {
         press(DOWN);
      }
      press(FIRE);
   }

   static void waitIn(String script) {
      waitFor("the map of " + script, () -> MainCanvas.gameState == 11 && !game.inputLocked
              && script.equals(game.curScript) && game.scriptReady);
   }

   static void waitInTown() {
      waitIn("/1.s");
   }

   /** Puts the hero on a cell, as the script command 0 does. */
   static void place(int x, int y) {
      int tick = game.tickCount;
      game.teleport(x, y);
      // Waits for two more ticks, so at least one whole frame has run after the teleport.
      waitFor("the next frames", () -> game.tickCount > tick + 1);
   }

   /** Walks from the town through its door into the dungeon. */
   static void toDungeon() {
      waitIn(game.curScript);
      // From cell 20,10 of the town, holding RIGHT reaches the door.
      place(20, 10);
      hold(RIGHT, () -> "/2.s".equals(game.curScript));
      waitIn("/2.s");
   }

   /** The first actor of the given record type on the map. */
   static Actor actor(int type) {
      // A throwaway actor read from the record supplies the maxHp and talk script to match.
      // Element 0 of actors is skipped.
      Actor record = new Actor(type, -1);
      for (int i = 1; i < MainCanvas.actors.size(); i++) {
         Actor a = (Actor) MainCanvas.actors.elementAt(i);
         if (a.maxHp == record.maxHp && Objects.equals(a.talkScript, record.talkScript)) {
            return a;
         }
      }
      return null;
   }

   /** Holds a monster still on its cell, as the script command C does, and stands the hero beside it. */
   static Actor faceMonster(int type) {
      Actor m = actor(type);
      game.runCommand("C" + m.id + ",false");
      // Snaps the monster to its 16-pixel cell: x 37 becomes 32, which is cell 2.
      m.x = m.x / 16 * 16;
      m.y = m.y / 16 * 16;
      // Tests map index (row + 1) * cols + column - 1. If that cell is walkable, the hero stands
      // left of the monster and faces right (4); otherwise it stands right of the monster and
      // faces left (2).
      int side = game.isWalkable((m.y / 16 + 1) * game.cols + m.x / 16 - 1) ? -1 : 1;
      place(m.x / 16 + side, m.y / 16);
      MainCanvas.hero.setDirection(side < 0 ? 4 : 2);
      return m;
   }

   /** Attacks until the monster is gone. */
   static void kill(Actor m) {
      // At most 60 attacks, five frames apart.
      for (int i = 0; i < 60 && MainCanvas.actors.contains(m); i++) {
         press(FIRE);
         frames(5);
      }
      assertTrue("the monster still lives", !MainCanvas.actors.contains(m));
   }

   /** Adds items to the bag and opens the item box. */
   static void openBag(int... items) {
      for (int i = 0; i < items.length; i++) {
         game.addToBag((byte) items[i], false);
      }
      // 35 is the key code of the # key.
      press(POUND);
      waitState(24);
   }
}

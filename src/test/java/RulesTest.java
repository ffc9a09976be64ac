/*
 * Checks the game's rules one at a time on MainCanvas, mostly without walking the hero: script
 * arguments and conditions, the experience curve, walkability and collision, item categories,
 * skill requirements and Menu key handling. Private methods are reached through call, which finds
 * a method taking one int by reflection and runs it on the shared game. The menu test swaps the
 * static Menu.owner for a Recorder and restores it in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest
   extends Play {

   /**
    * Only methods with a single int parameter are found; the result comes back boxed, so
    * assertEquals compares strings and Integers with it directly.
    */
   private static Object call(String name, int arg) throws Exception {
      Method m = MainCanvas.class.getDeclaredMethod(name, int.class);
      m.setAccessible(true);
      return m.invoke(game, arg);
   }

   @Test
   public void scriptArgumentsAndConditions() {
      newGame();
      // Arguments are 1-based, start after the one-character command (4 here) and are split by
      // commas; a missing one reads false and a non-number reads 0.
      String line = "4你好,2000,true";
      assertEquals("你好", game.argOf(line, 1));
      assertEquals(2000, game.intArg(line, 2));
      assertTrue(game.boolArg(line, 3));
      assertFalse("a missing argument", game.boolArg(line, 4));
      assertEquals(0, game.intArg("4a,b", 2));
      // wordAt is 1-based too and gives null past the last word.
      assertEquals("c", MainCanvas.wordAt("a b c", 3, " "));
      assertNull(MainCanvas.wordAt("a b", 3, " "));
      // Variable names ignore case: set as Gate, read as gate and GATE. Conditions use <, = and >,
      // with ! for not-equal; without an operator a condition is false, and an unknown name reads
      // 0.
      game.runCommand("7Gate,5");
      assertEquals(5, game.varValue("gate"));
      assertTrue(game.evalCondition("gate<6"));
      assertTrue(game.evalCondition("GATE=5"));
      assertFalse(game.evalCondition("gate>5"));
      assertFalse(game.evalCondition("gate!5"));
      assertFalse("no operator", game.evalCondition("gate"));
      assertTrue("unknown names are 0", game.evalCondition("none=0"));
      // After 8gate,7 the value is no longer 5, so gate!5 turns true.
      game.runCommand("8gate,7");
      assertTrue(game.evalCondition("gate!5"));
      assertTrue("labels are skipped", game.runCommand("loop:"));
   }

   @Test
   public void experienceNeededForTheNextLevel() {
      Actor hero = newGame();
      int[] fixed = {100, 400, 1000};
      // Levels 0 to 2 use fixed amounts; from level 3 on, the amount is derived from expToNext,
      // set to 1000 below.
      for (int level = 0; level < fixed.length; level++) {
         hero.level = level;
         assertEquals(fixed[level], game.calcNextExp());
      }
      game.expToNext = 1000;
      hero.level = 3;
      assertEquals(1904, game.calcNextExp());
      // The expected values are integer divisions: 154000 / 105 = 1466, 140000 / 102 = 1372 and
      // 118000 / 105 = 1123; level 40 gives 1020.
      hero.level = 8;
      assertEquals(1000 * 154 / 105, game.calcNextExp());
      hero.level = 12;
      assertEquals(1000 * 140 / 102, game.calcNextExp());
      hero.level = 25;
      assertEquals(1000 * 118 / 105, game.calcNextExp());
      hero.level = 40;
      assertEquals(1020, game.calcNextExp());
   }

   @Test
   public void wallsEdgesAndActorsBlock() {
      Actor hero = newGame();
      // isWalkable takes a flat tile index, row * cols + column: 0 is the top-left tile, 11 * cols
      // + 21 the door, and 100000 lies past the map.
      assertFalse("wall", game.isWalkable(0));
      assertTrue("floor", game.isWalkable(5 * game.cols + 5));
      assertTrue("door", game.isWalkable(11 * game.cols + 21));
      assertFalse("off the map", game.isWalkable(100000));
      // A probe built from the hero tests moves while the hero stays where it is.
      Actor probe = new Actor(hero);
      probe.x = 16;
      probe.y = 16;
      probe.setDirection(2);
      assertFalse(game.canMove(probe));
      assertTrue("a wall sets blocked", game.blocked);
      // At x = 0 the move fails at the map edge with blocked false and fightId -1, so an edge is
      // told apart from both a wall and an actor.
      probe.x = 0;
      assertFalse(game.canMove(probe));
      assertFalse("the map edge is no wall", game.blocked);
      assertEquals(-1, game.fightId);
      Actor npc = actor(1);
      // 10 pixels from the NPC the probe runs into it: the move fails without setting blocked, and
      // fightId names the NPC; 48 pixels away the path is free.
      probe.x = npc.x;
      probe.y = npc.y + 10;
      probe.setDirection(3);
      assertFalse(game.canMove(probe));
      assertFalse(game.blocked);
      assertEquals(npc.id, game.fightId);
      probe.y = npc.y + 48;
      assertTrue(game.canMove(probe));
   }

   @Test
   public void itemCategoriesAndEquipmentSlots() throws Exception {
      start();
      // Pairs of item id and expected category at the ends of the ranges: ids 0 to 6 are category
      // 0, and 35 lies past the last category, giving -1.
      int[][] firstLast = {{0, 0}, {6, 0}, {7, 1}, {12, 2}, {13, 3}, {34, 7}, {35, -1}};
      for (int i = 0; i < firstLast.length; i++) {
         assertEquals("item " + firstLast[i][0], firstLast[i][1], game.categoryOf(firstLast[i][0]));
      }
      assertEquals("potions are not worn", -1, call("equipSlotOf", 0));
      // equipSlotOf must invert equipIdArr: the id listed for each slot maps back to that slot.
      for (int slot = 0; slot < MainCanvas.equipIdArr.length; slot++) {
         assertEquals(slot, call("equipSlotOf", MainCanvas.equipIdArr[slot]));
      }
   }

   @Test
   public void skillRequirements() throws Exception {
      Actor hero = newGame();
      // skillStatus returns one of three texts: can upgrade, not yet, or top level, which skill 0
      // reaches at level 5.
      assertEquals("可以升级", call("skillStatus", 0));
      assertEquals("level 2 needed", "暂时不能升级", call("skillStatus", 1));
      // Skill 1 needs a higher hero level, and skill 4 needs at least one level in skill 1.
      hero.level = 3;
      assertEquals("可以升级", call("skillStatus", 1));
      assertEquals("冰箭 needed first", "暂时不能升级", call("skillStatus", 4));
      MainCanvas.skillLevels[1] = 1;
      assertEquals("可以升级", call("skillStatus", 4));
      MainCanvas.skillLevels[0] = 5;
      assertEquals("最高级别", call("skillStatus", 0));
   }

   /** Records what a menu reports. */
   static class Recorder
      implements GameInput {
      /**
       * Each report is stored as code:actionType, so the whole sequence can be compared as one
       * string through Vector.toString.
       */
      Vector codes = new Vector();

      public void onMenuAction(Object source, int code, int actionType) {
         codes.addElement(code + ":" + actionType);
      }

      public void attackMonster(Actor attacker) {
      }
   }

   @Test
   public void menuEdgesAndPaging() {
      toTitle();
      // Menu.owner is static and shared by every menu, so the finally block puts it back even when
      // an assertion fails; otherwise later tests would report to the recorder.
      GameInput owner = Menu.owner;
      Recorder recorder = new Recorder();
      Menu.owner = recorder;
      try {
         // A 30-entry grid without wrap; of the six keys below (53 is MIDP's KEY_NUM5) only three
         // reach the owner.
         Menu grid = new Menu(new Image[30], 0, 0, 5, 3);
         grid.wrap = false;
         grid.keyPressed(LEFT);
         grid.keyPressed(RIGHT);
         grid.keyPressed(RIGHT);
         grid.keyPressed(RIGHT);
         grid.keyPressed(22);
         grid.keyPressed(53);
         assertEquals("[-1:0, -2:2, 0:2]", recorder.codes.toString());
         // Six DOWN presses end on entry 20 with the view scrolled by two rows.
         for (int i = 0; i < 6; i++) {
            grid.keyPressed(DOWN);
         }
         assertEquals(20, grid.getSelected());
         assertEquals(2, grid.scrollOffset);
         grid.wrap = true;
         grid.keyPressed(RIGHT);
         assertEquals(18, grid.getSelected());
         grid.keyPressed(LEFT);
         assertEquals(20, grid.getSelected());
         // A titled list of three texts: RIGHT and UP at the first entry keep it at 0, and three
         // DOWNs stop at the last entry with the view moved one row.
         Menu list = new Menu("标题", new String[] {"a", "b", "c"}, 0, 0, 2, 1, 60);
         list.keyPressed(RIGHT);
         list.keyPressed(UP);
         assertEquals(0, list.getSelected());
         list.keyPressed(DOWN);
         list.keyPressed(DOWN);
         list.keyPressed(DOWN);
         assertEquals(2, list.getSelected());
         assertEquals(1, list.scrollOffset);
         // Clearing titled changes the scrolling: UP from entry 2 now brings scrollOffset back to
         // 0.
         list.titled = false;
         list.keyPressed(UP);
         assertEquals("plain text scrolls", 0, list.scrollOffset);
         Menu free = new Menu(new Image[7], 0, 0, 7, 1);
         // With freeLayout, LEFT and RIGHT at the ends send no report, so the count stays at the
         // grid's three.
         free.freeLayout = true;
         free.keyPressed(LEFT);
         free.keyPressed(RIGHT);
         assertEquals("free layouts report no edges", 3, recorder.codes.size());
      } finally {
         Menu.owner = owner;
      }
   }
}

/*
 * Drives a running game through the helpers of the Play base class, as a player would: each test
 * starts a role, places the hero by tile (16 pixels a tile) and presses keys, then checks
 * MainCanvas's static state, the game's fields and its forms. The numbers passed to waitState are
 * values of MainCanvas.gameState: 11 after every closed dialog, 14 while a message shows, 24 while
 * the bag or a shop is open, and 101 once a role has ended. SMS payment is steered through the
 * static Protocol.paid flag, which a test sets just around the one press that should succeed and
 * clears at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.cdc.io.j2me.sms.Protocol;

/**
 * The jobs of a game in play.
 */
public class PlayTest
   extends Play {

   @Test
   public void newRoleStartsInTown() {
      Actor hero = newGame();
      assertEquals(11, MainCanvas.gameState);
      assertEquals("/t.pak", game.lastMapName);
      // Positions are in pixels, so 4 * 16 is tile column 4 and 8 * 16 tile row 8.
      assertEquals(4 * 16, hero.x);
      assertEquals(8 * 16, hero.y);
      assertEquals(4, MainCanvas.actors.size());
   }

   @Test
   public void heroWalksEightWaysStopsAtWallsAndScrolls() {
      Actor hero = newGame();
      // Each row holds a keypad key code and the expected signs of the x and y movement: 50, 56,
      // 52 and 54 are MIDP's KEY_NUM2, 8, 4 and 6, and 49, 51, 55 and 57 the diagonals 1, 3, 7 and
      // 9.
      int[][] moves = {{50, 0, -1}, {56, 0, 1}, {52, -1, 0}, {54, 1, 0},
         {49, -1, -1}, {51, 1, -1}, {55, -1, 1}, {57, 1, 1}};
      for (int i = 0; i < moves.length; i++) {
         // Every key starts again from tile (10, 7), so one move's result cannot shift the next.
         place(10, 7);
         int x = hero.x, y = hero.y;
         key(true, moves[i][0]);
         frames(6);
         key(false, moves[i][0]);
         // The key's own handling and the game loop both move the hero: allow a slide
         assertEquals("key " + moves[i][0], moves[i][1], Math.round((hero.x - x) / 16f) == 0 ? 0
                      : Integer.signum(hero.x - x));
         assertEquals("key " + moves[i][0], moves[i][2], Math.round((hero.y - y) / 16f) == 0 ? 0
                      : Integer.signum(hero.y - y));
      }
      // Walk into the first floor column, then push on against the wall
      key(true, LEFT);
      // x + boxX is the left edge of the hero's hitbox; under 32 means it is within two tiles of
      // the map's left side.
      waitFor("the wall", () -> hero.x + hero.boxX < 32);
      frames(10);
      key(false, LEFT);
      // After ten more frames of pushing, the edge may sit at most one step (hero.speed pixels)
      // inside the 16-pixel first column.
      assertTrue("the wall stops the hero", hero.x + hero.boxX >= 16 - hero.speed);
      // Walking right until the view has scrolled past two tiles checks that the screen position
      // is the world position plus the view offset.
      hold(RIGHT, () -> game.viewOffX < -32);
      assertEquals(hero.x + game.viewOffX, hero.screenX);
   }

   @Test
   public void doorLoadsTheDungeon() {
      newGame();
      toDungeon();
      assertEquals("/d.pak", game.lastMapName);
      assertTrue(actor(3) != null && actor(5) != null);
   }

   @Test
   public void npcScriptShowsItsMessageUntilAKey() {
      Actor hero = newGame();
      // Holding LEFT from tile (14, 3) walks into the NPC, whose script opens the message in state
      // 14.
      place(14, 3);
      hold(LEFT, () -> MainCanvas.gameState == 14);
      assertTrue(String.join("", game.messageMenu.items).contains("请消灭它"));
      assertEquals("the NPC turns to the hero", 4, actor(6).facing);
      // Fifteen idle frames must not close the message; only the FIRE press brings back state 11.
      frames(15);
      assertEquals(14, MainCanvas.gameState);
      press(FIRE);
      waitState(11);
   }

   @Test
   public void heroKillsAMonsterAndLevelsUp() {
      Actor hero = newGame();
      toDungeon();
      // Five points short of the next level, so one kill must take the hero to level 2 with 5 stat
      // points and hp refilled to maxHp.
      hero.exp = game.calcNextExp() - 5;
      int gold = hero.gold;
      kill(faceMonster(3));
      assertEquals(2, hero.level);
      assertEquals(5, hero.statPoints);
      assertEquals(hero.maxHp, hero.hp);
      // Loot is left to chance: fight on, with the spawns of the map script
      for (int i = 0; i < 20 && hero.gold == gold && MainCanvas.bag[0] < 0; i++) {
         // Once no type-3 actor is left, the script command d3,4 is run so faceMonster has one to
         // find.
         if (actor(3) == null) {
            game.runCommand("d3,4");
         }
         game.runCommand("V");
         kill(faceMonster(3));
      }
      assertTrue(hero.gold > gold || MainCanvas.bag[0] >= 0);
   }

   @Test
   public void monstersWoundTheHeroUntilTheGameEnds() {
      Actor hero = newGame();
      toDungeon();
      game.runCommand("C" + faceMonster(3).id + ",true");
      // One strike is enough: the monster may wander off after it
      hero.hp = 1;
      // With hp at 1 any hit takes it below 1; the later assertion shows hp goes below zero rather
      // than stopping at 0.
      waitFor("a strike", () -> hero.hp < 1);
      waitFor("the game-over form", () -> AppHost.display.getCurrent() == game.gameOverForm);
      assertTrue(hero.hp < 0);
      // The secondary command on the game-over form leads to the role form, and the secondary
      // command there to state 101.
      game.commandAction(game.cmdSecondary, game.gameOverForm);
      shown(() -> game.createRoleForm);
      game.commandAction(game.cmdSecondary, game.createRoleForm);
      waitState(101);
   }

   @Test
   public void starSwitchesSkillAndHealingCosts() {
      Actor hero = newGame();
      // A new hero holds skill 2; STAR switches to skill 0 and a second STAR back to 2.
      assertEquals(2, hero.skill);
      press(STAR);
      assertEquals(0, hero.skill);
      hero.hp = 50;
      int mp = hero.mp;
      press(FIRE);
      // Skill 0 heals: hp rises from 50 by exactly skillDamage(0), and mp falls by at least
      // skillValue(0, 5), less one point of slack.
      assertEquals(50 + game.skillDamage(0), hero.hp);
      assertTrue(hero.mp <= mp - MainCanvas.skillValue(0, 5) + 1);
      press(STAR);
      assertEquals(2, hero.skill);
   }

   @Test
   public void itemsAreUsedEquippedDroppedAndSorted() {
      Actor hero = newGame();
      hero.hp = 50;
      int defense = hero.defense;
      openBag(0, 7, 9, 16);
      press(FIRE);
      press(FIRE);
      assertEquals(80, hero.hp);
      assertEquals(-1, MainCanvas.bag[0]);
      // Item 7 goes to equipment slot 1 and adds 2 to defense; unequipping it later takes the 2
      // off again and returns it to bag[0], the slot that item 0 emptied.
      press(RIGHT);
      press(FIRE);
      press(FIRE);
      assertEquals(7, MainCanvas.eq[1]);
      assertEquals(defense + 2, hero.defense);
      // Item 9 needs a higher level: the message says so and the item stays in bag[2].
      press(RIGHT);
      press(FIRE);
      press(FIRE);
      waitState(14);
      assertTrue(String.join("", game.messageMenu.items).contains("等级未达到"));
      press(FIRE);
      waitState(24);
      assertEquals(9, MainCanvas.bag[2]);
      // Three LEFTs move from the bag to the equipment menu, where DOWN then selects item 7 in
      // slot 1.
      press(LEFT);
      press(LEFT);
      press(LEFT);
      assertTrue(game.equipMenu.isActive());
      press(DOWN);
      press(FIRE);
      press(FIRE);
      assertEquals(-1, MainCanvas.eq[1]);
      assertEquals(defense, hero.defense);
      assertEquals(7, MainCanvas.bag[0]);
      press(RIGHT);
      assertTrue(game.bagMenu.isActive());
      // This sequence drops item 9 from bag[2].
      press(RIGHT);
      press(FIRE);
      press(DOWN);
      press(FIRE);
      assertEquals(-1, MainCanvas.bag[2]);
      // POUND sorts the bag, packing items 7 and 16 into the first two slots and leaving slot 2
      // empty.
      press(POUND);
      assertEquals(7, MainCanvas.bag[0]);
      assertEquals(16, MainCanvas.bag[1]);
      assertEquals(-1, MainCanvas.bag[2]);
      // Armour and shields are no scrolls: the item box stays open and no portal shows
      openBag(22, 26);
      press(RIGHT);
      press(RIGHT);
      press(FIRE);
      press(FIRE);
      press(DOWN);
      press(LEFT);
      press(LEFT);
      press(FIRE);
      press(FIRE);
      assertEquals(24, MainCanvas.gameState);
      assertEquals(22, MainCanvas.eq[4]);
      assertEquals(26, MainCanvas.eq[5]);
      // Items 22 and 26 go to equipment slots 4 and 5 and add 5 to defense between them.
      assertEquals(defense + 5, hero.defense);
      assertNull(actor(4));
      press(RIGHT_SOFT);
      waitState(11);
   }

   /** Walks into the given shop NPC. */
   private void shop(int type) {
      Actor npc = actor(type);
      // npc.x / 16 turns pixels into a tile; the hero starts two tiles below the NPC and walks UP
      // into it until state 24 opens the shop.
      place(npc.x / 16, npc.y / 16 + 2);
      hold(UP, () -> MainCanvas.gameState == 24);
      assertTrue(game.shopPanel.isActive());
   }

   @Test
   public void shopsSellForGoldAndSms() {
      Actor hero = newGame();
      shop(1);
      // From 30 gold the first item costs 20, leaving 10 and item 0 in bag[0]; the second purchase
      // then fails for lack of gold and shows a message instead.
      hero.gold = 30;
      press(FIRE);
      press(FIRE);
      assertEquals(10, hero.gold);
      assertEquals(0, MainCanvas.bag[0]);
      press(FIRE);
      press(FIRE);
      waitState(14);
      assertEquals(10, hero.gold);
      assertEquals(-1, MainCanvas.bag[1]);
      press(FIRE);
      waitState(24);
      // Selling item 0 back gives 10 gold, half of the 20 it cost.
      press(RIGHT);
      press(RIGHT);
      press(RIGHT);
      assertTrue(game.bagMenu.isActive());
      press(LEFT);
      press(FIRE);
      press(FIRE);
      assertEquals(20, hero.gold);
      assertEquals(-1, MainCanvas.bag[0]);
      press(RIGHT_SOFT);
      waitState(11);
      shop(2);
      press(FIRE);
      press(FIRE);
      waitState(39);
      press(FIRE);
      assertEquals(-1, MainCanvas.bag[0]);
      // Only the press made while paid is true can succeed; clearing the flag at once makes every
      // later send fail again.
      press(FIRE);
      press(FIRE);
      Protocol.paid = true;
      press(FIRE);
      Protocol.paid = false;
      assertEquals(0, MainCanvas.bag[2]);
      assertEquals(-1, MainCanvas.bag[3]);
      // This purchase is paid in gold: 20 falls to 0, item 0 lands in bag[3] and the message
      // reports the item obtained.
      press(FIRE);
      press(FIRE);
      press(DOWN);
      press(FIRE);
      assertEquals(0, hero.gold);
      assertEquals(0, MainCanvas.bag[3]);
      assertTrue(String.join("", game.messageMenu.items).contains("得到"));
      press(FIRE);
      press(RIGHT_SOFT);
      waitState(11);
      // Walk to the door, with no teleport that would resume the map scripts itself
      hold(DOWN, () -> hero.y + hero.boxY + hero.boxH / 2 >= 11 * 16);
      hold(RIGHT, () -> "/2.s".equals(game.curScript));
      waitIn("/2.s");
   }

   @Test
   public void savedRoleContinuesWhereItWas() {
      Actor hero = newGame();
      // The role's index in the role list, used below to pick the same role again.
      int role = game.saveSlot;
      toDungeon();
      hero.gold = 777;
      game.levelUp();
      game.addToBag((byte) 3, false);
      MainCanvas.eq[3] = 16;
      MainCanvas.skillLevels[3] = 1;
      game.runCommand("8quest,1");
      place(6, 6);
      // LEFT_SOFT and FIRE open the quit form, whose secondary command ends play in state 101; the
      // role list then shows this role at level 2.
      press(LEFT_SOFT);
      press(FIRE);
      shown(() -> game.quitForm);
      game.commandAction(game.cmdSecondary, game.quitForm);
      waitState(101);
      roleList();
      assertTrue(game.charMenu.items[role].endsWith(" 2级"));
      choose(role);
      waitIn("/2.s");
      // The hero is read again from MainCanvas.hero; the old reference dates from before the
      // reload.
      hero = MainCanvas.hero;
      assertEquals(777, hero.gold);
      assertEquals(2, hero.level);
      assertEquals(3, MainCanvas.bag[0]);
      assertEquals(16, MainCanvas.eq[3]);
      assertEquals(1, MainCanvas.skillLevels[3]);
      assertEquals(1, game.varValue("quest"));
      // Tile (6, 6), where the hero stood when quitting, comes back as 96 pixels on both axes.
      assertEquals(6 * 16, hero.x);
      assertEquals(6 * 16, hero.y);
   }

   @Test
   public void townPortalAndMapScroll() {
      Actor hero = newGame();
      toDungeon();
      place(5, 8);
      // Item 5 opens a portal on the tile above the hero, (5, 7), and sets teleportState to 0.
      openBag(5);
      press(FIRE);
      press(FIRE);
      waitState(11);
      assertEquals(0, game.teleportState);
      Actor portal = actor(4);
      assertEquals(5, portal.x / 16);
      assertEquals(7, portal.y / 16);
      // Walking into the portal loads the town script /1.s with teleportState 2 and a return
      // portal at column 19 (304 pixels).
      hold(UP, () -> "/1.s".equals(game.curScript));
      waitInTown();
      assertEquals(2, game.teleportState);
      portal = actor(4);
      assertEquals(19 * 16, portal.x);
      // Taking that portal back loads /2.s again, sets teleportState to -1 and leaves the hero on
      // the portal tile (5, 7).
      place(19, 10);
      hold(UP, () -> "/2.s".equals(game.curScript));
      waitIn("/2.s");
      assertEquals(-1, game.teleportState);
      assertEquals(5 * 16, hero.x);
      assertEquals(7 * 16, hero.y);
      // Item 6 is the map scroll; its timer is checked only against an upper bound of 3000, not an
      // exact value.
      openBag(6);
      press(FIRE);
      press(FIRE);
      waitState(11);
      assertTrue(game.miniMapTime < 3000);
   }

   /** Walks from the dungeon through the door to stage 4. */
   private void toStageFour() {
      newGame();
      toDungeon();
      // Holding DOWN from tile (30, 16) reaches the stage door and creates the next-stage form.
      place(30, 16);
      hold(DOWN, () -> game.nextStageForm != null);
      shown(() -> game.nextStageForm);
      // The game loop pauses once the map has loaded, as a player sees
      waitFor("the map", () -> MainCanvas.scriptMode == 3);
      frames(2);
   }

   @Test
   public void unboughtStageAsksAndEndsUnlessPaid() {
      toStageFour();
      // Three runs: declining, accepting while paid is false so the send fails, and accepting with
      // payment.
      game.commandAction(game.cmdSecondary, game.nextStageForm);
      shown(() -> game.createRoleForm);
      game.commandAction(game.cmdSecondary, game.createRoleForm);
      waitState(101);
      toStageFour();
      game.commandAction(game.cmdPrimary, game.nextStageForm);
      shown(() -> game.createRoleForm);
      game.commandAction(game.cmdPrimary, game.createRoleForm);
      waitState(101);
      // Unpaid, the fourth flag stays '0'.
      assertEquals('0', game.flagString.charAt(3));
      toStageFour();
      Protocol.paid = true;
      game.commandAction(game.cmdPrimary, game.nextStageForm);
      Protocol.paid = false;
      waitIn("/4.s");
      // Paid, stage four's flag becomes '1' and the same string is written to record 1 of the
      // record store.
      assertEquals("111100000000", game.flagString);
      RecordDb db = new RecordDb();
      db.open("Night_BIRD_V300_DB");
      assertEquals("111100000000", db.get(1));
      db.close();
   }
}

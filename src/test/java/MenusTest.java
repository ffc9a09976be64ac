/*
 * Plays the running MIDlet through Play's key helpers. It checks the title and main menu, role
 * creation, the status sheet and stat points, the skill tree, the system menu and the quest tab.
 * Each test begins with toTitle or newGame because the canvas and its static state are shared
 * across tests. Each test then waits for the game state number that the next screen sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The title, the main menu, roles and the in-game menus.
 */
public class MenusTest
   extends Play {

   @Test
   public void startShowsTitleMenuHelpAndAbout() {
      toTitle();
      assertNotNull(game.splashImage);
      // 53 is the key code of the 5 key.
      press(53);
      waitState(104);
      assertSame(MainCanvas.mainMenuArr, game.modeMenu.items);
      // The second main-menu entry opens the help popup. After the popup closes, the selection is
      // still on that entry, so one more DOWN reaches the third entry.
      press(DOWN);
      press(FIRE);
      waitState(102);
      assertTrue(String.join("", game.popupField.items).contains("5键:攻击及确定"));
      press(RIGHT_SOFT);
      waitState(104);
      press(DOWN);
      press(FIRE);
      waitState(102);
      assertTrue(String.join("", game.popupField.items).contains("版本号:1.0.0"));
      press(FIRE);
      waitState(104);
      assertEquals(2, game.modeMenu.getSelected());
      press(RIGHT_SOFT);
      waitState(101);
   }

   @Test
   public void namedRoleIsSavedAndEmptyNameIsNot() {
      toTitle();
      roleList();
      int roles = game.charMenu.items.length;
      press(FIRE);
      form();
      // A name made only of spaces must not add a role.
      game.nameField.setString("  ");
      game.commandAction(game.cmdOk, AppHost.display.getCurrent());
      shown();
      assertEquals(roles, game.charMenu.items.length);
      press(FIRE);
      form();
      game.nameField.setString("新人");
      game.commandAction(game.cmdOk, AppHost.display.getCurrent());
      shown();
      assertEquals(roles + 1, game.charMenu.items.length);
      assertEquals("新人", game.charMenu.items[roles]);
      // The key that follows the save does not open the form again
      frames(3);
      assertSame(game, AppHost.display.getCurrent());
      assertEquals(38, MainCanvas.gameState);
   }

   @Test
   public void statusSheetAndStatPoint() {
      Actor hero = newGame();
      press(RIGHT_SOFT);
      waitState(16);
      assertEquals("人物", game.menuField.captions[game.menuField.getSelected()]);
      // The tab's name is drawn in white under the row of tab icons, not across them
      Image shot = Image.createImage(MainCanvas.screenW, MainCanvas.screenH);
      Graphics gc = shot.getGraphics();
      gc.setColor(0);
      gc.fillRect(0, 0, MainCanvas.screenW, MainCanvas.screenH);
      gc.setFont(MainCanvas.big);
      game.menuField.paint(gc);
      // The tab row is taken to start 80 pixels above the bottom. Its icon row must hold no white,
      // and the row below it must hold some.
      int top = MainCanvas.screenH - 80;
      assertEquals(0, whitePixels(shot, top, game.menuField.cellH));
      assertTrue(whitePixels(shot, top + game.menuField.cellH, Menu.ROW_H) > 0);
      press(FIRE);
      waitState(17);
      assertEquals("等级:1", game.statusMenu.items[0]);
      press(FIRE);
      assertEquals(7, game.statusMenu.scrollOffset);
      assertEquals(3, game.statusMenu.visibleRows);
      assertTrue(game.upgradeMenu.isActive());
      int attack = hero.attack;
      press(RIGHT);
      assertEquals("no points, no change", "力量 - 0", game.upgradeMenu.items[0]);
      hero.statPoints = 3;
      press(RIGHT);
      assertEquals("力量 - 1", game.upgradeMenu.items[0]);
      // Each strength point raises attack by 3 percent, rounding down: 50 becomes 51.
      assertEquals(attack * 103 / 100, hero.attack);
      press(DOWN);
      press(RIGHT);
      assertEquals(1, hero.agility);
      // Vitality scales the hero's own life, not its stamina
      int maxHp = hero.maxHp;
      press(DOWN);
      press(RIGHT);
      assertEquals(maxHp * 103 / 100, hero.maxHp);
      assertEquals(0, hero.statPoints);
      assertEquals("剩余点数:0", game.statusMenu.items[9]);
      press(RIGHT_SOFT);
      waitState(11);
   }

   /**
    * Counts the pure white pixels, ignoring alpha, in the full-width band of h rows starting at y.
    */
   private static int whitePixels(Image image, int y, int h) {
      int[] rgb = new int[image.getWidth() * h];
      image.getRGB(rgb, 0, image.getWidth(), 0, y, image.getWidth(), h);
      int n = 0;
      for (int i = 0; i < rgb.length; i++) {
         if ( (rgb[i] & 0xffffff) == 0xffffff) {
            n++;
         }
      }
      return n;
   }

   @Test
   public void skillTreeLearnsAllowedSkillsOnly() {
      Actor hero = newGame();
      // Two points: the first skill spends one, and the blocked skill must leave the other
      // unspent.
      hero.skillPoints = 2;
      press(RIGHT_SOFT);
      press(RIGHT);
      press(RIGHT);
      press(FIRE);
      waitState(28);
      assertEquals(0, game.skillMenu.getSelected());
      press(FIRE);
      assertEquals("可以升级", game.skillInfoMenu.items[0]);
      press(FIRE);
      assertEquals(2, MainCanvas.skillLevels[0]);
      assertEquals(1, hero.skillPoints);
      press(RIGHT_SOFT);
      assertNull(game.skillInfoMenu);
      // 雷击 needs 冰箭 and level 3
      for (int i = 0; i < 4; i++) {
         press(DOWN);
      }
      assertEquals(4, game.skillMenu.getSelected());
      press(FIRE);
      assertEquals("暂时不能升级", game.skillInfoMenu.items[0]);
      press(FIRE);
      assertEquals(-1, MainCanvas.skillLevels[4]);
      assertEquals(1, hero.skillPoints);
      press(RIGHT_SOFT);
      press(RIGHT_SOFT);
      waitState(11);
   }

   @Test
   public void systemMenuStoresSoundAndSaveQuits() throws Exception {
      newGame();
      press(LEFT_SOFT);
      waitState(18);
      assertEquals("音效:开", game.dialogMenu.items[1]);
      press(DOWN);
      press(FIRE);
      assertEquals("音效:关", game.dialogMenu.items[1]);
      RecordStore rs = RecordStore.openRecordStore("ST", false);
      // Byte 1 of record 1 in the store ST holds the sound setting, which is 0 once sound is
      // turned off.
      assertEquals(0, rs.getRecord(1)[1]);
      rs.closeRecordStore();
      press(FIRE);
      assertEquals("音效:开", game.dialogMenu.items[1]);
      press(UP);
      press(FIRE);
      shown(() -> game.quitForm);
      // The secondary command of the quit form leads back to the title, state 101, with no actors
      // left.
      game.commandAction(game.cmdSecondary, game.quitForm);
      waitState(101);
      assertTrue(MainCanvas.actors.isEmpty());
   }

   @Test
   public void questTabTellsTheQuestBeforeAndAfter() {
      Actor hero = newGame();
      press(RIGHT_SOFT);
      // One LEFT from the tab that is selected on opening lands on the quest tab.
      press(LEFT);
      assertEquals("任务", game.menuField.captions[game.menuField.getSelected()]);
      press(FIRE);
      waitState(14);
      assertTrue(String.join("", game.messageMenu.items).contains("消灭地下城深处的魔王"));
      press(FIRE);
      waitState(11);
      toDungeon();
      // A high attack lets the type 5 monster die well within kill's limit of presses.
      hero.attack = 200;
      kill(faceMonster(5));
      assertEquals(1, game.varValue("quest"));
      waitState(14);
      assertTrue(String.join("", game.messageMenu.items).contains("魔王被消灭了"));
      press(FIRE);
      waitState(11);
      press(RIGHT_SOFT);
      press(LEFT);
      press(FIRE);
      waitState(14);
      assertTrue(String.join("", game.messageMenu.items).contains("任务完成"));
      press(FIRE);
   }
}

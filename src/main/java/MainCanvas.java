/*
 * Runs a whole mobile role-playing game on one full-screen canvas. A background thread in run()
 * loops every frame: it advances the text script by one line (stepScript), updates the world or
 * menu that the static gameState selects, repaints, and then waits out the rest of frameDelayMs.
 * keyPressed and the Menu objects, which are given this canvas as Menu.owner, drive the same
 * gameState, and menu choices come back through onMenuAction. Maps, tiles, tables and scripts are
 * read from PackFile archives, and script lines are single-character commands run by runCommand.
 * Settings, role names, saves and stage flags are kept in record stores, and paid actions go
 * through text-message forms handled in commandAction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 这个类定义了一个J2ME的画布,它响应键盘的操作,并且做为游戏的核心部分。
 */
public class MainCanvas
   extends Canvas
   implements Runnable, GameInput, CommandListener{

   /**
    * Help and about texts for main menu entries 1 and 2; keyPressed picks helpTexts[sel - 1] and
    * wraps it with wrapLines before showing it in a popup.
    */
   final static String[] helpTexts = {
      "\n *键:切换魔法\n #键:打开物品箱\n 5键:攻击及确定\n 数字键:8方向行走\n 左软键:系统菜单\n 右软键:游戏菜单\n",
      "版本号:1.0.0\n\n示例工作室\nStudio版权所有\n\n公司网址：\nwww.studio.example\n"};
   /**
    * Main menu entries; their positions must match the switch on sel in keyPressed state 104,
    * where 0 opens the character list, 1 and 2 show help texts and 3 exits.
    */
   final static String[] mainMenuArr = {"开始游戏", "游戏帮助",
      "关于游戏", "退出游戏"};
   /**
    * Suffix for the sound option: index 0 while soundEnabled is 1, index 1 while it is 0, as
    * chosen in updateSoundLabel.
    */
   final static String[] onOffLabels = {"开", "关"};
   /**
    * Captions of the four-icon game menu; onMenuAction maps the selected icon 0 to 3 onto the
    * status screen, the inventory, the skill screen and the quest script, in this order.
    */
   final static String[] tabArr = {"人物", "装备",
      "技能", "任务"};
   /**
    * Attribute rows of the upgrade menu; the selected row 0 to 3 decides in onMenuAction whether
    * strength, agility, vitality or energy is raised.
    */
   final static String[] attrArr = {"力量", "敏捷", "活力",
      "能量"};
   /**
    * Payment choices in the buy menu of shop mode 1; onMenuAction treats choice 0 as a
    * text-message purchase, 1 as a gold purchase and 2 as a gold top-up, and the labels get price
    * text appended before display.
    */
   final static String[] shopArr = {"短信购买", "金币购买",
      "充值"};
   /**
    * Labels of the ten status rows built by heroStatLines, in the same order as items[0] to
    * items[9].
    */
   final static String[] statusArr = {"等级", "经验", "下级", "生命", "魔法",
      "体力", "伤害", "防御", "命中率", "剩余点数"};
   /**
    * System menu rows; updateSoundLabel rewrites row 1 of the menu's own copy with the on/off
    * suffix, and onMenuAction reads rows 0, 1, 2 as save-and-quit, sound toggle and return.
    */
   final static String[] optionArr = {"保存并退出", "音效:", "返回游戏"};
   /**
    * This array and the three below are passed by reference as confirmMenu.items, and the equals
    * checks in keyPressed and onMenuAction compare array identity, so the identity alone decides
    * which action a confirmation performs.
    */
   final static String[] useDropLabels = {"使用", "丢弃"};
   final static String[] unequipLabelArr = {"卸下", "丢弃"};
   final static String[] buyCancelLabels = {"买进", "取消"};
   final static String[] sellCancelLabels = {"卖出", "取消"};
   /**
    * Results of skillStatus; the skill screen spends a skill point only when the status line's
    * text equals entry 0.
    */
   final static String[] upgradeArr = {"可以升级", "最高级别", "暂时不能升级"};
   /**
    * Labels for item columns 3 to 9; showItemDetail uses itemStatLabels[column - 3], so column 3
    * maps to the first label and column 9 to the last.
    */
   final static String[] itemStatLabels = {"等级要求", "增加生命", "增加法力", "增加攻击",
      "增加防御", "增加命中率", "增加耐力"};
   /**
    * Labels for the skill info panel; entries 4 to 8 are picked by the skill kind read from column
    * 8, kind 0 or below taking entry 4 and kind 4 taking entry 8.
    */
   final static String[] skillArr = {"要求等级", "技能等级", "最高", "消耗法力", "攻击伤害",
      "回复生命", "回复魔法", "回复体力", "回复所有"};
   /**
    * The item columns shown in item details, 3 to 9 in order; each one is shown only when its
    * value is above zero.
    */
   final static int itemStatIdx[] = {3, 4, 5, 6, 7, 8, 9};
   /**
    * Number of items in each consecutive category of item ids, 35 ids in all; categoryOf and
    * itemIndex convert between a flat item id and a category with an index inside it.
    */
   final static int categorySizes[] = {7, 3, 3, 3, 6, 4, 6, 3};
   final static int statSize[] = {12, 14, 12, 13, 12, 16, 13, 13};
   final static int statCount[] = {12, 14, 8, 10, 16, 16, 16, 16};
   /**
    * Cell rectangles of the seven equipment slots, passed with the three arrays after order to
    * setCells in buildEquipMenu; index i belongs to slot i and so to equipIdArr[i].
    */
   final static int equipCellX[] = {7, 23, 42, 7, 22, 40, 23};
   /**
    * Order in which the left and right keys walk through the eight skill icons; keyPressed state
    * 28 finds the selected skill in this array and moves one place along it.
    */
   final static int order[] = {2, 0, 3, 5, 1, 4, 6, 7};
   final static int equipCellY[] = {18, 7, 16, 51, 31, 52, 85};
   final static int equipCellW[] = {13, 15, 14, 14, 17, 16, 15};
   final static int equipCellH[] = {13, 15, 14, 19, 19, 16, 15};
   /**
    * Positions of the eight skill icons on the skill screen; paint also draws the lock icon one
    * pixel inside these positions for skills not yet learned.
    */
   final static int iconXs[] = {24, 24, 73, 60, 60, 86, 86, 86};
   final static int iconYs[] = {39, 64, 12, 39, 64, 39, 64, 89};
   /**
    * Item ids shown in the gold shop of shop mode 0; -1 entries give empty cells, because
    * imagesFor leaves their icon null and onMenuAction ignores a selected id below zero.
    */
   final static byte shopIdArr[] = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17,
      22, 26, 27, 32, -1, -1};
   /**
    * Item category accepted by each equipment slot; equipSlotOf returns -1 for any category not
    * listed here, and such items are consumed on use instead of equipped.
    */
   final static byte equipIdArr[] = {3, 1, 2, 4, 5, 6, 7};
   /**
    * Current screen mode shared by run, paint and keyPressed: 11 play, 13 loading, 14 message, 16
    * game menu, 17 status, 18 system menu, 24 inventory or shop, 28 skills, 38 character list, 39
    * buy menu, 100 splash, 101 title, 102 help popup, 104 main menu.
    */
   static byte gameState;
   byte returnMode; // Mode to return to after a message is closed
   public final byte bgValue = 0x33;
   /**
    * The direction and special key flags are set by keyPressed, cleared by keyReleased and read by
    * handleInput once per frame while gameState is 11.
    */
   boolean keyUp;
   boolean keyDown;
   boolean keyLeft;
   boolean keyRight;
   /**
    * Set by beginTip and cleared by resumeAfterLoad; while it is true keyPressed ignores every
    * key, so nothing can be opened during a map load.
    */
   boolean inputLocked;
   boolean keyStar;
   boolean keyPound;

   /**
    * Small and large bold system fonts; paint selects the large one first, and wrapLines measures
    * text with it.
    */
   static final Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
           Font.SIZE_SMALL);
   static final Font big = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   // Image transform constants
   static final int ROTATE_90 = 90, ROTATE_180 = 180, ROTATE_270 = 270,
      FLIP_H = 0x2000, FLIP_V = 0x4000;
   /**
    * Frame size used to cut the orb sheet in startGame; drawHud needs at least three frames from
    * it, the health orb, the magic orb and the empty orb background.
    */
   static int orbW = 16;
   static int orbH = 16;
   /**
    * Horizontal and vertical gaps between the orbs and the screen edge, and the height of the
    * bottom status strip that also shortens the inventory and skill panels.
    */
   static int barPadX = 5;
   static int barPadY = 6;
   static int barH = 9;
   static int seg = 2;

   static int lineHeight = 24;
   private Thread gameThread;
   /**
    * Also sets how often magic regenerates in play, every frameDelayMs / 10 frames, and is the
    * amount added per frame to messageTick and miniMapTime, which makes those counters run in
    * milliseconds.
    */
   public static int frameDelayMs; // the time between frames in milliseconds
   /**
    * pack is the archive of the current map and is replaced by changeMap; common is opened during
    * the splash stage, holds shared images and scripts, and is the fallback when a script is
    * missing from pack.
    */
   static PackFile pack;
   static PackFile common;

   /**
    * Fixed to 176 by 208 in the constructor; all layout, scrolling limits and the mini map are
    * computed from these two values.
    */
   public static int screenW;
   public static int screenH;

   /**
    * Name of the track last asked for; the starting value " " differs from any track path, so the
    * first playMusic call always creates a player.
    */
   String bgm = " ";
   private static Player musicPlayer;
   /**
    * Stored as bytes 0 and 1 of record 1 in the store "ST"; 1 means on and 0 off.
    */
   public static byte vibrateEnabled;
   public static byte soundEnabled;

   /**
    * nextInt() can return negative numbers, so the code either wraps results in Math.abs or
    * compares remainders, which shifts the odds of some tests as noted where they are used.
    */
   Random rand = new Random();
   static Image backgroundImage; // background image

   static Image adImage;
   static Image[] framePieces;
   static Image barImage;

   static Image selectedIcon;
   static Image coinIcon;
   static Image skillBackground;
   static Image lockIcon;
   /**
    * Replaced in startGame by the frames of the orb sheet; index 0 is drawn as the health orb, 1
    * as the magic orb and 2 as the orb background.
    */
   Image orbImages[] = new Image[2];

   int sel;
   /**
    * Counts 0 to 3 and is added to the advertisement image's y position, so the image bobs by a
    * few pixels on the title and status screens.
    */
   int flicker;

   /**
    * Help or about text shown in state 102; run keeps a local reference because keyPressed may set
    * it to null while a frame is being processed.
    */
   Menu popupField;
   Menu modeMenu; // Main menu
   String lastTextValue;
   Command cmdOk;
   Command backCommand;
   Command cmdSecondary;
   Command cmdPrimary;
   Form gameOverForm;
   Form quitForm;
   Form smsForm;
   Form nextStageForm;
   Form createRoleForm;

   public static int shopMode;
   public static int priceMode;
   /**
    * Set by showNextStage and cleared when the stage form is answered; while true the run loop
    * does no work and spins without waiting, so scripts, updates and painting all stop.
    */
   private volatile boolean paused = false;
   int anim;
   /**
    * Layout: bytes 0 to 3 are columns, rows, tile width and tile height; then two bytes per cell
    * from offset 4; then the script count, per script a two-byte cell index, a length byte and the
    * name bytes; then the floor tile.
    */
   byte[] map; // world map
   public static byte[] spriteData; // Sprite data
   public static byte sepByte = 44;
   /**
    * Frames of the current tileset; a tile value v is drawn with tileImages[v - 1], so value 0
    * draws no image. It is set to null while menus are open to save memory and reloaded by
    * loadTiles when they close.
    */
   Image[] tileImages; // currently loaded set of tiles
   /**
    * Always element 0 of actors after loadMap, which canMove relies on when it tests i == 0 to
    * detect an actor running into the hero.
    */
   static Actor hero; // the hero
   static Vector actors = new Vector(); // Actors on the current map
   static Vector effectList = new Vector(); // Vector of graphical effects
   /**
    * tileValue and isWalkable compute cell offsets with a fixed factor of 2, so this value and the
    * map file must both stay at two bytes per cell.
    */
   byte layers = 2; // Bytes stored per map cell
   int viewOffX; // Current view offset
   int viewOffY; // Current view offset
   String curScript; // Name of the script bound to the current map
   String scriptNames[];
   int scriptCells[]; // Cell of each script on map
   int cols, rows; // Number of rows and columns of map
   int tileW, tileH; // Size of tiles
   /**
    * Whole tiles that fit on the screen, set in loadMap; with 16-pixel tiles this is 176 / 16 = 11
    * columns and 208 / 16 = 13 rows.
    */
   int screenCols;
   int screenRows;
   /**
    * Small cache of cut sprite sheets keyed by image name, filled by cachedImages and emptied by
    * clearCache on every map change; cacheCount is the number of used entries.
    */
   static byte cacheCount;
   static byte cacheLimit = 6;
   static String[] names = new String[cacheLimit];
   static Image[][] cache = new Image[cacheLimit][1];
   /**
    * Holds -1 when nothing is being touched; it is set by canMove, reset by removeActor, and a
    * value above 0 always refers to a non-hero actor because addActor numbers actors from 1.
    */
   int fightId; // ID of last actor touched
   int blockedId; // Cell of tile that blocked motion
   boolean blocked; // True if we bumped into a tile
   boolean collided; // True if collided with an actor
   /**
    * Read position in map for readByte while loadMap parses the header and the script table.
    */
   int readIndex;

   /**
    * Counts frames and is reset to 0 by beginTip; the splash stage, the moving lines of the
    * loading screen and the 60-frame display of a tip all read it.
    */
   int tickCount;
   /**
    * Frames since the last skill switch or loot; paint shows the skill name while it is below 20
    * and the loot text from 20 to 39, so killMonster sets it to 20 to show loot at once.
    */
   int messageTimer;
   int idle; // Idle counter
   /**
    * Pack name passed to changeMap; startMap copies it into lastMapName, which saveGame stores.
    */
   String pending = null; // Pack name of the map being loaded

   /**
    * Cell the hero stood on at the last step; a cell's script runs only when the hero moves onto a
    * different cell, so standing still on a script cell does not repeat it.
    */
   int lastHeroTile;
   String tilesetName;
   String lastMapName;
   /**
    * changeMap skips reloading when asked for this same name; resetGame and a save restore set it
    * to " " to force the next load.
    */
   String lastMapLoaded = " "; // Name of last map pack loaded
   /**
    * Set to 0 in loadMap and pre-incremented by addActor, so the first actor on a map gets id 1.
    */
   int actorCounter; // used to autoassign iDs to actors

   // Data to restore after loading map
   boolean hasSave;
   /**
    * Hero and view position read from a save; resumeAfterLoad copies them back once after the
    * saved map has loaded, and addActor moves new actors away from this hero position.
    */
   int savedOffX;
   int savedOffY;
   int savedHeroX;
   int savedHeroY;
   int savedScreenX;
   int savedScreenY;
   byte savedDir;
   /**
    * spawnMonsters records each call's actor type and count in stackX and stackY while stackCount
    * + 1 < stackSize, which keeps at most four entries.
    */
   int stackSize = 5;

   int stackX[] = new int[stackSize];
   int stackY[] = new int[stackSize];
   int stackCount;
   int floorTile; // Tile shown on the mini map
   /**
    * Item tables: bytes 0 and 1 hold the item count big-endian, then each item has ten 16-bit
    * values; armValue reads armData2 only while buying in shop mode 1.
    */
   static byte armData[];
   static byte armData2[];

   /**
    * Ten values of two bytes per record in the skill table, so one skill takes 20 bytes; the arm
    * constants below give the item tables the same layout.
    */
   static byte statStride = 5 * 2;
   static byte statStrideBytes = 2;
   static byte armStride = 5 * 2;
   static byte armStrideBytes = 2;
   /**
    * Filled by loadTable from name/description pairs; the item arrays come from arm.ini, and
    * armNameArr with buyPriceArr from arm1.ini for shop mode 1.
    */
   String itemNameArr[];
   String itemDescArr[];
   String armNameArr[];
   String buyPriceArr[];
   static byte skillData[];
   String skillNameArr[];
   String skillDescArr[];
   /**
    * Item icon frames, loaded in openInventory and set to null when the inventory closes;
    * imagesFor and buildMenu need them loaded.
    */
   Image itemIcons[];

   /**
    * Index of the selected skill, shared with hero.skill; the star key moves it to the next skill
    * whose level is above 0.
    */
   public static int skillIndex;

   /**
    * Position of the chosen role in the character list, which is also its record id in "RLS" and
    * the suffix of its save store "S" + saveSlot.
    */
   int saveSlot;
   TextField nameField;
   /**
    * True when the inventory screen shows a shop panel instead of the equipment panel; it changes
    * the labels and actions chosen in showItemDetail and onMenuAction.
    */
   boolean shopOpen;
   /**
    * Set by beginTip and cleared by script command 'f'; while it is true the action key does not
    * start an actor's talk script.
    */
   boolean tipActive;
   /**
    * Return point used by the portal item and script command 'g'; teleportState is -1 with no
    * portal, 0 after one is placed, 1 and 2 while at the start script's map, and 3 while returning
    * to returnX and returnY.
    */
   String returnPack = " ";
   String returnScript = " ";
   int returnX;
   int returnY;
   int teleportState = -1;
   String lootText = "";
   /**
    * paint adds frameDelayMs to it every frame and shows the mini map while it is under 3000;
    * starting at 3000 keeps the map hidden until an item of kind 6 resets it to 0.
    */
   long miniMapTime = 3000;
   /**
    * Item ids 0 to n-1 shown by the shop panel of shop mode 1, built by buildMenu kind 2.
    */
   byte shopItems[];
   /**
    * Thirty inventory slots holding item ids, -1 for an empty slot; startGame clears them and
    * saves store them one byte each.
    */
   static byte bag[];
   static byte equipCount = 7;
   /**
    * Equipped item per slot, -1 when empty; slot i takes items of category equipIdArr[i].
    */
   static byte eq[] = new byte[equipCount];
   /**
    * Experience threshold stored at the last level-up; calcNextExp derives the next threshold from
    * it for levels above 2.
    */
   int expToNext;
   /**
    * Level of each skill, -1 when never learned; startGame gives skills 0 and 2 level 1, and the
    * skill screen raises a learned skill by one per skill point.
    */
   static byte skillLevels[];

   /**
    * Label of the chosen role from the character list; saveGame keeps its first space-separated
    * word and appends the current level.
    */
   String name;

   Menu menuField;
   Menu statusMenu;
   Menu upgradeMenu;
   Menu dialogMenu;
   Menu messageMenu;
   Menu confirmMenu;
   Menu skillInfoMenu;
   Menu bagMenu;
   Menu equipMenu;
   Menu shopPanel;
   Menu skillMenu;
   Menu overlayMenu;
   Menu charMenu;
   Menu buyMenu;

   /**
    * Length of the current message in milliseconds and the time it has been shown, advanced by
    * frameDelayMs per frame in state 14.
    */
   int messageDuration;
   int messageTick;
   static String messageLines[]; // the lines of text to display
   /**
    * Set to false by beginTip and back to true by resumeAfterLoad.
    */
   boolean scriptReady = true;
   String tipMessage;
   String defaultTip = " ";
   private static int lineIndex; // Current line index into script
   private static Vector scriptLines; // script to execute
   /**
    * Script variables created by command '7' while var.s runs; saves store and restore their
    * values by position, so var.s must declare the same variables in the same order.
    */
   public static Vector statEntries;
   /**
    * Script state: 3 lets stepScript run the next line, 4 holds the script during loading,
    * messages and actor creation, and 5 means no script is running; walking and touch triggers
    * start scripts only at 5.
    */
   public static int scriptMode;
   String lastScriptName;
   /**
    * Stage number set by loadMap from the map file name; it indexes flagString one-based, so stage
    * 1 is its first character.
    */
   private static int currentStage = 1;
   /**
    * One character per stage, '1' for a stage that may be entered and '0' otherwise; the first-run
    * value marks stages 1 to 3 with '1'.
    */
   String flagString;
   Image splashImage;

   /**
    * Create and initialize our drawing canvas.
    */
   public MainCanvas() {
      // The screen size is fixed here rather than read from the canvas, so layout always assumes
      // 176 by 208 pixels.
      setFullScreenMode(true);
      screenW = 176;
      screenH = 208;
      PackFile.init();
      shopMode = 0;
      try {
         // Record 1 holds vibration and sound flags; on the first run both are set to 1 and the
         // record is created, which saveSettings relies on when it overwrites record 1. If the
         // store fails, both flags keep their default 0.
         RecordStore rs = RecordStore.openRecordStore("ST", true);
         if (rs.getNumRecords() > 0) {
            byte[] data = rs.getRecord(1);
            vibrateEnabled = data[0];
            soundEnabled = data[1];
         } else {
            soundEnabled = 1;
            vibrateEnabled = 1;
            byte[] sets = new byte[2];
            sets[1] = 1;
            sets[0] = 1;
            rs.addRecord(sets, 0, sets.length);
         }
         rs.closeRecordStore();
      } catch (Exception e) {

      }

      Menu.owner = this;
      // The splash image is read from the menu pack, and gameState 100 is set before the thread
      // starts so the first frames show the splash.
      pack = new PackFile("/ma.pak", true);
      splashImage = pack.loadImage("/HKN.png");
      gameState = 100;
      frameDelayMs = 80;
      if (gameThread == null) {
         gameThread = new Thread(this);
         gameThread.start();
      }
      // Record 1 of this store holds the stage flags; it is seeded once, and flagString is read
      // here for showNextStage and saveStageFlag.
      RecordDb db = new RecordDb();
      db.open("Night_BIRD_V300_DB");
      if (db.count() <= 0) {
         db.add("111000000000");
      }
      flagString = db.get(1);
      System.out.println("Night_BIRD_V300_DB:__" + flagString);
      db.close();
   }

   /**
    * Switches sound and stores the choice; soundEnabled is set to 1 before playMusic because
    * playMusic returns early at 0, and passing bgm itself restarts the existing player instead of
    * creating a new one.
    */
   public void setSound(boolean enabled) {
      if (enabled) {
         soundEnabled = 1;
         playMusic(bgm, -1);
      } else {
         soundEnabled = 0;
         stopMusic();
      }
      this.saveSettings();
   }

   /**
    * Overwrites record 1 with both flags; the record was created by the constructor, and any store
    * error is ignored, leaving the previous values stored.
    */
   private void saveSettings() {
      try {
         RecordStore rs = RecordStore.openRecordStore("ST", true);
         byte[] sets = new byte[2];
         sets[0] = vibrateEnabled;
         sets[1] = soundEnabled;
         rs.setRecord(1, sets, 0, 2);
         rs.closeRecordStore();
      } catch (Exception e) {

      }
   }

   /**
    * Vibrates for 100 ms when enabled; attackMonster calls it when a monster hits the hero.
    */
   private void vibrate() {
      if (vibrateEnabled == 0) {
         return;
      }
      try {
         AppHost.display.vibrate(100);
      } catch (Exception e) {

      }
   }

   /**
    * Plays a MIDI track from the common pack with the given loop count, where -1 loops without
    * end. A different name than bgm closes the old player and creates a new one; the same name
    * restarts the existing player from stopped.
    */
   public void playMusic(String name, int loopCount) {
      if (soundEnabled == 0) {
         return;
      }
      if (name.compareTo(bgm) != 0) {
         // soundEnabled reads 0 while the old player is closed and the new one is created, and it
         // is always set back to 1 at the end, even when creation failed.
         soundEnabled = 0;
         try {
            if (musicPlayer != null) {
               musicPlayer.stop();
               musicPlayer.close();
               musicPlayer = null;
               System.gc();
            }
            // When creation throws, musicPlayer stays null, the start block below is skipped, and
            // bgm still records the new name.
            musicPlayer = Manager.createPlayer(common.openStream(name), "audio/midi");
         } catch (MediaException me) {
         } catch (IOException me) {
         }
      }
      Thread.yield();
      if (musicPlayer != null) {
         try {
            musicPlayer.stop();
            musicPlayer.realize();
            musicPlayer.setLoopCount(loopCount);
            musicPlayer.start();
         } catch (MediaException me) {
         }
      }
      soundEnabled = 1;
      bgm = name;
   }

   /**
    * Stops without closing, so the player stays ready for playMusic or setSound to restart it.
    */
   public static void stopMusic() {
      // Stop playing music, if already doing so.
      try {
         if (musicPlayer != null) {
            musicPlayer.stop();
         }
      } catch (MediaException me) {
      }
   }

   /**
    * Handles every form command: the displayable tells which form answered, and cmdPrimary and
    * cmdSecondary are compared by reference with the commands of the form shown last, since each
    * show method replaces them.
    */
   public void commandAction(Command c, Displayable disp) {
      // cmdOk belongs to the new-role form; a non-blank name is appended as a new "RLS" record and
      // the character list is rebuilt to include it.
      if (c == cmdOk && nameField.getString().trim().length() > 0) {
         saveRoleName(nameField.getString(), false, 0);
         openCharMenu();
      }
      if (c == cmdOk) {
         keyPressed(22);
      }
      // Game over: the primary command sends a message and on success returns to the main menu;
      // the secondary sends a message and on success refills hp, otherwise end.s from the common
      // pack runs.
      if (disp == gameOverForm) {
         if (cmdPrimary == c) {
            if (sendSms("00000000000",
                  "YXX15 F2008 " + hero.exp + " ABIRD S689")) {
               resetGame();
               AppHost.display.setCurrent(this);
            }
         } else if (cmdSecondary == c) {
            if (sendSms("00000000000",
                  "YXG15 F2008 复活 已经复活，补满生命，继续游戏！")) {
               hero.hp = hero.maxHp;
               AppHost.display.setCurrent(this);
            } else {
               this.runScript(common, "/end.s");
               AppHost.display.setCurrent(this);
            }
         }
      }

      // Quit form: both choices reset to the main menu, and the primary one first sends a message
      // whose result is not checked.
      if (disp == quitForm) {
         if (c == cmdPrimary) {
            sendSms("00000000000",
                    "YXX15 F2008 " + hero.exp + " ABIRD S689");
            resetGame();
            AppHost.display.setCurrent(this);
         } else if (c == cmdSecondary) {
            resetGame();
            AppHost.display.setCurrent(this);
         }
      }
      // Stage form: a successful message marks the stage as entered in the flag store; a failed
      // send or cancel runs end.s. Either way paused is cleared so the run loop resumes.
      if (disp == nextStageForm) {
         if (c == cmdPrimary) {
            if (sendSms("00000000000",
                  "YXG15 F2008 购买关卡 黑暗破坏神第" + currentStage + "关购买成功！请继续游戏！")) {
               saveStageFlag();
               AppHost.display.setCurrent(this);
            } else {
               this.runScript(common, "/end.s");
               AppHost.display.setCurrent(this);
            }
         } else if (c == cmdSecondary) {
            this.runScript(common, "/end.s");
            AppHost.display.setCurrent(this);
         }
         paused = false;
         nextStageForm = null;
      }
      if (disp == createRoleForm) {
         if (c == cmdPrimary) {
            sendSms("00000000000",
                    "YXX15 F2008 " + hero.exp + " ABIRD S689");
            resetGame();
            AppHost.display.setCurrent(this);
         } else if (c == cmdSecondary) {
            resetGame();
            AppHost.display.setCurrent(this);
         }
      }
      // Every path ends by showing the canvas again, so the back command of the new-role form
      // simply returns to the game screen.
      AppHost.display.setCurrent(this);
   }

   /**
    * Stores a role label as a UTF string; write false appends a new record, whose id is the record
    * count plus one, and write true overwrites record id record, which saveGame uses with
    * saveSlot.
    */
   public void saveRoleName(String roleName, boolean write, int record) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try {
         RecordStore rs = RecordStore.openRecordStore("RLS", true);
         dos.writeUTF(roleName);
         byte[] data = baos.toByteArray();
         if (!write) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(record, data, 0, data.length);
         }
         rs.closeRecordStore();
      } catch (Exception e) {

      }
   }

   // Loads the main menu resources
   public void loadMenuResources() {
      stopMusic();
      try {
         System.gc();
         pack = new PackFile("/ma.pak", true);
         backgroundImage = pack.loadImage("/m.i");
         pack = new PackFile("/oe.pak", true);
         adImage = pack.loadImage("/ad.i");
         framePieces = splitImage(pack.loadImage("/r.i"), 8, 8, -1);
         sel = 0;
         gameState = 101;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Frame loop of the game thread: one script line, counters, the update for the current state, a
    * blocking repaint, then a busy wait with Thread.yield until frameDelayMs has passed since the
    * frame began. A frame that takes longer is not shortened, and while paused the loop spins
    * doing nothing.
    */
   public void run() {
      while (true) {
         if (!paused) {
            long timer = System.currentTimeMillis();
            // One script line per frame, so a script of n lines takes at least n frames, and
            // commands that set scriptMode to 4 hold the script until something sets it back to 3.
            stepScript();
            tickCount++;
            messageTimer++;
            switch (gameState) {
               case 11: {
                  /* Allow user to interact with the hero */
                  handleInput();
                  anim++;
                  // With frameDelayMs at 80 this restores magic every 8 frames; restoreMp halves
                  // its argument, so a level 3 hero gains (3 + 1) / 2 = 2 and a level 0 hero gains
                  // 0.
                  if ( (tickCount % (frameDelayMs / 10)) == 0) {
                     restoreMp(hero.level + 1);
                  }
                  // Stamina returns every third frame by agility / 10 + 1, for example 3 points at
                  // agility 25.
                  if ( (tickCount % 3) == 0) {
                     restoreStamina(hero.agility / 10 + 1);
                  }

                  // Finished effects are removed in place; the index is stepped back after removal
                  // so the element moved into that position is not skipped.
                  for (int i = 0; i < effectList.size(); i++) {
                     Effect fx = (Effect) effectList.elementAt(i);
                     if (fx.finished) {
                        effectList.removeElementAt(i--);
                     } else {
                        fx.update();
                     }
                  }

                  // Update the visible actors, except the hero
                  for (int i = 1; i < actors.size(); i++) {
                     if (isVisible( (Actor) actors.elementAt(i))) {
                        updateActor( (Actor) actors.elementAt(i));
                     }
                  }
                  break;
               }
               // Message state: messageTick counts milliseconds, so a 1000 ms message closes after
               // 13 frames at 80 ms (13 * 80 = 1040) and returns to returnMode through endMessage.
               case 14:
                  messageTick += frameDelayMs;
                  if (messageMenu != null) {
                     messageMenu.tick();
                  }
                  if (messageTick >= messageDuration) {
                     endMessage();
                  }
                  break;
               // Splash stage: from the second frame common is opened, and once more than 10
               // frames have passed loadMenuResources switches to state 101, which ends this case.
               case 100:
                  if (tickCount > 0) {
                     common = new PackFile("/co.pak", true);
                  }
                  if (tickCount > 10) {
                     loadMenuResources();
                  }
                  repaint();
                  break;
               case 101:
               case 104:
                  repaint();
                  serviceRepaints();
                  break;
               case 102: {
                  // The key handler may drop the popup when the help text closes
                  Menu popup = popupField;
                  if (popup != null) {
                     popup.tick();
                  }
                  repaint();
                  break;
               }
               default:
                  break;
            }
            repaintNow();
            // Simple frame rate regulator
            while (System.currentTimeMillis() - timer < frameDelayMs) {
               Thread.yield();
            }
         }
      }
   }

   /**
    * Adds up the width of each character in the given font.
    */
   public static int textWidth(String str, Font f) {
      int width = 0;
      for (int i = 0; i < str.length(); i++) {
         width += f.charWidth(str.charAt(i));
      }
      return width;
   }

   /**
    * Lets callers pass images that are not loaded, such as icons freed while a screen is closed,
    * without a null check of their own.
    */
   public static void drawImageIfPresent(Graphics gc, Image image, int x, int y) {
      if (image != null) { // Only draw image if not null
         gc.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws an image rotated or mirrored by the given transform.
    */
   public static void drawRotatedImage(Graphics gc, Image image, int x, int y, int degrees) {
      // Copies the pixels into int arrays, builds the transformed image with alpha kept, and draws
      // it; a new image is created on every call, which drawHud does every frame for the mirrored
      // bar.
      int w = image.getWidth();
      int h = image.getHeight();
      int[] rowPixels = new int[w]; // one row of the source image
      int[] argbData1 = new int[w * h]; // RGB data from src image
      int[] argbData2 = new int[w * h]; // RGB data for transformed image
      switch (degrees) {
         // Source row i, column w-1-j becomes destination row j, column i, so the result is h wide
         // and w high; with w = 3, h = 2 the top-right source pixel lands at the top-left.
         case ROTATE_90: // Rotate by 90 degrees
            image.getRGB(argbData1, 0, w, 0, 0, w, h);
            for (int i = 0; i < h; i++) {
               for (int rowidx = 0; rowidx < w; rowidx++) {
                  rowPixels[rowidx] = argbData1[i * w + rowidx];
               }
               for (int j = 0; j < w; j++) {
                  argbData2[i + h * j] = rowPixels[w - j - 1];
               }
            }
            image = Image.createRGBImage(argbData2, h, w, true);
            break;
         // Reversing the whole pixel array turns the image by half a turn; the last source pixel
         // becomes the first.
         case ROTATE_180: // Rotate by 180 degrees
            image.getRGB(argbData1, 0, w, 0, 0, w, h);
            for (int i = 0; i < w * h; i++) {
               argbData2[w * h - i - 1] = argbData1[i];
            }
            image = Image.createRGBImage(argbData2, w, h, true);
            break;
         // Source row i, column j becomes destination row j, column h-1-i, so the result is h wide
         // and w high.
         case ROTATE_270: // Rotate by 270 degrees
            image.getRGB(argbData1, 0, w, 0, 0, w, h);
            for (int i = 0; i < h; i++) {
               for (int rowidx = 0; rowidx < w; rowidx++) {
                  rowPixels[rowidx] = argbData1[i * w + rowidx];
               }
               for (int j = 0; j < w; j++) {
                  argbData2[h * j + h - i - 1] = rowPixels[j];
               }
            }
            image = Image.createRGBImage(argbData2, h, w, true);
            break;
         // Each row is first copied to rowPixels, so it can be written back reversed into the same
         // array without overwriting pixels still to be read.
         case FLIP_H: // Horizontal mirror
            image.getRGB(argbData1, 0, w, 0, 0, w, h);
            for (int i = 0; i < h; i++) {
               for (int rowidx = 0; rowidx < w; rowidx++) {
                  rowPixels[rowidx] = argbData1[i * w + rowidx];
               }
               for (int j = 0; j < w; j++) {
                  argbData1[i * w + j] = rowPixels[w - j - 1];
               }
            }
            image = Image.createRGBImage(argbData1, w, h, true);
            break;
         // Source row i is written to row h-1-i, reversing the row order.
         case FLIP_V: // Vertical mirror
            image.getRGB(argbData1, 0, w, 0, 0, w, h);
            for (int i = 0; i < h; i++) {
               for (int rowidx = 0; rowidx < w; rowidx++) {
                  rowPixels[rowidx] = argbData1[i * w + rowidx];
               }
               for (int j = 0; j < w; j++) {
                  argbData2[ (h - i - 1) * w + j] = rowPixels[j];
               }
            }
            image = Image.createRGBImage(argbData2, w, h, true);
            break;
         default:
            break;
      }
      gc.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   // Returns the item category that the given item index belongs to
   public int categoryOf(int i) {
      for (int j = 0, k = 0; j < categorySizes.length; j++) {
         k += categorySizes[j];
         if (k > i) {
            return j;
         }
      }
      return -1;
   }

   /**
    * Builds an icon grid: kind 0 shows the bag, kind 1 the gold shop ids, and any other kind fills
    * shopItems with every item id for shop mode 1. Icons must be loaded first, since imagesFor
    * reads itemIcons.
    */
   private Menu buildMenu(int kind) {
      Menu menu;
      if (kind == 0) {
         menu = new Menu(imagesFor(bag), screenH / 2 + 2, 8, 5, 3);
      } else if (kind == 1) {
         menu = new Menu(imagesFor(shopIdArr), 2, 8, 5, 3);
      } else {
         shopItems = new byte[itemNameArr.length];
         for (int i = 0; i < shopItems.length; i++) {
            this.shopItems[i] = (byte) i;
         }
         menu = new Menu(imagesFor(shopItems), 2, 8, 5, 3);
      }
      menu.cellW = 17;
      menu.cellH = 17;
      menu.spacing = 1;
      menu.framed = false;
      menu.wrap = false;
      menu.activate();
      menu.iconGrid = true;
      menu.layout();
      return menu;
   }

   /**
    * Equipment panel with one cell per slot, placed by the equipCell arrays instead of a regular
    * grid.
    */
   private Menu buildEquipMenu() {
      Menu menu = new Menu(imagesFor(eq), 0, 0, equipCount, 1);
      menu.setCells(equipCellX, equipCellY, equipCellW, equipCellH);
      menu.framed = false;
      menu.wrap = false;
      menu.setOpaque(true);
      menu.iconGrid = true;
      menu.freeLayout = true;
      menu.layout();
      return menu;
   }

   /**
    * Builds an icon array parallel to ids; negative ids leave a null entry, so empty slots show no
    * icon.
    */
   private Image[] imagesFor(byte[] ids) {
      Image[] images = new Image[ids.length];
      for (int index = 0; index < ids.length; index++) {
         if (ids[index] >= 0) {
            images[index] = itemIcons[ ids[index]];
         }
      }
      return images;
   }

   /**
    * Draws text with a one-pixel outline by drawing it in color2 at four offsets and then in
    * color1 in the middle.
    */
   public static void drawOutlinedText(Graphics gc, String text, int x, int y, int color2, int color1) {
      gc.setColor(color2);
      gc.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
      gc.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
      gc.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
      gc.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);

      gc.setColor(color1);
      gc.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Cuts an image into w x h frames and makes the 0xfff8f8f8 key colour
    * transparent. If keep is a valid frame index, only that frame is returned.
    */
   public static Image[] splitImage(Image img, int w, int h, int keep) {
      // The frame counter x goes negative by w per frame and the frame is drawn at that negative
      // offset; for a 32-pixel wide sheet cut into 8 by 8 frames, frame 1 is drawn at (-8, 0) and
      // frame 4 at (0, -8), so the wanted frame lands at the top-left of the new image.
      int x = 0, ix = 0;
      int cols = img.getWidth() / w;
      int rows = img.getHeight() / h;
      Image[] subimages = new Image[cols * rows];
      while (ix < cols * rows) {
         subimages[ix] = Image.createImage(w, h);
         int xpos = x % img.getWidth();
         int ypos = (x / img.getWidth()) * h;
         // With a valid keep index only that frame is processed and a one-element array is
         // returned; a keep index beyond the frame count lets the loop run and return all frames.
         if (keep >= 0 && keep == ix) {
            Image[] keepImg = new Image[1];
            keepImg[0] = Image.createImage(w, h);
            keepImg[0].getGraphics().drawImage(img, xpos, ypos,
                                               Graphics.TOP | Graphics.LEFT);
            int[] argbData = new int[w * h];
            keepImg[0].getRGB(argbData, 0, w, 0, 0, w, h);
            for (int i = 0; i < argbData.length; i++) {
               // Pixels of exactly the key colour become fully transparent.
               if (argbData[i] == 0xfff8f8f8) {
                  argbData[i] = 0;
               }
            }
            keepImg[0] = Image.createRGBImage(argbData, w, h, true);
            return keepImg;
         }
         subimages[ix].getGraphics().drawImage(img, xpos, ypos, Graphics.TOP | Graphics.LEFT);
         int[] argbData = new int[w * h];
         subimages[ix].getRGB(argbData, 0, w, 0, 0, w, h);
         for (int i = 0; i < argbData.length; i++) {
            if (argbData[i] == 0xfff8f8f8) {
               argbData[i] = 0;
            }
         }
         subimages[ix] = Image.createRGBImage(argbData, w, h, true);
         ix++;
         x -= w;
      }
      img = null;
      System.gc();
      return subimages;
   }

   /**
    * Splits text into lines no wider than lineW in the large font; a '\n' is appended so the last
    * line is emitted. A line ends at a newline, which is dropped, or when the running width
    * reaches lineW, in which case the character that reached it starts the next line.
    */
   public static String[] wrapLines(String str, int lineW) {
      int startIndex = 0;

      int width = 0; // Width of the line so far
      Vector v = new Vector();
      str += '\n';
      for (int k = 0; k < str.length(); k++) {
         width += big.charWidth(str.charAt(k));
         // With 12-pixel characters and lineW 30, "abcd" gives "ab" and "cd": c brings the width
         // to 36, the line ends before c, and the width restarts at 0 without counting c.
         if (width >= lineW || str.charAt(k) == '\n') {
            v.addElement(str.substring(startIndex, k));
            startIndex = k;
            if (str.charAt(k) == '\n') {
               startIndex++;
            }
            width = 0;
         }
      }
      String[] res = new String[v.size()];
      for (int i = 0; i < v.size(); i++) {
         res[i] = (String) v.elementAt(i);
      }
      return res;
   }

   /**
    * Starts a game: shows the loading screen, loads sprites, tables and HUD images, resets the
    * bag, equipment and skills, runs var.s to create the script variables, and then either
    * restores the save of saveSlot or runs start.s.
    */
   public void startGame(boolean cont) {
      beginTip("");
      spriteData = pack.loadBytes("/x.spr");

      hero = new Actor(0, 0);
      hero.kind = 1;

      expToNext = calcNextExp();
      // Load prepackaged data
      barImage = pack.loadImage("/bar.i");
      orbImages = splitImage(pack.loadImage("/q.i"), orbW, orbH, -1);

      armData = pack.loadBytes("/arm.g");
      // The first two bytes of each table give the entry count big-endian; for example bytes 0 and
      // 35 give 35 entries.
      int itemCount = armData[0] << 8 | armData[1] & 0xff;
      itemNameArr = new String[itemCount];
      itemDescArr = new String[itemCount];
      loadTable("/arm.ini", itemCount, itemNameArr, itemDescArr);

      armData2 = pack.loadBytes("/arm1.g");
      int shopCount = armData2[0] << 8 | armData2[1] & 0xff;
      armNameArr = new String[shopCount];
      buyPriceArr = new String[shopCount];
      loadTable("/arm1.ini", shopCount, armNameArr, buyPriceArr);

      skillData = pack.loadBytes("/sk.g");
      int skillCount = skillData[0] << 8 | skillData[1] & 0xff;
      skillNameArr = new String[skillCount];
      skillDescArr = new String[skillCount];
      loadTable("/sk.ini", skillCount, skillNameArr, skillDescArr);
      viewOffY = 0;
      viewOffX = 0;
      teleportState = -1;
      returnY = -1;
      returnX = -1;
      skillLevels = new byte[skillNameArr.length];
      bag = new byte[30];
      for (int i = 0; i < bag.length; i++) {
         bag[i] = -1;
      }
      for (int i = 0; i < eq.length; i++) {
         eq[i] = -1;
      }
      // The loop starts at 1, so skill 0 is never set to -1; skills 0 and 2 are then given level 1
      // and skill 2 is selected.
      for (int i = 1; i < skillNameArr.length; i++) {
         skillLevels[i] = -1;
      }
      skillLevels[0] = 1;
      skillLevels[2] = 1;
      skillIndex = 2;
      hero.skill = skillIndex;
      selectedIcon = splitImage(common.loadImage("/mf.i"), 12, 12, hero.skill)[0];
      gameState = 13;
      repaintNow();
      // Must run before a save is restored, because the save writes values into statEntries by
      // position and that vector is created here.
      loadVars();

      if (cont) {

         try {
            RecordStore rs = RecordStore.openRecordStore("S" + saveSlot, true);
            if (rs.getNumRecords() <= 0) {
               scriptMode = 3;
               rs.closeRecordStore();
               return;
            }
            // From here on the byte order must match saveGame exactly; any read error is swallowed
            // and leaves the game partly restored.
            scriptMode = 5;
            scriptLines.removeAllElements();
            lastMapLoaded = " ";
            beginTip("");
            repaintNow();
            byte data[] = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            short entryCount = dis.readShort();
            for (int i = 0; i < entryCount; i++) {
               ( (StatEntry) statEntries.elementAt(i)).value = dis.readInt();
            }
            viewOffX = dis.readShort();
            viewOffY = dis.readShort();
            hero.level = dis.readShort();
            hero.exp = dis.readInt();
            hero.gold = dis.readInt();
            expToNext = dis.readInt();
            hero.hp = dis.readInt();
            hero.maxHp = dis.readInt();
            hero.mp = dis.readInt();
            hero.maxMp = dis.readInt();
            hero.attack = dis.readInt();
            hero.defense = dis.readInt();
            hero.x = dis.readShort();
            hero.y = dis.readShort();
            hero.screenX = dis.readShort();
            hero.screenY = dis.readShort();
            hero.facing = dis.readByte();
            hero.stamina = dis.readInt();
            hero.maxStamina = dis.readInt();

            hero.statPoints = dis.readShort();
            hero.skillPoints = dis.readShort();
            hero.strength = dis.readShort();
            hero.agility = dis.readShort();
            hero.vitality = dis.readShort();
            hero.energy = dis.readShort();

            teleportState = dis.readByte();
            for (int i = 0; i < skillLevels.length; i++) {
               skillLevels[i] = dis.readByte();
            }
            for (int i = 0; i < bag.length; i++) {
               bag[i] = dis.readByte();
            }
            for (int i = 0; i < eq.length; i++) {
               eq[i] = dis.readByte();
            }
            // Names are stored with a one-byte signed length, so a map or script name must be
            // under 128 bytes to be read back.
            byte nbuf[] = new byte[dis.readByte()];
            dis.read(nbuf);
            lastMapName = new String(nbuf);
            byte nb[] = new byte[dis.readByte()];
            dis.read(nb);
            String scriptName = new String(nb);

            // The saved hero and view position is kept for resumeAfterLoad, because loading the
            // map resets both.
            savedOffX = viewOffX;
            savedOffY = viewOffY;
            savedHeroX = hero.x;
            savedHeroY = hero.y;
            savedScreenX = hero.screenX;
            savedScreenY = hero.screenY;
            savedDir = hero.facing;

            returnX = dis.readShort();
            returnY = dis.readShort();
            // teleportState is stored twice, and this second value is the one that stays.
            teleportState = dis.readByte();

            byte b1[] = new byte[dis.readByte()];
            dis.read(b1);
            returnPack = new String(b1);

            byte b2[] = new byte[dis.readByte()];
            dis.read(b2);
            returnScript = new String(b2);

            lineIndex = 0;
            // Queue commands that reload the saved map and its script
            addVar("M" + lastMapName);
            addVar("6" + scriptName);
            dis.close();
            rs.closeRecordStore();
         } catch (Exception e) {
         }
         System.gc();
         scriptMode = 3;
      } else {

         runScript(common, "/start.s");
         scriptMode = 3;
      }

      playMusic("/bg.mid", -1);
   }

   /**
    * Reads a comma separated list of name/description pairs
    * into the two given arrays.
    */
   private void loadTable(String file, int count, String[] names,
                          String[] texts) {
      // Reads comma-terminated fields, even fields into names and odd fields into texts, both at
      // index field / 2; "a,b,c,d," fills names with a and c and texts with b and d. A last field
      // without a comma is dropped.
      String data = pack.loadText(file);
      int p = 0, start = 0;
      for (int i = 0; i < data.length(); i++) {
         if (data.charAt(i) == ',') {
            if (p % 2 == 0) {
               names[p / 2] = data.substring(start, i);
            } else {
               texts[p / 2] = data.substring(start, i);
            }
            p++;
            start = i + 1;
         }
      }
   }

   /**
    * Updates the role label and writes the full game state to record 1 of "S" + saveSlot; every
    * field written here must be read back in the same order by startGame.
    */
   public void saveGame() {
      // Keeps only the first word of the role label, so "abc 4级" becomes "abc 5级" at level 5
      // instead of growing.
      String content = wordAt(name, 1, " ");
      saveRoleName(content + " " + hero.level + "级", true, saveSlot);
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream ds = new DataOutputStream(baos);
         ds.writeShort(statEntries.size());
         for (int i = 0; i < statEntries.size(); i++) {
            ds.writeInt( ( (StatEntry) statEntries.elementAt(i)).value);
         }
         ds.writeShort(viewOffX);
         ds.writeShort(viewOffY);
         ds.writeShort(hero.level);
         ds.writeInt(hero.exp);
         ds.writeInt(hero.gold);
         ds.writeInt(expToNext);
         ds.writeInt(hero.hp);
         ds.writeInt(hero.maxHp);
         ds.writeInt(hero.mp);
         ds.writeInt(hero.maxMp);
         ds.writeInt(hero.attack);
         ds.writeInt(hero.defense);
         ds.writeShort(hero.x);
         ds.writeShort(hero.y);
         ds.writeShort(hero.screenX);
         ds.writeShort(hero.screenY);
         ds.writeByte(hero.facing);
         ds.writeInt(hero.stamina);
         ds.writeInt(hero.maxStamina);
         ds.writeShort(hero.statPoints);
         ds.writeShort(hero.skillPoints);
         ds.writeShort(hero.strength);
         ds.writeShort(hero.agility);
         ds.writeShort(hero.vitality);
         ds.writeShort(hero.energy);
         ds.writeByte(teleportState);
         for (int i = 0; i < skillLevels.length; i++) {
            ds.writeByte(skillLevels[i]);
         }
         for (int i = 0; i < bag.length; i++) {
            ds.writeByte(bag[i]);
         }
         for (int i = 0; i < eq.length; i++) {
            ds.writeByte(eq[i]);
         }
         // Strings are stored as a length byte followed by their bytes in the default encoding.
         ds.writeByte(lastMapName.length());
         ds.write(lastMapName.getBytes());
         ds.writeByte(curScript.length());
         ds.write(curScript.getBytes());
         ds.writeShort(returnX);
         ds.writeShort(returnY);
         ds.writeByte(teleportState);
         ds.writeByte(returnPack.length());
         ds.write(returnPack.getBytes());
         ds.writeByte(returnScript.length());
         ds.write(returnScript.getBytes());

         RecordStore rs = RecordStore.openRecordStore("S" + saveSlot, true);
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
         } else {
            rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
         }
         ds.close();
         rs.closeRecordStore();
      } catch (Exception e) {

      }
   }

   /**
    * Also empties the actor list, so every caller must add the hero again, as loadMap does right
    * after.
    */
   public static void clearCache() {
      actors.removeAllElements();
      names = null;
      cache = null;
      System.gc();
      names = new String[cacheLimit];
      cache = new Image[cacheLimit][1];
      cacheCount = 0;
   }

   /**
    * Returns the frames of a sprite sheet, cutting and caching it on the first request by name;
    * later requests with the same name return the same array.
    */
   public static Image[] cachedImages(PackFile pack, String imageName,
                                      int xsize, int ysize) {
      int index = -1;
      for (int i = 0; i < cacheCount; i++) {
         if (imageName.compareTo(names[i]) == 0) {
            index = i;
            break;
         }
      }
      if (index == -1) {
         names[cacheCount] = imageName;
         cache[cacheCount] = splitImage(pack.loadImage(imageName), xsize,
                                        ysize, -1);
         cacheCount++;
         return cache[cacheCount - 1];
      } else {
         return cache[index];
      }
   }

   /**
    * Opens the store with creation enabled, so a missing store is created empty and reported as
    * false.
    */
   private boolean recordExists(String key) {
      try {
         RecordStore rs = RecordStore.openRecordStore(key, true);
         int count = rs.getNumRecords();
         rs.closeRecordStore();
         if (count <= 0) {
            return false;
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Experience needed to leave the current level: 100, 400 and 1000 for levels 0 to 2, then
    * expToNext scaled by a factor that shrinks with level; levelUp stores the result before
    * raising the level.
    */
   public int calcNextExp() {
      if (hero.level == 0) {
         return 100;
      }
      if (hero.level == 1) {
         return 400;
      }
      if (hero.level == 2) {
         return 1000;
      }
      if (hero.level > 2 && hero.level < 7) {
         // Level 3 with expToNext 1000 gives 1000 * 200 / 105 = 1904.
         return expToNext * (200 - ( (hero.level - 3) * 10)) / 105;
      }
      if (hero.level >= 7 && hero.level <= 10) {
         return expToNext * (170 - ( (hero.level - 6) * 8)) / 105;
      }
      if (hero.level >= 11 && hero.level < 20) {
         return expToNext * (150 - ( (hero.level - 10) * 5)) / 102;
      }
      if (hero.level >= 20 && hero.level < 30) {
         return expToNext * (130 - ( (hero.level - 19) * 2)) / 105;
      }
      // From level 30 on each threshold is 2 percent above the previous one.
      return expToNext * 102 / 100;
   }

   /**
    * Raises max hp and stamina by 5 percent and max magic by 3 percent with integer division, so a
    * max hp of 10 stays 10; all three are refilled, and the hero gains 5 stat points, 1 skill
    * point and 1 hit rate up to 100, then the game is saved.
    */
   public void levelUp() {
      expToNext = calcNextExp();
      hero.maxHp = hero.maxHp * 105 / 100;
      hero.hp = hero.maxHp;

      hero.maxMp = hero.maxMp * 103 / 100;
      hero.mp = hero.maxMp;
      hero.maxStamina = hero.maxStamina * 105 / 100;
      hero.stamina = hero.maxStamina;
      hero.statPoints += 5;
      hero.skillPoints++;
      hero.level++;
      hero.hitRate++;
      if (hero.hitRate > 100) {
         hero.hitRate = 100;
      }
      saveGame();
   }

   /**
    * Enters the loading state and records the pack name for startMap; when the name equals
    * lastMapLoaded the current pack is kept, otherwise effects, tiles, the image cache and all
    * actors are dropped before the new pack is opened.
    */
   public void changeMap(String mapNew) {
      gameState = 13;
      pending = mapNew;
      if (lastMapLoaded.compareTo(mapNew) == 0) {
         return;
      }
      clearEffects(); //Clean up old map data
      clearCache();
      pack = null;
      System.gc();
      lastMapLoaded = mapNew;
      pack = new PackFile(mapNew, true);
   }

   /**
    * The view offset is 0 or negative, so its magnitude over the tile width gives the first
    * visible column; an offset of -40 with 16-pixel tiles gives column 2.
    */
   public final int viewCellX() {
      if (tileW <= 0) {
         return 0;
      }
      return Math.abs(viewOffX) / tileW;
   }

   public final int viewCellY() {
      if (tileH <= 0) {
         return 0;
      }
      return Math.abs(viewOffY) / tileH;
   }

   /**
    * One extra column is drawn for a partly visible tile, except when the map's right edge meets
    * the screen edge; 20 columns of 16 pixels at offset -144 end exactly at 176, giving 11.
    */
   public final int visibleCols() {
      if ( (cols * tileW) + viewOffX == screenW) {
         return screenCols;
      }
      return screenCols + 1;
   }

   public final int visibleRows() {
      if ( (rows * tileH) + viewOffY == screenH) {
         return screenRows;
      }
      return screenRows + 1;
   }

   /**
    * Cells are stored row by row, so cell index = row * cols + col.
    */
   public final byte tileAt(int col, int row, int level) {
      return tileValue( (row * cols) + col, level);
   }

   /**
    * The sign of a cell byte marks a blocking tile and its magnitude is the tile number, so the
    * absolute value is returned; cell 5 on level 1 is read from map[15].
    */
   public final byte tileValue(int cellIndex, int level) {
      return (byte) Math.abs(map[ (cellIndex * 2) + level + 4]);
   }

   /**
    * Returns the byte at readIndex and moves the index on.
    */
   public byte readByte() {
      byte s = map[this.readIndex];
      this.readIndex++;
      return s;
   }

   /**
    * Loads a map from the current pack and its tileset, sets currentStage from the map file name,
    * and may pause the game for a stage purchase. Because the hero is added first, it is always
    * actor 0.
    */
   public boolean loadMap(String fname, String tset) {
      scriptMode = 4;
      try {
         // Files /1.m to /5.m are stages 1 to 5 and /10.m to /16.m are stages 6 to 12; any other
         // name keeps the previous stage.
         if (fname.compareTo("/1.m") == 0) {
            currentStage = 1;
         } else if (fname.compareTo("/2.m") == 0) {
            currentStage = 2;
         } else if (fname.compareTo("/3.m") == 0) {
            currentStage = 3;
         } else if (fname.compareTo("/4.m") == 0) {
            currentStage = 4;
         } else if (fname.compareTo("/5.m") == 0) {
            currentStage = 5;
         } else if (fname.compareTo("/10.m") == 0) {
            currentStage = 6;
         } else if (fname.compareTo("/11.m") == 0) {
            currentStage = 7;
         } else if (fname.compareTo("/12.m") == 0) {
            currentStage = 8;
         } else if (fname.compareTo("/13.m") == 0) {
            currentStage = 9;
         } else if (fname.compareTo("/14.m") == 0) {
            currentStage = 10;
         } else if (fname.compareTo("/15.m") == 0) {
            currentStage = 11;
         } else if (fname.compareTo("/16.m") == 0) {
            currentStage = 12;
         }
         System.out.println("stage: " + currentStage);
         // This only shows the purchase form and pauses the run loop; the map below still loads
         // before the pause takes effect.
         showNextStage();

      } catch (Exception e) {
         System.out.println(e.getMessage());
      }

      viewOffY = 0;
      viewOffX = 0;
      // lastScriptName is the script that issued the load command, which becomes the current map's
      // script.
      curScript = lastScriptName;
      scriptNames = null;
      clearCache();
      System.gc();
      actorCounter = 0;
      actors.addElement(hero);
      hero.reset();
      readIndex = 0;
      int i;
      map = pack.loadBytes(fname);
      // Header values are signed bytes, so columns, rows and tile sizes must stay below 128.
      cols = this.readByte();
      rows = this.readByte();
      tileW = this.readByte();
      tileH = this.readByte();
      readIndex += (cols * rows) * layers;
      byte scriptCount = this.readByte();
      scriptNames = new String[scriptCount];
      scriptCells = new int[scriptCount];
      for (i = 0; i < scriptCount; i++) {
         // The left operand is evaluated first in Java, so the high byte is read before the low
         // byte.
         scriptCells[i] = readByte() << 8 | readByte() & 0xff;
         byte len = this.readByte();
         scriptNames[i] = new String(map, readIndex, len);
         readIndex += len;
      }
      floorTile = this.readByte();
      this.loadTiles(tset);
      tilesetName = tset;
      // Tile sizes are taken from the map header, so loadTiles and these counts must come after
      // the header is read.
      screenCols = screenW / tileW;
      screenRows = screenH / tileH;
      scriptMode = 3;
      return true;
   }

   /**
    * Also drops the tile images, which loadTiles loads again.
    */
   public void clearEffects() {
      effectList.removeAllElements();
      tileImages = null;
      System.gc();
   }

   /**
    * Cuts the tileset into frames of the map's tile size.
    */
   public void loadTiles(String tsetImg) {
      System.gc(); //Get rid of loose images before loading new ones.
      clearEffects();
      tileImages = splitImage(pack.loadImage(tsetImg), tileW, tileH, -1);
      System.gc();
   }

   /**
    * Returns the first script entry placed on the given cell, or -1.
    */
   public int findScriptIndex(int coord) {
      for (int i = 0; i < scriptCells.length; i++) {
         if (coord == scriptCells[i] && scriptNames[i] != null) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Return true if the given key confirms a selection.
    *
    * @param key the key pressed
    */
   public static boolean isActionKey(int key) {
      // Keys -5 and -6, the codes 20 and 22, and the 5 key all count as confirmation.
      if (key != -6 && key != 22 && key != KEY_NUM5 && key != -5 &&
          key != 20) {
         return false;
      }
      return true;
   }

   /**
    * Dispatches a key by gameState; codes -7 and 21 close the open screen in most states, and in
    * play the key only sets flags that handleInput applies at once and on later frames.
    */
   public void keyPressed(int keyCode) {
      if (inputLocked) {
         return;
      }
      if (keyCode == KEY_POUND) {
         keyPound = true;
      }
      switch (gameState) {
         case 11:
            switch (keyCode) {
               case -7:
               case 21: {
                  // Game menu
                  Image[] images = splitImage(common.loadImage("/i.i"), 16, 16, -1);
                  // The game menu images are cut from the common pack each time the menu opens.
                  menuField = new Menu(images, screenW / 2 - 36, screenH - 80, 1, 4);
                  menuField.layout();
                  menuField.cellW = 18;
                  menuField.cellH = 18;
                  menuField.captions = tabArr;
                  menuField.activate();
                  gameState = 16;
                  break;
               }
               case -6:
               case 22: {
                  // System menu
                  String[] items = new String[optionArr.length];
                  for (int i = 0; i < optionArr.length; i++) {
                     items[i] = optionArr[i];
                  }
                  dialogMenu = new Menu(null, items, 22, 12, optionArr.length, 1, 100);
                  updateSoundLabel();
                  dialogMenu.fit();
                  dialogMenu.activate();
                  dialogMenu.setOpaque(true);
                  gameState = 18;
                  break;
               }
               case -5:
               case 20:
               case KEY_NUM5: {
                  // Acts only when the hero is not already in an attack or skill action.
                  if (hero.actionState == 0) {
                     // Talk to the actor in front of the hero
                     if (!canMove(hero) && !tipActive && !blocked
                         && findActor(fightId) != null && blockedId >= 0 && blockedId < cols * rows) {
                        if (findActor(fightId).talkScript != null) {
                           runScript(pack, findActor(fightId).talkScript);
                        }
                        scriptMode = 3;
                     }
                     // Healing kinds 1 and 4 take effect at once when the hero has at least the
                     // magic cost from column 5; every skill then starts action 3 for the duration
                     // in column 9.
                     if (hero.skill >= 0) {
                        int kind = skillValue(hero.skill, 8);
                        int damage = skillDamage(hero.skill);
                        if (hero.mp >= skillValue(hero.skill, 5)) {
                           switch (kind) {
                              case 1:
                                 healHp(damage);
                                 break;
                              case 4:
                                 healHp(damage);
                                 restoreMp(damage);
                                 restoreStamina(damage);
                                 break;
                              default:
                                 break;
                           }
                        }
                        hero.startAction( (byte) 3, skillValue(hero.skill, 9));
                     } else {
                        hero.startAction( (byte) 1, 200);
                     }
                  }
                  return;
               }
               case -4:
               case 5:
               case KEY_NUM6:
                  keyRight = true;
                  break;
               case -3:
               case 2:
               case KEY_NUM4:
                  keyLeft = true;
                  break;
               case -2:
               case 6:
               case KEY_NUM8:
                  keyDown = true;
                  break;
               case -1:
               case 1:
               case KEY_NUM2:
                  keyUp = true;
                  break;
               case KEY_POUND:
                  openInventory();
                  break;
               case KEY_STAR:
                  // Switch to the next learned skill
                  for (int i = 0; i < skillLevels.length; i++) {
                     skillIndex++;
                     if (skillIndex >= skillLevels.length) {
                        skillIndex = 0;
                     }
                     if (skillLevels[skillIndex] > 0) {
                        break;
                     }
                  }
                  hero.skill = skillIndex;
                  // Cuts out only the frame of the new skill for the HUD icon, and messageTimer 0
                  // shows the skill name for the next 20 frames.
                  selectedIcon = splitImage(common.loadImage("/mf.i"), 12, 12, hero.skill)[0];
                  messageTimer = 0;
                  break;
               case KEY_NUM1:
                  keyUp = true;
                  keyLeft = true;
                  break;
               case KEY_NUM3:
                  keyUp = true;
                  keyRight = true;
                  break;
               case KEY_NUM7:
                  keyDown = true;
                  keyLeft = true;
                  break;
               case KEY_NUM9:
                  keyDown = true;
                  keyRight = true;
                  break;
               default:
                  break;
            }
            // The move happens in the same call, so a tap moves the hero at least once even if the
            // key is released before the next frame.
            handleInput();
            idle = 0;
            break;
         case 12:
            scriptMode = 3;
            gameState = 11;
            break;
         case 14:
            // Message menu visible
            endMessage();
            break;
         case 16:
            menuField.keyPressed(keyCode);
            if (keyCode != -7 && keyCode != 21) {
               break;
            }
            menuField = null;
            gameState = 11;
            break;
         case 17: // Stats menu visible
            // The status screen has two views: seven stat rows from offset 0, or three rows from
            // offset 7 together with the upgrade menu, which then takes up and down keys and
            // spends a point on the right key.
            if (statusMenu.visibleRows == 3) {
               if (keyCode == -1 || keyCode == -2 || keyCode == 1 || keyCode == 6) {
                  upgradeMenu.keyPressed(keyCode);
               }
               if (keyCode == -4 || keyCode == 5) {
                  onMenuAction(upgradeMenu, 0, upgradeMenu.getSelected());
               }
            }
            // The action key switches between the two views; a back key frees both menus and
            // reloads the tiles freed when the screen opened.
            if (!isActionKey(keyCode)) {
               if (keyCode != -7 && keyCode != 21) {
                  break;
               }
               statusMenu = null;
               upgradeMenu = null;
               loadTiles(tilesetName);
               gameState = 11;
               break;
            }
            if (statusMenu.visibleRows == 7) {
               statusMenu.visibleRows = 3;
               statusMenu.scrollOffset = 7;
               upgradeMenu.activate();
               break;
            }
            statusMenu.visibleRows = 7;
            statusMenu.scrollOffset = 0;
            statusMenu.activate();
            break;
         case 18: // System menu visible
            dialogMenu.keyPressed(keyCode);
            if (keyCode != -7 && keyCode != 21) {
               break;
            }
            dialogMenu = null;
            gameState = 11;
            break;
         case 24: {
            // Inventory or shop visible
            if (messageMenu != null) {
               messageMenu = null;
               scriptMode = 3;
               shopPanel.activate();
               break;
            }
            if (confirmMenu != null) {
               confirmMenu.keyPressed(keyCode);
               if (keyCode != -7 && keyCode != 21) {
                  break;
               }
               // Closing a confirmation hands focus back to the panel it came from, found by the
               // identity of its label array.
               if (confirmMenu.items.equals(useDropLabels)) {
                  bagMenu.activate();
               } else if (confirmMenu.items.equals(unequipLabelArr)) {
                  equipMenu.activate();
               } else if (confirmMenu.items.equals(buyCancelLabels)) {
                  shopPanel.activate();
               } else if (confirmMenu.items.equals(sellCancelLabels)) {
                  bagMenu.activate();
               }
               confirmMenu = null;
               break;
            }

            if (!shopOpen) {
               if (equipMenu.isActive()) {
                  // The right key moves focus from the equipment panel to the bag.
                  if (keyCode == -4 || keyCode == 5) {
                     bagMenu.activate();
                  }
                  equipMenu.keyPressed(keyCode);
               }
            } else if (shopPanel.isActive()) {
               shopPanel.keyPressed(keyCode);
            }

            if (bagMenu.isActive()) {
               /* Sort the bag, keeping empty slots at the end */
               if (keyCode == KEY_POUND) {
                  for (int i = 0; i < bag.length; i++) {
                     if (bag[i] == -1) {
                        bag[i] = 127;
                     }
                  }
                  for (int r = 0; r < bag.length - 1; r++) {
                     byte min = bag[r];
                     int m = r;
                     for (int s = r + 1; s < bag.length; s++) {
                        if (bag[s] < min) {
                           min = bag[s];
                           m = s;
                        }
                     }
                     bag[m] = bag[r];
                     bag[r] = min;
                  }
                  for (int i = 0; i < bag.length; i++) {
                     if (bag[i] == 127) {
                        bag[i] = -1;
                     }
                  }
                  bagMenu = buildMenu(0);
               }
               bagMenu.keyPressed(keyCode);
            }
            if (keyCode != -7 && keyCode != 21) {
               break;
            }
            // Closing the inventory frees icons and panels, reloads the tiles and returns to play.
            coinIcon = null;
            bagMenu = null;
            equipMenu = null;
            shopPanel = null;
            itemIcons = null;
            shopOpen = false;
            System.gc();
            loadTiles(tilesetName);
            gameState = 11;
            break;
         }
         case 28: { // Skill menu visible
            if (skillInfoMenu != null) {
               if (isActionKey(keyCode)) {
                  // A point is spent only when the status line reads as upgradable; a skill at -1
                  // is raised twice, to 0 and then to 1, so learning it gives level 1.
                  if (hero.skillPoints > 0 && skillInfoMenu.items[0].compareTo(upgradeArr[0]) == 0) {
                     hero.skillPoints--;
                     if (skillLevels[skillMenu.getSelected()] == -1) {
                        skillLevels[skillMenu.getSelected()]++;
                     }
                     skillLevels[skillMenu.getSelected()]++;
                     showSkillInfo();
                  }
                  break;
               }
               if (keyCode != -7 && keyCode != 21) {
                  break;
               }
               skillInfoMenu = null;
               int i = skillMenu.getSelected();
               buildSkillMenu();
               skillMenu.selected = i;
               skillMenu.activate();
               break;
            }
            // After the menu moves the selection, it is replaced by a step along order; with skill
            // 3 selected, which is position 2, a right key selects order[3] = 5.
            skillMenu.keyPressed(keyCode);
            int remapIndex = 0;
            for (int i = 0; i < order.length; i++) {
               if (order[i] == skillMenu.getSelected()) {
                  remapIndex = i;
               }
            }
            if ( (keyCode == -3 || keyCode == 2 || keyCode == 4) && remapIndex > 0) {
               remapIndex--;
            }
            if ( (keyCode == -4 || keyCode == 5 || keyCode == 6) && remapIndex < order.length - 1) {
               remapIndex++;
            }
            skillMenu.selected = order[remapIndex];
            if (keyCode != -7 && keyCode != 21) {
               break;
            }
            skillMenu = null;
            skillBackground = null;
            lockIcon = null;
            System.gc();
            loadTiles(tilesetName);
            gameState = 11;
            break;
         }
         case 38:
            charMenu.keyPressed(keyCode);
            if (keyCode != -7 && keyCode != 21) {
               break;
            }
            charMenu = null;
            // Closing the character list returns to the main menu state.
            gameState = 104;
            break;
         case 39:
            buyMenu.keyPressed(keyCode);
            // Only code 21 closes the buy menu, and focus goes back to the bag.
            if (keyCode == 21) {
               buyMenu = null;
               gameState = 24;
               bagMenu.activate();
            }
            repaint();
            break;
         // Any key on the title screen builds the main menu.
         case 101:
            // Open main menu
            modeMenu = new Menu(null, mainMenuArr, 23, 22, mainMenuArr.length, 1, 64);
            modeMenu.style = 1;
            modeMenu.fit();
            gameState = 104;
            repaint();
            break;
         case 102:
            // Help or about text open
            popupField.keyPressed(keyCode);
            // The action key returns focus to the main menu and the back key drops the popup; both
            // end in state 104.
            if (isActionKey(keyCode)) {
               modeMenu.activate();
               gameState = 104;
            }
            if (keyCode == -7 || keyCode == 21) {
               popupField = null;
               gameState = 104;
            }
            repaint();
            break;
         case 104:
            modeMenu.keyPressed(keyCode);
            sel = modeMenu.getSelected();
            switch (keyCode) {
               case -7:
               case 21:
                  gameState = 101;
                  return;
               case -6:
               case -5:
               case 20:
               case 22:
               case KEY_NUM5:
                  switch (sel) {
                     case 0:
                        openCharMenu();
                        gameState = 38;
                        break;
                     case 1:
                     case 2: {
                        // Entries 1 and 2 select helpTexts 0 and 1.
                        String[] str = wrapLines(helpTexts[sel - 1], screenW - 10);
                        popupField = new Menu(null, str, -2, 5, 7, 1, screenW);
                        popupField.titled = false;
                        popupField.textColor = 0xffffff;
                        popupField.framed = false;
                        popupField.closeOnKey = true;
                        gameState = 102;
                        break;
                     }
                     case 3:
                        // State -1 stops the repaint below once the exit has been requested.
                        gameState = -1;
                        AppHost.exit();
                        return;
                     default:
                        break;
                  }
                  repaint();
                  if (gameState != -1) {
                     serviceRepaints();
                  }
                  return;
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Lists "new role" first and then every "RLS" record in id order, so list position i is record
    * id i, which saveSlot relies on; at most four rows are visible.
    */
   private void openCharMenu() {
      String[] s = new String[1];
      s[0] = "新建角色";
      try {
         RecordStore rs = RecordStore.openRecordStore("RLS", true);
         if (rs.getNumRecords() > 0) {
            s = new String[rs.getNumRecords() + 1];
            s[0] = "新建角色";
            for (int i = 0; i < rs.getNumRecords(); i++) {
               byte data[] = rs.getRecord(i + 1);
               ByteArrayInputStream bis = new ByteArrayInputStream(data);
               s[i + 1] = new DataInputStream(bis).readUTF();
            }
         }
         rs.closeRecordStore();
      } catch (Exception e) {}
      int maxCount = s.length;
      if (maxCount > 4) {
         maxCount = 4;
      }
      charMenu = new Menu("选择角色", s, 0, 0, maxCount, 1, screenW - 40);
      charMenu.style = 1;
      charMenu.fit();
      charMenu.activate();
   }

   /**
    * The user has let go of a key, so the input flags are cleared.
    */
   protected void keyReleased(int keyCode) {
      keyPound = false;
      keyRight = false;
      keyLeft = false;
      keyDown = false;
      keyUp = false;
      keyStar = false;
      switch (keyCode) {
         case -4:
         case 5:
         case KEY_NUM6:
            keyRight = false;
            break;
         case -3:
         case 2:
         case KEY_NUM4:
            keyLeft = false;
            break;
         case -2:
         case 6:
         case KEY_NUM8:
            keyDown = false;
            break;
         case -1:
         case 1:
         case KEY_NUM2:
            keyUp = false;
            break;
         case KEY_POUND:
            keyPound = false;
            break;
         case KEY_STAR:
            keyStar = false;
            break;
         case KEY_NUM1:
            keyUp = false;
            keyLeft = false;
            break;
         case KEY_NUM3:
            keyUp = false;
            keyRight = false;
            break;
         case KEY_NUM7:
            keyDown = false;
            keyLeft = false;
            break;
         case KEY_NUM9:
            keyDown = false;
            keyRight = false;
            break;
         default:
            break;
      }
   }

   /**
    * Scales amount by base plus a random value between -(max - 1) and max - 1 percent; amount 50,
    * base 60, max 30 gives 15 to 44.
    */
   private int randomPercent(int amount, int base, int max) {
      return Math.abs(amount * (base + rand.nextInt() % max) / 100);
   }

   /**
    * Resolves a hit between the given actor and the actor it touches.
    *
    * @param attacker the actor whose attack is over
    */
   public void attackMonster(Actor attacker) {
      // A copy with double speed checks twice as far ahead without moving the attacker.
      Actor probe = new Actor(attacker);
      probe.speed *= 2;
      if (!canMove(probe) && fightId > 0) {
         Actor f = findActor(fightId);
         if (probe.kind == 1 && fightId > 0) {
            if (f.attack > 0) {
               f.onHit();
            }
            // The roll is 1 to 100, so a hit rate of 70 hits about 70 percent of the time.
            if (Math.abs(rand.nextInt() % 100) + 1 <= hero.hitRate) {
               f.hp -= hero.attack;
            }
            if (f.hp <= 0) {
               killMonster(f, fightId);
            }
         } else if (hero.hp >= 0 && !blocked) {
            vibrate();
            // Damage is attack minus defense, or a third of attack when defense is higher; attack
            // 20 against defense 25 deals 6.
            int damage = f.attack - hero.defense;
            if (damage <= 0) {
               damage = f.attack / 3;
            }
            // nextInt() % 2 is -1, 0 or 1, and only 1 skips the hit, so about three hits in four
            // land.
            if (rand.nextInt() % 2 != 1) {
               hero.hp -= damage;
            }
            // Only hp below 0 ends the game, so exactly 0 leaves the hero standing.
            if (hero.hp < 0) {
               menuField = null;
               showEndForm();
            }
         }
      }
   }

   /**
    * Gives the loot and experience of a killed monster and removes it.
    */
   public void killMonster(Actor monster, int id) {
      // A roll of 0 to 5 drops gold, 6 drops an item and 7 to 9 drop nothing.
      int roll = Math.abs(rand.nextInt() % 10);
      if (roll <= 5) {
         int val = randomPercent(monster.attack, 60, 30);
         // The hero receives half of the rolled value.
         hero.gold += val / 2;
         messageTimer = 20;
         lootText = "得到:" + val + "金币";
      } else if (roll == 6) {
         int done = 0;
         int index = 0;
         int category = 0;
         // Pick a random item no more than 3 levels above the hero
         while (done == 0) {
            category = Math.abs(rand.nextInt() % categorySizes.length);
            index = Math.abs(rand.nextInt() % categorySizes[category]);
            if (armValue(itemIndex(category, index), 3) - hero.level <= 3) {
               done = 1;
            }
         }
         addToBag( (byte) itemIndex(category, index), false);
         messageTimer = 20;
         lootText = "得到:" + itemNameArr[itemIndex(category, index)];
      }

      // Experience gained is a quarter of the monster's max hp, for example 30 for a monster with
      // 120.
      hero.exp += monster.maxHp / 4;
      if (monster != null) {
         runScript(pack, monster.deathScript);
      }
      monster.skill = -1;
      Effect fx = new Effect( (byte) 0, monster, this, monster.x + monster.width / 2,
                             monster.y + monster.height / 2);
      effectList.addElement(fx);
      hero.actionState = 0;
      removeActor(id);
      // Checked after the kill, so one kill can raise at most one level.
      if (hero.exp >= calcNextExp()) {
         levelUp();
         showMessage("升级至:" + hero.level, 500, false);
      }
   }

   /**
    * Turns a category and index into a flat item id; category 1, index 2 gives 7 + 2 = 9.
    */
   private int itemIndex(int typeIndex, int idx) {
      int counter = 0;
      for (int i = 0; i < typeIndex; i++) {
         counter += categorySizes[i];
      }
      return counter + idx;
   }

   /**
    * Reads value sidx of item idx as a signed 16-bit number; the offset skips the two count bytes,
    * so item 3, value 2 is at 3 * 20 + 2 * 2 + 2 = 66. The table depends on the static shopMode
    * and priceMode, which keep whatever the last shop screen set.
    */
   public static int armValue(int idx, int sidx) {
      if (shopMode == 1) {
         if (priceMode == 2) {
            int idx1 = idx * armStride * armStrideBytes + sidx * armStrideBytes +
               1 * armStrideBytes;
            return armData[idx1] << 8 | armData[idx1 + 1] & 0xff;
         }
         int idx0 = idx * armStride * armStrideBytes + sidx * armStrideBytes +
            1 * armStrideBytes;
         return armData2[idx0] << 8 | armData2[idx0 + 1] & 0xff;
      }
      int idx2 = idx * armStride * armStrideBytes + sidx * armStrideBytes +
         1 * armStrideBytes;
      return armData[idx2] << 8 | armData[idx2 + 1] & 0xff;
   }

   /**
    * Same layout for skills: column 1 equal to 2 adds damage to displayed attack, 2 is a
    * prerequisite skill or 999 for none, 3 the required level, 4 the max level, 5 the magic cost,
    * 6 the base amount, 7 the growth percent, 8 the kind and 9 the action duration.
    */
   public static int skillValue(int index, int statIdx) {
      int idx = index * statStride * statStrideBytes + statIdx * statStrideBytes +
         1 * statStrideBytes;
      return skillData[idx] << 8 | skillData[idx + 1] & 0xff;
   }

   /**
    * Eight skill icons at fixed positions with 15-pixel cells; the skill screen's key handler
    * remaps its selection through order.
    */
   private void buildSkillMenu() {
      Image[] t = splitImage(common.loadImage("/mf.i"), 12, 12, -1);
      int[] nums = new int[8];
      for (int i = 0; i < nums.length; i++) {
         nums[i] = 0xf;
      }
      skillMenu = new Menu(t, 0, 0, 8, 1);
      skillMenu.setCells(iconXs, iconYs, nums, nums);
      skillMenu.layout();
      skillMenu.framed = false;
      skillMenu.freeLayout = true;
      skillMenu.setOpaque(true);
      skillMenu.activate();
   }

   private String[] heroStatLines() {
      String[] items = new String[statusArr.length];
      items[0] = statusArr[0] + ":" + hero.level;
      items[1] = statusArr[1] + ":" + hero.exp;
      items[2] = statusArr[2] + ":" + calcNextExp();
      items[3] = statusArr[3] + ":" + hero.hp + "/" + hero.maxHp;
      items[4] = statusArr[4] + ":" + hero.mp + "/" + hero.maxMp;
      items[5] = statusArr[5] + ":" + hero.stamina + "/" + hero.maxStamina;
      int bonus = 0;
      if (skillValue(hero.skill, 1) == 2) {
         bonus = skillDamage(hero.skill);
      }
      // Damage is shown as 80 to 120 percent of attack plus the skill bonus; attack 50 with no
      // bonus shows 40-60.
      items[6] = statusArr[6] + ":" + ( (hero.attack * 80 / 100) + bonus) + "-" +
         ( (hero.attack * 120 / 100) + bonus);
      items[7] = statusArr[7] + ":" + hero.defense;
      items[8] = statusArr[8] + ":" + hero.hitRate + "%";
      items[9] = statusArr[9] + ":" + hero.statPoints;
      return items;
   }

   private String[] upgradeLines() {
      String[] items = new String[attrArr.length];
      items[0] = attrArr[0] + " - " + hero.strength;
      items[1] = attrArr[1] + " - " + hero.agility;
      items[2] = attrArr[2] + " - " + hero.vitality;
      items[3] = attrArr[3] + " - " + hero.energy;
      return items;
   }

   /**
    * Passes through the loading state while panels are built and frees the map tiles to save
    * memory; the coin icon and the equipment panel are only built when no shop is open.
    */
   private void openInventory() {
      gameState = 13;
      tileImages = null;
      System.gc();
      if (!shopOpen) {
         coinIcon = common.loadImage("/p.i");
      }
      itemIcons = splitImage(common.loadImage("/a.i"), 16, 16, -1);
      bagMenu = buildMenu(0);

      if (!shopOpen) {
         equipMenu = buildEquipMenu();
      }
      gameState = 24;
   }

   public void onMenuAction(Object source, int code, int actionType) {
      // Buy menu of shop mode 1; the item is the one selected in the shop panel.
      if (source == buyMenu) {
         int i = shopPanel.getSelected();
         byte itemId = shopItems[i];
         switch (actionType) {
            case 0:
               // Buy by text message
               switch (i) {
                  case 0:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到3个小红瓶，继续游戏！")) {
                        for (int j = 0; j < 3; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 1:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个大红瓶，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 2:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到3个小蓝瓶，继续游戏！")) {
                        for (int j = 0; j < 3; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 3:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个大蓝瓶，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 4:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个回复剂，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 5:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个回城卷轴，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 6:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个辨视卷轴，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 7:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个兽皮盔，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 8:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个青铜盔，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 9:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个黄金盔，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 10:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个祝福头巾，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 11:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个地狱头巾，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 12:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个圣灵头巾，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 13:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到3个毁灭符，继续游戏！")) {
                        for (int j = 0; j < 3; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 14:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到2个法术符，继续游戏！")) {
                        for (int j = 0; j < 2; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 15:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个众神符，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 16:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到4个短木杖，继续游戏！")) {
                        for (int j = 0; j < 4; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 17:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到2个长木杖，继续游戏！")) {
                        for (int j = 0; j < 2; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 18:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到2个神木杖，继续游戏！")) {
                        for (int j = 0; j < 2; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 19:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个暗羽杖，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 20:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到2个神龙杖，继续游戏！")) {
                        for (int j = 0; j < 2; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 21:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个天赐杖，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 22:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到4个皮甲，继续游戏！")) {
                        for (int j = 0; j < 4; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 23:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到2个青铜铠甲，继续游戏！")) {
                        for (int j = 0; j < 2; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 24:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到2个玫瑰法衣，继续游戏！")) {
                        for (int j = 0; j < 2; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 25:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个精灵法衣，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 26:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到2个圆木盾，继续游戏！")) {
                        for (int j = 0; j < 2; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 27:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到4个三角盾，继续游戏！")) {
                        for (int j = 0; j < 4; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 28:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到2个青铜盾，继续游戏！")) {
                        for (int j = 0; j < 2; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 29:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个魔石盾，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 30:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个守护盾，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 31:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个魔龙盾，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 32:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到1个粗布靴，继续游戏！")) {
                        addToBag(itemId, false);
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 33:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到3个合金靴，继续游戏！")) {
                        for (int j = 0; j < 3; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  case 34:
                     if (sendSms("00000000000",
                           "YXG15 F2008 短信购买 得到2个黄金靴，继续游戏！")) {
                        for (int j = 0; j < 2; j++) {
                           addToBag(itemId, false);
                        }
                        bagMenu.icons = imagesFor(bag);
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 1:
               // Buy with gold
               if (hero.gold - armValue(itemId, 2) >= 0) {
                  hero.gold -= armValue(itemId, 2);
                  addToBag(itemId, true);
                  bagMenu.icons = imagesFor(bag);
                  break;
               }
               showMessage("您的金币不够，请用短信充值，1元300钱！", 2000, false);
               break;
            case 2:
               // Buy gold by text message
               if (sendSms("00000000000",
                           "YXG15 F2008 金币充值 金币充值成功，继续游戏！")) {
                  // A successful send adds 300 gold.
                  hero.gold += 300;
                  showMessage("短信充值成功!充值300钱!", 2000, false);
               }
               AppHost.display.setCurrent(this);
               break;
            default:
               break;
         }
         // Every buy choice closes the buy menu and returns focus to the shop panel in state 24.
         buyMenu = null;
         confirmMenu = null;
         shopPanel.activate();
         gameState = 24;
      }
      if (source == menuField) {
         switch (actionType) {
            case 0: { // 人物
               // Status screen; map tiles are freed while it is open and reloaded when it closes.
               tileImages = null;
               System.gc();
               statusMenu = new Menu(null, heroStatLines(), 5, 4, 7, 1, screenW - 8);
               statusMenu.setOpaque(true);
               statusMenu.textColor = 0xffffff;
               statusMenu.framed = false;
               upgradeMenu = new Menu(null, upgradeLines(), 0, 63, 4, 1, 60);
               upgradeMenu.setOpaque(true);
               upgradeMenu.framed = false;
               gameState = 17;
               break;
            }
            case 1: // 装备
               openInventory();
               break;
            case 2: // 技能
               tileImages = null;
               System.gc();
               skillBackground = common.loadImage("/sk.i");
               buildSkillMenu();
               lockIcon = common.loadImage("/mk.i");
               gameState = 28;
               break;
            case 3: { // 任务
               gameState = 11;
               // Runs the quest script from the common pack.
               runScript(common, "/ms.s");
               break;
            }
            default:
               break;
         }
         // The game menu is freed after any choice.
         menuField.icons = null;
         menuField = null;
         System.gc();
      } else if (source == dialogMenu) {
         switch (actionType) {
            case 0:
               // The message is painted before saving so it shows while the save blocks.
               showMessage("正在保存数据...", 5000, false);
               repaintNow();
               saveGame();
               showQuitForm();
               break;
            case 1:
               if (soundEnabled == 1) {
                  setSound(false);
               } else {
                  setSound(true);
               }
               updateSoundLabel();
               break;
            case 2:
               dialogMenu = null;
               gameState = 11;
               break;
            default:
               break;
         }
      } else if (source == upgradeMenu && hero.statPoints > 0) {
         // Spend one attribute point
         switch (upgradeMenu.getSelected()) {
            case 0:
               hero.attack = hero.attack * 103 / 100;
               hero.strength++;
               break;
            case 1:
               hero.defense = hero.defense * 104 / 100;
               if (hero.hitRate < 100) {
                  hero.hitRate++;
               }
               hero.agility++;
               break;
            case 2:
               hero.maxStamina = hero.maxStamina * 103 / 100;
               hero.maxHp = hero.maxHp * 103 / 100;
               hero.vitality++;
               break;
            case 3:
               hero.maxMp = hero.maxMp * 104 / 100;
               hero.energy++;
               break;
            default:
               break;
         }
         hero.statPoints--;
         // Rows are rebuilt so the screen shows the new values.
         statusMenu.items = heroStatLines();
         upgradeMenu.items = upgradeLines();
      } else if (source == charMenu) {
         if (charMenu.getSelected() == 0) {
            // New role: a form asks for a name of up to 10 characters, and commandAction stores
            // it.
            Form f = new Form("新建角色");
            nameField = new TextField("输入玩家名字:", "", 10, TextField.ANY);
            f.append(nameField);
            cmdOk = new Command("确定", Command.SCREEN, 0);
            backCommand = new Command("返回", Command.BACK, 0);
            f.addCommand(cmdOk);
            f.addCommand(backCommand);
            f.setCommandListener(this);
            AppHost.display.setCurrent(f);
         } else {
            // An existing role: its list position is the save slot, and the game continues from
            // the save when that store has a record.
            saveSlot = charMenu.getSelected();
            hasSave = recordExists("S" + saveSlot);
            name = charMenu.items[saveSlot];
            charMenu = null;
            backgroundImage = null;
            modeMenu = null;
            System.gc();
            startGame(hasSave);
            // State 99 has no case in run or paint, so the screen keeps its last frame until the
            // queued script sets another state.
            gameState = 99;
         }
      } else if (source == shopPanel) {
         if (shopMode == 1) {
            // Code -2 hands focus to the bag; other codes open details for the selected item.
            if (code == -2) {
               bagMenu.activate();
            } else if (code >= 0 && shopPanel.getSelected() >= 0 &&
                       shopPanel.getSelected() < shopPanel.icons.length) {
               showItemDetail(shopPanel.getSelected());
            }
         } else if (code == -2) {
            bagMenu.activate();
         } else if (code >= 0 && shopIdArr[shopPanel.getSelected()] >= 0) {
            showItemDetail(shopIdArr[shopPanel.getSelected()]);
         }
      } else if (source == bagMenu) {
         // Code -1 hands focus back to the equipment panel, or to the shop panel while a shop is
         // open.
         if (code == -1) {
            if (!shopOpen) {
               equipMenu.activate();
            } else {
               shopPanel.activate();
            }
         } else if (code >= 0 && bag[bagMenu.getSelected()] >= 0) {
            showItemDetail(bag[bagMenu.getSelected()]);
         }
      } else if (source == equipMenu) {
         if (eq[equipMenu.getSelected()] >= 0) {
            showItemDetail(eq[equipMenu.getSelected()]);
         }
      } else if (source == skillMenu) {
         showSkillInfo();
      } else if (source == confirmMenu) {
         switch (confirmMenu.getSelected()) {
            case 0:
               if (confirmMenu.items.equals(useDropLabels)) {
                  // Use or equip the selected bag item
                  int sel = bagMenu.getSelected();
                  // Items whose category has no equipment slot are used up; equipment needs the
                  // level in column 3, and an equipped item in the same slot swaps back into the
                  // bag with its bonuses removed.
                  int bIdx = equipSlotOf(categoryOf(bag[sel]));
                  // The id is kept before the slot changes, so the kind checks below still see the
                  // used item.
                  byte used = bag[sel];
                  if (bIdx < 0) {
                     applyItem(bag[sel], 1);
                     bag[sel] = -1;
                     bagMenu.icons[sel] = null;
                  } else if (hero.level < armValue(bag[sel], 3)) {
                     showMessage("等级未达到", 1000, false);
                  } else {
                     byte ob = -1;
                     Image oi = null;
                     if (eq[bIdx] > 0) {
                        ob = eq[bIdx];
                        oi = equipMenu.icons[bIdx];
                     }

                     eq[bIdx] = bag[sel];
                     equipMenu.icons[bIdx] = bagMenu.icons[sel];
                     applyItem(bag[sel], 1);

                     if (ob >= 0) {
                        bag[sel] = ob;
                        bagMenu.icons[sel] = oi;
                        applyItem(ob, -1);
                     } else {
                        bag[sel] = -1;
                        bagMenu.icons[sel] = null;
                     }
                  }
                  confirmMenu = null;
                  bagMenu.activate();
                  // Kind 5 in column 0 clears the old return point, places a new portal at the
                  // hero and closes the inventory with key 21.
                  if (armValue(used, 0) == 5) {
                     teleportState = -1;
                     returnY = -1;
                     returnX = -1;
                     triggerPending();
                     keyPressed(21);
                  }
                  // Kind 6 shows the mini map for 3000 ms and closes the inventory.
                  if (armValue(used, 0) == 6) {
                     miniMapTime = 0L;
                     keyPressed(21);
                  }
                  break;
               }
               if (confirmMenu.items.equals(unequipLabelArr)) {
                  // Unequip item
                  int sel = equipMenu.getSelected();
                  // Unequipping only happens when the bag has a free slot, and the icon moves with
                  // the item.
                  int b = addToBag(eq[sel], false);
                  if (b >= 0) {
                     applyItem(eq[sel], -1);
                     eq[sel] = -1;
                     bagMenu.icons[b] = equipMenu.icons[sel];
                     equipMenu.icons[sel] = null;
                  }
                  confirmMenu = null;
                  equipMenu.activate();
                  break;
               }
               if (confirmMenu.items.equals(buyCancelLabels)) {
                  // Shop mode 1 opens a menu of payment choices with their prices instead of
                  // buying at once.
                  if (shopMode == 1) {
                     // Offer the payment choices
                     int sel = shopPanel.getSelected();
                     String[] tmp = new String[shopArr.length];
                     for (int i = 0; i < shopArr.length; i++) {
                        if (i == 0) {
                           tmp[i] = shopArr[i] + buyPriceArr[sel];
                        }
                        if (i == 1) {
                           tmp[i] = shopArr[i] + armValue(sel, 2) + "金币1个";
                        }
                        if (i == 2) {
                           tmp[i] = shopArr[i] + "1元300金币";
                        }
                     }
                     buyMenu = new Menu(null, tmp, -2, 10, shopArr.length, 1,
                                        screenW - 20);
                     buyMenu.fit();
                     buyMenu.activate();
                     buyMenu.setOpaque(true);
                     buyMenu.layout();
                     gameState = 39;
                     break;
                  }
                  byte itemId = shopIdArr[shopPanel.getSelected()];
                  if (hero.gold >= armValue(itemId, 2)) {
                     // Gold is taken only when a bag slot was found.
                     if (addToBag(itemId, false) >= 0) {
                        hero.gold -= armValue(itemId, 2);
                     }
                     bagMenu.icons = imagesFor(bag);
                  } else {
                     showMessage("金钱不足！", 500, false);
                  }
                  confirmMenu = null;
                  shopPanel.activate();
                  break;
               }
               if (confirmMenu.items.equals(sellCancelLabels)) {
                  int sel = bagMenu.getSelected();
                  // Selling returns half the price in column 2.
                  hero.gold += armValue(bag[sel], 2) / 2;
                  bag[sel] = -1;
                  bagMenu.icons[sel] = null;
                  confirmMenu = null;
                  bagMenu.activate();
               }
               break;
            // The second choice drops or cancels: a dropped bag or equipment item is cleared
            // together with its icon.
            case 1:
               if (confirmMenu.items.equals(useDropLabels)) {
                  bag[bagMenu.getSelected()] = -1;
                  bagMenu.icons[bagMenu.getSelected()] = null;
                  bagMenu.activate();
               } else if (confirmMenu.items.equals(unequipLabelArr)) {
                  eq[equipMenu.getSelected()] = -1;
                  equipMenu.icons[equipMenu.getSelected()] = null;
                  equipMenu.activate();
               } else if (confirmMenu.items.equals(buyCancelLabels)) {
                  shopPanel.activate();
               } else if (confirmMenu.items.equals(sellCancelLabels)) {
                  bagMenu.activate();
               }
               confirmMenu = null;
               break;
            default:
               break;
         }
      }
   }

   /**
    * Returns the equipment slot whose category matches, or -1.
    */
   private int equipSlotOf(int category) {
      for (int i = 0; i < equipIdArr.length; i++) {
         if (category == equipIdArr[i]) {
            return i;
         }
      }
      return -1;
   }

   // Applies (sign 1) or removes (sign -1) the bonuses of an item
   private void applyItem(int itemId, int sign) {
      if (armValue(itemId, 1) == 0) {
         healHp(sign * armValue(itemId, 4));
         restoreMp(sign * armValue(itemId, 5));
         restoreStamina(sign * armValue(itemId, 9));
      } else {
         hero.maxHp += sign * armValue(itemId, 4);
         hero.maxMp += sign * armValue(itemId, 5);
         hero.maxStamina += sign * armValue(itemId, 9);
      }
      hero.attack += sign * armValue(itemId, 6);
      hero.defense += sign * armValue(itemId, 7);
      hero.hitRate += sign * armValue(itemId, 8);
      if (hero.hitRate > 100) {
         hero.hitRate = 100;
      }
   }

   /**
    * Checks in order: a level below column 3 means cannot upgrade, a skill level at column 4 means
    * maximum, a prerequisite in column 2 (999 for none) that is not learned means cannot, and
    * otherwise the skill can be upgraded.
    */
   private String skillStatus(int idx) {
      if (hero.level < skillValue(idx, 3)) {
         return upgradeArr[2];
      }

      if (skillLevels[idx] >= skillValue(idx, 4)) {
         return upgradeArr[1];
      }

      int val = skillValue(idx, 2);

      if (val != 999 && skillLevels[val] <= 0) {
         return upgradeArr[2];
      }

      return upgradeArr[0];
   }

   /**
    * Compounds the base amount in column 6 by the growth percent in column 7 for each level above
    * 1; base 20 with 10 percent at level 3 gives 22, then 24.
    */
   public int skillDamage(int row) {
      int amount = skillValue(row, 6);
      for (int i = 1; i < skillLevels[row]; i++) {
         amount = amount * (100 + skillValue(row, 7)) / 100;
      }
      return amount;
   }

   /**
    * Show skill info menu
    */
   private void showSkillInfo() {
      int i = skillMenu.getSelected();
      String info = "";
      String[] infoMenu = new String[1];

      // A skill with a description shows only that text; otherwise learned skills show their level
      // and locked ones a second row with the required level, followed by cost and effect.
      if (skillDescArr[i].length() > 1) {
         info += skillDescArr[i];
         infoMenu[0] = skillStatus(i);
      } else {
         if (skillLevels[i] > 0) {
            infoMenu[0] = skillStatus(i);
            info += skillArr[1] + ":" + skillLevels[i] + "\n";
         } else {
            infoMenu = new String[2];
            infoMenu[0] = skillStatus(i);
            infoMenu[1] = skillArr[0] + ":" + skillValue(i, 3);
         }

         if (skillValue(i, 5) > 0) {
            info += skillArr[3] + ":" + skillValue(i, 5);
         }
         int type = skillValue(i, 8);
         if (type <= 0 && skillValue(i, 6) > 0) {
            info += "\n" + skillArr[4] + ":" + skillDamage(i);
         } else if (type == 1 && skillValue(i, 6) > 0) {
            info += "\n" + skillArr[5] + ":" + skillDamage(i);
         } else if (type == 2 && skillValue(i, 6) > 0) {
            info += "\n" + skillArr[6] + ":" + skillDamage(i);
         } else if (type == 3 && skillValue(i, 6) > 0) {
            info += "\n" + skillArr[7] + ":" + skillDamage(i);
         } else if (type == 4 && skillValue(i, 6) > 0) {
            info += "\n" + skillArr[8] + ":" + skillDamage(i);
         }
      }

      skillInfoMenu = new Menu(skillNameArr[i] + "\n" + info, infoMenu, 0, 0, infoMenu.length, 1, screenW - 16);
      skillInfoMenu.textColor = 0xffffff;
      skillInfoMenu.setOpaque(true);
      skillInfoMenu.fit();
      skillInfoMenu.selected = -1;
      skillInfoMenu.activate();
   }

   /**
    * Builds the confirmation for an item: the labels depend on the focused panel and whether a
    * shop is open, and selling sets priceMode 2, which halves the shown price and selects the main
    * table in armValue.
    */
   private void showItemDetail(int itemId) {
      String[] items;
      priceMode = 1;
      if (bagMenu.isActive()) {
         if (!shopOpen) {
            items = useDropLabels;
         } else {
            items = sellCancelLabels;
            priceMode = 2;
         }
      } else if (!shopOpen) {
         items = unequipLabelArr;
      } else {
         items = buyCancelLabels;
      }
      String info = "";
      // Only positive values are listed, for example "等级要求:5" and "增加防御:8"; when none are, the
      // item's description is shown instead.
      for (int i = 0; i < itemStatIdx.length; i++) {
         int pts = armValue(itemId, itemStatIdx[i]);
         if (pts > 0) {
            info += itemStatLabels[itemStatIdx[i] - 3] + ":" + pts + "\n";
         }
      }
      String statInfo;
      if (info.length() <= 1) {
         statInfo = itemDescArr[itemId];
      } else {
         statInfo = info.substring(0, info.length() - 1);
      }
      String nameinfo;
      if (!shopOpen) {
         nameinfo = itemNameArr[itemId] + '\n' + statInfo;
      } else if (shopMode == 1) {
         if (priceMode == 2) {
            nameinfo = itemNameArr[itemId] + "\n" + "价格:" + armValue(itemId, 2) / priceMode +
               "金币" + '\n' + statInfo;
         } else {
            nameinfo = armNameArr[itemId] + "\n" + "价格:" +
               buyPriceArr[itemId] + '\n' + statInfo;
         }
      } else {
         nameinfo = itemNameArr[itemId] + "\n" + "价格:" + armValue(itemId, 2) / priceMode +
            "金币" + '\n' + statInfo;
      }
      confirmMenu = new Menu(nameinfo, items, 0, 0, 2, 1, screenW - 16);
      confirmMenu.fit();
      confirmMenu.layout();
      confirmMenu.style = 1;
      confirmMenu.activate();
   }

   /** Restores hero health, capped at the maximum */
   public void healHp(int i) {
      hero.hp += i;
      if (hero.hp > hero.maxHp) {
         hero.hp = hero.maxHp;
      }
   }

   /** Restores hero stamina, capped at the maximum */
   public void restoreStamina(int i) {
      hero.stamina += i;
      if (hero.stamina > hero.maxStamina) {
         hero.stamina = hero.maxStamina;
      }
   }

   /** Restores half the given amount of magic, capped at the maximum */
   public void restoreMp(int i) {
      // Only half the amount is added, so a full restore of max magic 80 adds 40.
      hero.mp += i / 2;
      if (hero.mp > hero.maxMp) {
         hero.mp = hero.maxMp;
      }
   }

   /**
    * Repaints the canvas immediately.
    */
   public void repaintNow() {
      // serviceRepaints blocks until the pending paint has finished.
      repaint();
      serviceRepaints();
   }

   /**
    * Handle user key press input
    */
   public void handleInput() {
      // Diagonals are checked first and take codes 5 to 8; single keys take 1 to 4.
      if (keyUp && keyLeft) {
         moveHero(5);
      } else if (keyUp && keyRight) {
         moveHero(6);
      } else if (keyDown && keyLeft) {
         moveHero(7);
      } else if (keyDown && keyRight) {
         moveHero(8);
      } else if (keyDown) {
         moveHero(3);
      } else if (keyUp) {
         moveHero(1);
      } else if (keyRight) {
         moveHero(2);
      } else if (keyLeft) {
         moveHero(4);
      } else if (keyStar) {
         idle++;
      }
      hero.update();
   }

   /**
    * Moves an active actor toward the hero when close, otherwise wanders.
    * Returns true if the actor is touching the actor being fought.
    */
   public boolean updateActor(Actor body) {
      body.update();
      if (!body.active) {
         return false;
      }
      // Distances are in whole tiles, so an actor in the same tile column and row turns toward
      // neither axis.
      int dist = Math.abs(body.x - hero.x) / tileW;
      int ydist = Math.abs(body.y - hero.y) / tileH;
      byte tmp = body.facing;
      if (dist <= 2 && dist > 0) {
         if (body.x > hero.x) {
            body.setDirection(2);
         } else if (body.x < hero.x) {
            body.setDirection(4);
         }
      } else if (ydist <= 2 && ydist > 0) {
         if (body.y > hero.y) {
            body.setDirection(3);
         } else if (body.y < hero.y) {
            body.setDirection(1);
         }
      }
      if (!canMove(body)) {
         // collided is only set when this actor ran into the hero; with an actor to fight it
         // attacks about 1 time in 6, since only positive values give remainder 1.
         if (!blocked && collided) {
            if (fightId > 0) {
               if (rand.nextInt() % 3 == 1 && body.attack > 0) {
                  body.startAction( (byte) 1, 200);
               }
               return true;
            }
            body.facing = tmp;
            randomTurn(body, 1);
            return false;
         }

         // oneIn 1 always picks a new direction after hitting a tile or another actor.
         randomTurn(body, 1);
         if (canMove(body)) {
            stepActor(body);
         }
      } else {
         stepActor(body);
      }
      if (body.active) {
         randomTurn(body, 30);
      }
      return false;
   }

   /**
    * Closes the message, lets the script continue and returns to the state saved by showMessage.
    */
   private void endMessage() {
      messageTick = 0;
      messageMenu = null;
      scriptMode = 3;
      gameState = returnMode;
      repaintNow();
   }

   /**
    * Draws the screen for the current gameState; play and its overlays draw the world, HUD and
    * texts, and menu states draw their panels.
    */
   protected void paint(Graphics gc) {
      gc.setFont(big);
      switch (gameState) {
         case 11:
         case 16:
         case 18:
            try {
               if (tileW != 0 && tileH != 0 && gameState != 13) {
                  // Advancing by frameDelayMs makes the 3000 threshold about 3 seconds.
                  miniMapTime += frameDelayMs;
                  // The mini map is only shown for a while after it is requested
                  boolean showMiniMap = true;
                  if (miniMapTime >= 3000L) {
                     showMiniMap = false;
                  }

                  gc.setColor(0);
                  gc.fillRect(0, 0, screenW, screenH);

                  // Paint the ground layer and non-walkable tiles of visible cells
                  for (int y = viewCellY(); y < viewCellY() + visibleRows(); y++) {
                     for (int x = viewCellX(); x < viewCellX() + visibleCols(); x++) {
                        if (y < rows && x < cols && y >= 0 && x >= 0) {
                           // Ground value 0 leaves a black cell; blocking top-layer tiles are
                           // drawn under the actors.
                           if (tileAt(x, y, 0) != 0) {
                              drawImageIfPresent(gc, tileImages[tileAt(x, y, 0) - 1],
                                                 x * tileW + viewOffX,
                                                 y * tileH + viewOffY);
                           } else {
                              gc.fillRect(x * tileW + viewOffX, y * tileH + viewOffY,
                                          tileW, tileH);
                           }
                           if (!isWalkable(y * cols + x) && tileAt(x, y, 1) > 0) {
                              drawImageIfPresent(gc, tileImages[tileAt(x, y, 1) - 1],
                                                 x * tileW + viewOffX,
                                                 y * tileH + viewOffY);
                           }
                        }
                     }
                  }
                  // Z sort visible actors by their bottom edge
                  int[] keys = new int[actors.size()];
                  // Sorts visible actors by their bottom edge, lowest first, so actors nearer the
                  // bottom of the screen are drawn over those above them.
                  int[] ids = new int[actors.size()];
                  int draws = 0;
                  for (int i = 0; i < keys.length; i++) {
                     Actor la = (Actor) actors.elementAt(i);
                     if (isVisible(la)) {
                        keys[draws] = la.y + la.height;
                        ids[draws] = i;
                        draws++;
                     }
                  }
                  for (int i = 0; i < draws - 1; i++) {
                     int lowest = keys[i];
                     int lid = ids[i];
                     int lidx = i;

                     for (int j = i + 1; j < draws; j++) {
                        if (keys[j] < lowest) {
                           lowest = keys[j];
                           lid = ids[j];
                           lidx = j;
                        }
                     }
                     keys[lidx] = keys[i];
                     keys[i] = lowest;
                     ids[lidx] = ids[i];
                     ids[i] = lid;
                  }
                  for (int i = 0; i < draws; i++) {
                     ( (Actor) actors.elementAt(ids[i])).paint(gc, viewOffX, viewOffY);
                  }

                  // Walkable top layer tiles are drawn over the actors
                  for (int y = viewCellY(); y < viewCellY() + visibleRows(); y++) {
                     // Walkable top-layer tiles are drawn after the actors so they cover them.
                     for (int x = viewCellX(); x < viewCellX() + visibleCols(); x++) {
                        if (y < rows && x < cols && y >= 0 && x >= 0 && tileAt(x, y, 1) != 0
                            && isWalkable(y * cols + x)) {
                           drawImageIfPresent(gc, tileImages[tileAt(x, y, 1) - 1],
                                              x * tileW + viewOffX,
                                              y * tileH + viewOffY);
                        }
                     }
                  }
                  // Mini map
                  int miniX = (screenW - cols * 2) / 2;
                  int miniY = (screenH - rows * 2) / 2;
                  for (int y = 0; y < rows; y++) {
                     for (int x = 0; x < cols; x++) {
                        if (showMiniMap && tileAt(x, y, 0) == floorTile) {
                           gc.setColor(0xffffff);
                           gc.fillRect(x * 2 + miniX, y * 2 + miniY, 1, 1);
                        }
                     }
                  }
                  if (showMiniMap) {
                     gc.setColor(0xff0000);
                     // The hero marker divides its position by 16 to get a cell.
                     gc.fillRect(hero.x / 16 * 2 + miniX,
                                 hero.y / 16 * 2 + miniY, 3, 3);
                  }
                  for (int i = 0; i < actors.size(); i++) {
                     ( (Actor) actors.elementAt(i)).paintOverlay(gc);
                  }
               }
               for (int i = 0; i < effectList.size(); i++) {
                  ( (Effect) effectList.elementAt(i)).paint(gc, viewOffX, viewOffY);
               }
            } catch (Exception e) {}

            gc.setColor(0xffff00);
            gc.drawRoundRect(2, 2, 15, 15, 3, 3);
            gc.setColor(0);
            gc.fillRect(3, 3, 14, 14);
            drawImageIfPresent(gc, selectedIcon, 4, 4);
            if (menuField != null) {
               menuField.paint(gc);
            }
            if (dialogMenu != null) {
               dialogMenu.paint(gc);
            }
            if (overlayMenu != null) {
               overlayMenu.paint(gc);
            }

            // At 80 ms per frame the skill name shows for about 1.6 s after a switch.
            if (messageTimer < 20) {
               drawOutlinedText(gc, skillNameArr[hero.skill], 20, 4, 0, 0xffffff);
            } else if (messageTimer >= 20 && messageTimer < 40) {
               drawOutlinedText(gc, lootText, screenW - textWidth(lootText, big) - 6, 4, 0,
                                0xffffff);
            } else {
               lootText = "";
            }
            // A tip shows for 60 frames after beginTip reset tickCount.
            if (tickCount < 60 && tipMessage != null) {
               gc.setFont(big);
               drawOutlinedText(gc, tipMessage,
                                screenW - textWidth(tipMessage, big) - 3, 2,
                                0, 0xff0000);
            }

            drawHud(gc);
            gc.setFont(small);
            gc.drawString("经验值:" + String.valueOf(hero.exp),
                          screenW / 4, screenH - 35,
                          Graphics.TOP | Graphics.LEFT);
            break;
         case 13:
            // Loading screen
            gc.setColor(0);
            for (int y = 0; y < screenH; y += 8) {
               gc.drawLine(0, y + tickCount - 1, screenW, y + tickCount - 1);
            }
            break;
         case 14: // Message visible
            if (messageMenu != null) {
               messageMenu.paint(gc);
            }
            break;
         case 17:
            // Stats menu visible
            if (flicker++ >= 3) {
               flicker = 0;
            }
            drawPanel(gc, 0, 0, screenW, screenH);
            statusMenu.paint(gc);
            if (statusMenu.scrollOffset == 7) {
               upgradeMenu.paint(gc);
            }
            if (adImage != null) {
               gc.drawImage(adImage, 3, screenH - 9 + flicker, Graphics.TOP | Graphics.LEFT);
            }
            break;
         case 24:
            // Inventory or shop visible
            drawPanel(gc, 0, 0, screenW / 2, screenH - barH);
            drawPanel(gc, screenW / 2, 0, screenW / 2, screenH - barH);

            drawImageIfPresent(gc, coinIcon, 7, 7);

            gc.setColor(0xffff00);
            gc.setFont(small);
            gc.drawString("剩余金币:", screenW / 2 + 8, screenH - 70,
                          Graphics.TOP | Graphics.LEFT);
            gc.drawString(String.valueOf(hero.gold), screenW / 2 + 8,
                          screenH - 45, Graphics.TOP | Graphics.LEFT);

            bagMenu.paint(gc);
            if (equipMenu != null) {
               equipMenu.paint(gc);
            }
            if (shopPanel != null) {
               shopPanel.paint(gc);
            }
            if (confirmMenu != null) {
               confirmMenu.paint(gc);
            }
            drawHud(gc);
            if (messageMenu != null) {
               messageMenu.paint(gc);
            }
            break;
         case 28: // Skill menu visible
            drawPanel(gc, 0, 0, screenW, screenH - barH);
            drawImageIfPresent(gc, skillBackground, 24, 12);
            gc.setColor(0xffffff);
            gc.drawString("技能点:" + hero.skillPoints, 8, 8, Graphics.TOP | Graphics.LEFT);
            skillMenu.paint(gc);

            for (int i = 0; i < skillLevels.length; i++) {
               // Skills with level 0 or below get the lock icon.
               if (skillLevels[i] <= 0) {
                  drawImageIfPresent(gc, lockIcon, iconXs[i] + 1, iconYs[i] + 1);
               }
            }
            if (skillInfoMenu != null) {
               skillInfoMenu.paint(gc);
            }
            drawHud(gc);
            break;
         case 38:
         case 104:
            gc.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            modeMenu.paint(gc);
            if (charMenu != null) {
               charMenu.paint(gc);
            }
            // Calling repaint inside paint keeps these menu screens repainting.
            repaint();
            break;
         case 39:
            gc.setFont(small);
            if (buyMenu != null) {
               buyMenu.paint(gc);
            }
            repaint();
            break;
         case 100:
            gc.setColor(0xffffff);
            gc.fillRect(0, 0, screenW, screenH);
            gc.setColor(0xCC00FF);
            // The first two frames show loading text before the splash image.
            if (tickCount < 2) {
               gc.drawString("加载中,请稍后！", 40, screenH / 2,
                             Graphics.TOP | Graphics.LEFT);
               break;
            }
            gc.drawImage(splashImage, screenW >> 1, screenH >> 1,
                         Graphics.VCENTER | Graphics.HCENTER);
            break;
         case 101:
            gc.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (flicker++ >= 3) {
               flicker = 0;
            }
            if (adImage != null) {
               gc.drawImage(adImage, screenW - 10, screenH - 9 + flicker, Graphics.TOP | Graphics.LEFT);
            }
            break;
         case 102:
            gc.setColor(0);
            gc.fillRect(0, 0, screenW, screenH);
            popupField.paint(gc);
            break;
         default:
            break;
      }
   }

   /**
    * Draws the bottom strip with the stamina bar, the bar images on both sides and the health and
    * magic orbs.
    */
   public void drawHud(Graphics gc) {
      gc.setColor(0x29221B);
      int barW = barImage.getWidth();
      gc.fillRect(barW, screenH - barH - 5, screenW - barW * 2, barH);
      gc.setColor(0xA1A1A1);
      gc.drawLine(barW, screenH - barH - 5, screenW - barW,
                  screenH - barH - 5);
      gc.drawLine(screenW - barW - 1, screenH - barH + 3 - 5,
                  screenW - barW - 1, screenH - barH + 7 - 5);
      gc.setColor(0x727272);
      gc.drawLine(barW, screenH - barH + 1 - 5,
                  screenW - barW, screenH - barH + 1 - 5);
      gc.drawLine(barW, screenH - barH + 7 - 5,
                  screenW - barW, screenH - barH + 7 - 5);

      gc.setColor(0x5B0000);
      gc.fillRect(barW + 1, screenH - barH + 2 - 5,
                  screenW - barW * 2 - 2, barH - 5);
      gc.setColor(0xffff00);
      // Stamina bar
      int l = hero.stamina * 50 / hero.maxStamina;
      if (l < 0) {
         l = 0;
      }
      gc.fillRect(barW + 1, screenH - barH + 3 - 5,
                  l, barH - 5);

      drawImageIfPresent(gc, barImage,
                         0, screenH - barImage.getHeight() - 5);
      // The right bar image is the left one mirrored.
      drawRotatedImage(gc, barImage, screenW - barW,
                       screenH - barImage.getHeight() - 5, FLIP_H);

      // Magic and health orbs
      drawBar(gc, orbImages[1], hero.mp / (hero.maxMp / orbImages[0].getHeight()),
              screenW - orbImages[2].getWidth() - barPadX);
      drawBar(gc, orbImages[0], hero.hp / (hero.maxHp / orbImages[1].getHeight()),
              barPadX);
   }

   /**
    * Draws the empty orb, then draws the full orb clipped to its bottom fill rows, so it fills
    * upward; with a 16-pixel orb and fill 10 the clip starts 6 pixels below the orb top.
    */
   private void drawBar(Graphics gc, Image orb, int fill, int x) {
      drawImageIfPresent(gc, orbImages[2],
                         x, screenH - orb.getHeight() - barPadY - 5);
      gc.setClip(x, (orb.getHeight() - fill) + screenH -
                 orb.getHeight() - barPadY - 5, orb.getWidth(), orb.getHeight());
      drawImageIfPresent(gc, orb, x,
                         screenH - orb.getHeight() - barPadY - 5);
      // The clip afterwards excludes the bottom 5 pixels of the screen.
      gc.setClip(0, 0, screenW, screenH - 5);
   }

   /**
    * Turns the hero, runs a script when it steps onto a new script cell while no script is
    * running, sets speed from stamina and moves, sliding around corners when blocked.
    */
   public void moveHero(int direc) {
      hero.turn(direc);
      int cell = cellAt(hero.x + hero.boxX + hero.boxW / 2,
                        hero.y + hero.boxY + hero.boxH / 2);
      int scriptIdx = findScriptIndex(cell);
      // Run the script of a cell when the hero steps onto it
      if (scriptIdx != -1 && lastHeroTile != cell && scriptMode == 5) {
         runScript(pack, "/" + scriptNames[scriptIdx]);
         scriptMode = 3;
      }
      lastHeroTile = cell;
      if (gameState == 11) {
         // Running at speed 6 costs 1 stamina per step; at or below a fifth of max stamina, for
         // example 20 of 100, the speed drops to 4.
         if (hero.stamina > 0 && hero.speed == 6) {
            hero.stamina--;
         }
         if (hero.stamina > hero.maxStamina / 5) {
            hero.speed = 6;
         } else {
            hero.speed = 4;
         }
      }
      if (direc <= 4) {
         hero.moveDir = direc;
         if (canMove(hero)) {
            moveStep(direc);
         } else {
            tryAutoMove(direc);
         }
      } else {
         // A diagonal tries each direction in hero.stepDirs in turn, then restores the facing of
         // the diagonal.
         hero.moveDir = direc;
         for (int i = 0; i < hero.stepDirs.length; i++) {
            hero.turn(hero.stepDirs[i]);
            if (canMove(hero)) {
               moveStep(hero.stepDirs[i]);
            } else {
               tryAutoMove(hero.stepDirs[i]);
            }
         }
         hero.setDirection(hero.moveDir);
      }
   }

   // Slides the hero around a blocking tile corner
   public void tryAutoMove(int dir) {
      if (!blocked) {
         return;
      }
      int hx = hero.x + hero.boxX;
      int hy = hero.y + hero.boxY;
      int xp = hx + hero.boxW / 2;
      int yp = hy + hero.boxH / 2;
      int xr = hx + hero.boxW;
      int yr = hy + hero.boxH;
      int tmp = hero.speed;
      hero.speed = 4;
      switch (dir) {
         case 1:
            if (isWalkable(cellAt(xp, hy - hero.speed))) {
               // Compares the hero's x with the left edge of the tile column holding the box
               // centre; centre x 37 with 16-pixel tiles gives 32, so a hero at x 30 steps with
               // code 2.
               int tmpx = xp / tileW * tileW;
               if (hero.x - tmpx < 0) {
                  moveStep(2);
                  break;
               }
               moveStep(4);
            }
            break;
         case 2:
            if (isWalkable(cellAt(xr + hero.speed, yp))) {
               int yf = (yp / tileH - 1) * tileH;
               if (hero.y - yf < 0) {
                  moveStep(3);
                  break;
               }
               moveStep(1);
            }
            break;
         case 3:
            if (isWalkable(cellAt(xp, yr + hero.speed))) {
               int tmpx = xp / tileW * tileW;
               if (hero.x - tmpx < 0) {
                  moveStep(2);
                  break;
               }
               moveStep(4);
            }
            break;
         case 4:
            if (isWalkable(cellAt(hx - hero.speed, yp))) {
               int yf = (yp / tileH - 1) * tileH;
               if (hero.y - yf < 0) {
                  moveStep(3);
                  break;
               }
               moveStep(1);
            }
            break;
         default:
            break;
      }
      hero.speed = tmp;
   }

   /**
    * Determines if an actor can move one step in the direction it is facing.
    * Touching another actor may start its script.
    *
    * @param body Actor to test
    * @return true if the actor can move, or false otherwise
    */
   public boolean canMove(Actor body) {
      // Also not a pure test: it sets blocked, collided, blockedId and fightId for callers to
      // read, and touching may start scripts.
      blockedId = -1;
      blocked = false;
      collided = false;
      int hx = body.x + body.boxX;
      int hy = body.y + body.boxY;
      int sX = body.x;
      int sY = body.y;
      int step = body.speed;
      // Diagonal moves halve the probe step on the y axis only.
      if (body.moveDir > 4) {
         step /= 2;
      }
      switch (body.facing) {
         case 1:
            hy += step;
            sY += step;
            break;
         case 2:
            hx -= body.speed;
            sX -= body.speed;
            break;
         case 3:
            hy -= step;
            sY -= step;
            break;
         case 4:
            hx += body.speed;
            sX += body.speed;
            break;
         default:
            break;
      }
      // The moved sprite must lie within the map; outside it the result is false and, for the
      // hero, fightId is cleared.
      if (sX >= 0 && sY >= 0 && sX + body.width < cols * tileW &&
          sY + body.height < rows * tileH) {
         /* Check for tiles blocking us */
         int g = cellAt(hx + body.boxW / 2, hy);
         blockedId = g;
         if (!isWalkable(g)) {
            blocked = true;
            return false;
         }
         g = cellAt(hx + body.boxW / 2, hy + body.boxH);
         blockedId = g;
         if (!isWalkable(g)) {
            blocked = true;
            return false;
         }
         g = cellAt(hx, hy + body.boxH / 2);
         blockedId = g;
         if (!isWalkable(g)) {
            blocked = true;
            return false;
         }
         g = cellAt(hx + body.boxW, hy + body.boxH / 2);
         blockedId = g;
         if (!isWalkable(g)) {
            blocked = true;
            return false;
         }
         g = cellAt(hx, hy);
         blockedId = g;
         if (!isWalkable(g)) {
            blocked = true;
            return false;
         }
         g = cellAt(hx + body.boxW, hy);
         blockedId = g;
         if (!isWalkable(g)) {
            blocked = true;
            return false;
         }
         g = cellAt(hx + body.boxW, hy + body.boxH);
         blockedId = g;
         if (!isWalkable(g)) {
            blocked = true;
            return false;
         }
         g = cellAt(hx, hy + body.boxH);
         blockedId = g;
         if (!isWalkable(g)) {
            blocked = true;
            return false;
         }
         g = cellAt(hx + body.boxW / 2, hy + body.boxH / 2);
         blockedId = g;
         if (!isWalkable(g)) {
            blocked = true;
            return false;
         }

         boolean can = true;
         /* Check all actors for a clash with body */
         for (int i = 0; i < actors.size(); i++) {
            Actor b = (Actor) actors.elementAt(i);
            int dx = Math.abs(b.x - body.x) / tileW;
            int dy = Math.abs(b.y - body.y) / tileH;

            if (b.id != body.id && dx < 2 && dy < 2) {
               if (b.contains(hx, hy)) {
                  can = false;
               } else if (b.contains(hx + body.boxW, hy)) {
                  can = false;
               } else if (b.contains(hx, hy + body.boxH)) {
                  can = false;
               } else if (b.contains(hx + body.boxW, hy + body.boxH)) {
                  can = false;
               } else if (b.contains(hx + body.boxW / 2, hy + body.boxH / 2)) {
                  can = false;
               }
               if (!can) {
                  // A monster ran into the hero
                  if (body.kind != 1 && i == 0 && body.talkable && body.hp > 0 && scriptMode == 5) {
                     collided = true;
                     fightId = body.id;
                     if (hero.hp > 0) {
                        runScript(pack, body.talkScript);
                     }
                     scriptMode = 3;
                  }
                  // The hero ran into another actor
                  if (body.kind == 1) {
                     fightId = ( (Actor) actors.elementAt(i)).id;
                     if (findActor(fightId) != null && scriptMode == 5 && findActor(fightId).talkable) {
                        findActor(fightId).turn(hero.facing);
                        if (hero.hp > 0) {
                           runScript(pack, findActor(fightId).talkScript);
                        }
                        scriptMode = 3;
                     }
                  }
                  return false;
               }
            }
         }
         return true;
      }
      if (body.id == 0) {
         fightId = -1;
      }
      return false;
   }

   /**
    * Requires dialogMenu to exist; row 1 gets the on or off suffix.
    */
   public void updateSoundLabel() {
      String label = onOffLabels[0];
      if (soundEnabled == 0) {
         label = onOffLabels[1];
      }
      dialogMenu.items[1] = optionArr[1] + label;
   }

   /**
    * Turns to a random direction 1 to 4 about 1 time in oneIn, since a zero remainder occurs for
    * both signs.
    */
   public void randomTurn(Actor body, int oneIn) {
      int newDir = 0;
      if (rand.nextInt() % oneIn == 0) {
         newDir = Math.abs(rand.nextInt() % 4) + 1;
      }
      switch (newDir) {
         case 1:
            body.setDirection(1);
            break;
         case 2:
            body.setDirection(2);
            break;
         case 3:
            body.setDirection(3);
            break;
         case 4:
            body.setDirection(4);
            break;
         default:
            break;
      }
   }

   /**
    * Move an actor a single step forward in their current facing direction
    *
    * @param body Actor to move
    */
   public void stepActor(Actor body) {
      // Moves only active, walking actors and cycles their animation frame.
      if (body.active && body.walking) {
         switch (body.facing) {
            case 1:
               body.y += body.speed;
               break;
            case 2:
               body.x -= body.speed;
               break;
            case 3:
               body.y -= body.speed;
               break;
            case 4:
               body.x += body.speed;
               break;
            default:
               break;
         }
         if (++body.frame >= body.frameCount) {
            body.frame = 0;
         }
      }
   }

   /**
    * A cell is walkable when its ground byte is not 0 and neither layer byte is negative; bytes 3
    * and -5 block, 3 and 5 do not. An index outside the map throws and counts as blocked.
    */
   public boolean isWalkable(int offset) {
      try {
         if (map[ (offset * 2) + 4] == 0) {
            return false;
         }

         for (int i = 0; i < layers; i++) {
            if (map[ (offset * 2) + i + 4] < 0) {
               return false;
            }
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * With 16-pixel tiles and 20 columns, point (40, 35) is row 2, column 2, cell 42.
    */
   public int cellAt(int x, int y) {
      return (y / tileH) * cols + x / tileW;
   }

   /**
    * True when the actor's rectangle overlaps the screen area in map coordinates.
    */
   public boolean isVisible(Actor body) {
      if (body.x + body.width > Math.abs(viewOffX) &&
          body.y + body.height > Math.abs(viewOffY) &&
          body.x < Math.abs(viewOffX) + screenW &&
          body.y < Math.abs(viewOffY) + screenH) {
         return true;
      }
      return false;
   }

   // Returns true if the hero has passed the screen center in the given direction
   public boolean shouldScroll(int dir) {
      // Codes 2 and 3 scroll once the hero's centre is at or past the screen centre on x or y, and
      // codes 4 and 1 once it is at or before it; any other code scrolls.
      int hx = hero.screenX + hero.width / 2;
      int hy = hero.screenY + hero.height / 2;
      int centerX = screenW / 2;
      int centerY = screenH / 2;
      if (dir == 2) {
         if (hx < centerX) {
            return false;
         }
         return true;
      }
      if (dir == 4) {
         if (hx > centerX) {
            return false;
         }
         return true;
      }
      if (dir == 3) {
         if (hy < centerY) {
            return false;
         }
         return true;
      }
      if (dir == 1) {
         if (hy > centerY) {
            return false;
         }
         return true;
      }
      return true;
   }

   /**
    * A missing id makes indexOfActor return -1, elementAt throw, and the result null.
    */
   public Actor findActor(int actorId) {
      try {
         int idx = indexOfActor(actorId);
         return (Actor) actors.elementAt(idx);
      } catch (Exception e) {
         return null;
      }
   }

   public int indexOfActor(int actorId) {
      for (int i = 0; i < actors.size(); i++) {
         if ( ( (Actor) actors.elementAt(i)).id == actorId) {
            return i;
         }
      }
      return -1;
   }

   // Scrolls the view; returns false if the map edge has been reached
   public boolean scrollView(int dir, int sp) {
      // Offsets stay 0 or below; codes 1 and 4 raise them toward 0, and codes 2 and 3 lower them
      // until the map's far edge meets the screen, which for 20 columns of 16 pixels is -144.
      // Diagonals halve the vertical step only.
      int step = sp;
      if (hero.moveDir > 4) {
         step = sp / 2;
      }
      switch (dir) {
         case 1:
            if (viewOffY < 0) {
               viewOffY += step;
               return true;
            }
            return false;
         case 2:
            if (viewOffX - sp > screenW - cols * tileW - sp) {
               viewOffX -= sp;
               return true;
            }
            return false;
         case 3:
            if (viewOffY - step > screenH - rows * tileH - step) {
               viewOffY -= step;
               return true;
            }
            return false;
         case 4:
            if (viewOffX < 0) {
               viewOffX += sp;
               return true;
            }
            return false;
         default:
            return true;
      }
   }

   /**
    * Scrolls when the hero has reached the centre and the map can scroll; otherwise the hero moves
    * within the screen.
    */
   private void moveStep(int direc) {
      // Scroll the map while the hero is at the screen center, else move the hero
      if (shouldScroll(direc)) {
         if (scrollView(direc, hero.speed)) {
            hero.walk(direc);
         } else {
            hero.moveWithin(direc, 0, 0, screenW, screenH);
         }
      } else {
         hero.moveWithin(direc, 0, 0, screenW, screenH);
      }
   }

   /**
    * Instant teleport of hero to a new location.
    *
    * @param cellX target column
    * @param cellY target row
    */
   public void teleport(int cellX, int cellY) {
      // Rebuilds the view by stepping the hero a whole tile at a time from the origin; cell 3 with
      // 16-pixel tiles takes three steps.
      scriptMode = 4;
      viewOffY = 0;
      viewOffX = 0;
      hero.reset();
      hero.moveDir = 1;
      int tmp = hero.speed;
      hero.speed = tileW;
      for (int i = 0; i < cellX * tileW; i += hero.speed) {
         moveStep(2);
      }
      hero.speed = tileH;
      for (int i = 0; i < cellY * tileH; i += hero.speed) {
         moveStep(3);
      }
      hero.speed = tmp;
      scriptMode = 3;
   }

   /**
    * Wraps the text, shows at most 7 rows centred by the full line count, saves the current state
    * and holds the script at 4 until endMessage, so a script message pauses the script for its
    * duration.
    */
   public void showMessage(String msg, int time, boolean keyHandle) {
      messageDuration = time;
      messageLines = wrapLines(msg, screenW - 40);
      int messageHeight = messageLines.length;
      if (messageHeight >= 8) {
         messageHeight = 7;
      }
      messageMenu = new Menu(null, messageLines, 8, (screenH - messageLines.length * Menu.ROW_H) / 2,
                             messageHeight, 1, screenW - 26);
      messageMenu.titled = false;
      messageMenu.closeOnKey = keyHandle;
      messageMenu.setOpaque(true);
      messageMenu.fit();
      // Return to the current mode when the message disappears
      returnMode = gameState;
      gameState = 14;
      scriptMode = 4;
   }

   /**
    * Clears map and menu data and returns to the title screen.
    */
   public void resetGame() {
      effectList.removeAllElements();
      lastMapLoaded = " ";
      tilesetName = null;
      tileImages = null;
      scriptNames = null;
      clearCache();
      map = null;
      dialogMenu = null;
      messageMenu = null;
      System.gc();
      loadMenuResources();
   }

   /**
    * Places count actors of the given type on random free floor cells with floor directly below; y
    * ranges from 1 to rows - 3, which is 1 to 17 for 20 rows, and the search repeats until a cell
    * fits.
    */
   public void spawnMonsters(int id, int count) {
      if (stackCount + 1 < stackSize) {
         stackX[stackCount] = id;
         stackY[stackCount] = count;
         stackCount++;
      }
      int y = 0;
      int x = 0;
      int used = 0;
      for (int i = 0; i < count; i++) {
         // Find a free floor cell with floor below it
         while (used == 0) {
            x = Math.abs(rand.nextInt() % cols);
            y = Math.abs(rand.nextInt() % (rows - 3)) + 1;
            if (tileAt(x, y, 0) == floorTile &&
                tileAt(x, y + 1, 0) == floorTile &&
                isWalkable(y * cols + x) &&
                isWalkable( (y + 1) * cols + x) && !isOccupied(x, y)) {
               used = 1;
            }
         }
         addActor(id, Math.abs(rand.nextInt() % 4) + 1, x, y);
         used = 0;
      }
   }

   /**
    * An actor occupies the cell of its top-left corner; the cell and the one below it must both be
    * free.
    */
   private boolean isOccupied(int x, int y) {
      for (int i = 0; i < actors.size(); i++) {
         Actor other = (Actor) actors.elementAt(i);
         if (other.x / tileW == x && other.y / tileH == y) {
            return true;
         }
         if (other.x / tileW == x && other.y / tileH == y + 1) {
            return true;
         }
      }
      return false;
   }

   public Actor addActor(int id, int dir, int x, int y) {
      actorCounter++;
      // scriptMode 4 stops canMove from starting touch scripts while the new actor is tested.
      scriptMode = 4;
      Actor body = new Actor(id, actorCounter);
      body.setDirection(dir);
      body.x = x * tileW;
      body.y = y * tileH;

      // Move the new actor off the saved hero position
      if (body.kind != 1 && (body.contains(savedHeroX + hero.boxX,
                                           savedHeroY + hero.boxY) ||
                             body.contains(savedHeroX + hero.boxX,
                                           savedHeroY + hero.boxY + hero.boxH) ||
                             body.contains(savedHeroX + hero.boxX + hero.boxW,
                                           savedHeroY + hero.boxY + hero.boxH) ||
                             body.contains(savedHeroX + hero.boxX + hero.boxW,
                                           savedHeroY + hero.boxY))) {
         body.y += tileH;
         if (!canMove(body)) {
            body.y -= tileH * 2;
         }
         if (!canMove(body)) {
            body.x += tileW;
            body.y = hero.y;
         }
         if (!canMove(body)) {
            body.x -= tileW * 2;
            body.y = hero.y;
         }
      }
      actors.addElement(body);
      scriptMode = 3;
      return body;
   }

   /**
    * Clears fightId and removes the actor with the given id.
    */
   public void removeActor(int id) {
      fightId = -1;
      actors.removeElementAt(indexOfActor(id));
   }

   /**
    * Opens the inventory with a shop: shopOpen must be set before openInventory, through the game
    * menu action 1, so no equipment panel is built, and the shop panel comes after, when icons are
    * loaded.
    */
   public void openShop(int mode) {
      if (mode == 0) {
         shopMode = 0;
         menuField = new Menu(null, null, 1, 1, 1, 1, 0);
         menuField.selected = 1;
         shopOpen = true;
         onMenuAction(menuField, 0, 1);
         shopPanel = buildMenu(1);
      } else if (mode == 1) {
         shopMode = 1;
         menuField = new Menu(null, null, 1, 1, 1, 1, 0);
         menuField.selected = 1;
         shopOpen = true;
         onMenuAction(menuField, 0, 1);
         shopPanel = buildMenu(2);
      }
   }

   /**
    * Puts the item in the first empty slot and returns its index, or shows that the bag is full
    * and returns -1.
    */
   public int addToBag(byte itemId, boolean display) {
      // Find the first free slot
      int idx = -1;
      for (int i = 0; i < bag.length; i++) {
         if (bag[i] == -1) {
            idx = i;
            break;
         }
      }
      if (idx >= 0) {
         bag[idx] = itemId;
         if (display) {
            showMessage("得到:" + itemNameArr[itemId], 1000, false);
         }
      } else {
         showMessage("物品箱已满", 1000, false);
      }
      return idx;
   }

   /**
    * Shows the loading screen and locks input until resumeAfterLoad.
    */
   public void beginTip(String str) {
      // Show the loading screen with a tip
      tipMessage = str;
      tickCount = 0;
      gameState = 13;
      inputLocked = true;
      tipActive = true;
      scriptReady = false;
   }

   /**
    * Returns control to the user after a map has been loaded.
    */
   public void resumeAfterLoad() {
      // Restores the saved position once after the saved map has loaded.
      if (hasSave) {
         hasSave = false;
         viewOffX = savedOffX;
         viewOffY = savedOffY;
         hero.x = savedHeroX;
         hero.y = savedHeroY;
         hero.screenX = savedScreenX;
         hero.screenY = savedScreenY;
         hero.facing = savedDir;
      }

      // Portal states: 0 on its own map places the portal again, 1 becomes 2 after arriving, 2 on
      // script /1.s places an inactive actor of type 4, and 3 teleports back to the return cell
      // and clears it.
      if (teleportState == 0 && curScript.compareTo(returnScript) == 0) {
         triggerPending();
      }
      if (teleportState == 1) {
         teleportState = 2;
      }
      if (teleportState == 2 && curScript.compareTo("/1.s") == 0) {
         addActor(4, 1, 19, 8).active = false;
      }
      if (teleportState == 3) {
         teleport(returnX, returnY);
         teleportState = -1;
         returnX = -1;
         returnY = -1;
      }
      if (hero.hp < 0) {
         hero.hp = 0;
      }
      // Every completed map load is saved.
      saveGame();
      gameState = 11;
      scriptReady = true;
      inputLocked = false;
   }

   /**
    * Loads global script vars and runs the variable script to its end.
    */
   public void loadVars() {
      // Runs var.s to its end synchronously; the loop only ends at scriptMode 5, so every command
      // in var.s must leave scriptMode at 3 or 5.
      statEntries = new Vector();
      scriptLines = new Vector();
      runScript(pack, "/var.s");
      scriptMode = 3;
      while (scriptMode != 5) {
         stepScript();
      }
   }

   /**
    * Appends a command line to the current script.
    */
   private void addVar(String line) {
      scriptLines.addElement(line);
   }

   /**
    * Loads the given script, falling back to the common pack if the
    * current pack does not contain it.
    */
   private boolean runScript(PackFile pack, String script) {
      if (script == null) {
         return false;
      }
      if (pack.find(script) < 0) {
         pack = common;
      }
      scriptMode = 4;
      lastScriptName = script;
      // Lines split at '\r'; the '\r' left at the start of the next line and a following '\n' are
      // removed by trim, and empty lines are dropped.
      String str = pack.loadText(script) + '\r';
      int start = 0;
      lineIndex = 0;
      scriptLines.removeAllElements();
      for (int i = 0; i < str.length(); i++) {
         if (str.charAt(i) == '\r') {
            String line = str.substring(start, i).trim();
            start = i;
            if (line.length() > 0) {
               scriptLines.addElement(line);
            }
         }
      }
      System.gc();
      scriptMode = 3;
      return true;
   }

   /**
    * Loads the map script without running its first line yet.
    */
   private void startMap(String script) {
      lastMapName = pending;
      scriptMode = 5;
      // Load the script but don't execute it yet
      runScript(pack, script);
      lineIndex = -1;
   }

   /**
    * Executes one script line. Labels end with ':' and are skipped.
    */
   public final boolean runCommand(String command) {
      // The command letter selects the action and the comma-separated arguments follow it.
      if (command.charAt(command.length() - 1) == ':') {
         return true;
      }
      switch (command.charAt(0)) {
         case '0':
            // Teleport hero
            teleport(intArg(command, 1), intArg(command, 2));
            break;
         case '2':
            saveGame();
            showCreateForm();
            break;
         case '3': {
            // Load map and tileset
            loadMap(argOf(command, 1), argOf(command, 2));
            break;
         }
         case '4': {
            // Display message
            int fs = intArg(command, 2);
            if (fs <= 0) {
               fs = 1000;
            }
            showMessage(argOf(command, 1), fs, boolArg(command, 3));
            break;
         }
         case '6':
            startMap(argOf(command, 1));
            break;
         case '7': {
            // Create new variable
            StatEntry entry = new StatEntry();
            entry.name = argOf(command, 1);
            entry.value = intArg(command, 2);
            statEntries.addElement(entry);
            break;
         }
         case '8':
            // Set variable
            ( (StatEntry) statEntries.elementAt(varIndex(argOf(command, 1)))).value = intArg(command, 2);
            break;
         case '9':
            // Skip to the line "a" if the condition is false
            if (!evalCondition(argOf(command, 1))) {
               for (int i = lineIndex; i < scriptLines.size() &&
                    ( (String) scriptLines.elementAt(i)).compareTo("a") != 0; i++) {
                  lineIndex++;
               }
            }
            break;
         case ';':
            // Halt running script
            scriptMode = 5;
            lineIndex = scriptLines.size();
            break;
         case '<': {
            // Add actor: id, direction, x, y
            addActor(intArg(command, 1), dirCode(argOf(command, 2).toLowerCase()), intArg(command, 3), intArg(command, 4));
            break;
         }
         case '>':
            hero.setDirection(dirCode(argOf(command, 1).toLowerCase()));
            break;
         case 'C':
            // Enable or disable actor movement
            findActor(intArg(command, 1)).active = boolArg(command, 2);
            break;
         case 'G':
            openShop(intArg(command, 1));
            break;
         case 'H':
            beginTip(argOf(command, 1));
            break;
         case 'I':
            resumeAfterLoad();
            break;
         case 'M':
            changeMap(argOf(command, 1));
            break;
         case 'V':
            // Full restore
            healHp(hero.maxHp);
            restoreMp(hero.maxMp);
            restoreStamina(hero.maxStamina);
            break;
         case ']':
            levelUp();
            break;
         case 'd':
            spawnMonsters(intArg(command, 1), intArg(command, 2));
            break;
         case 'e':
            lastTextValue = argOf(command, 1);
            break;
         case 'f':
            tipActive = false;
            break;
         case 'g':
            // Teleport to town or return to the saved place
            if (teleportState == 0) {
               startMap("/start.s");
               teleportState = 1;
               break;
            }
            changeMap(returnPack);
            startMap(returnScript);
            teleportState = 3;
            break;
         case 'h': {
            smsForm = new Form("短信购买关卡");
            smsForm.append("亲爱的玩家，您只有在购买关卡之后，才能继续游戏！点击继续则继续玩游戏；点击取消则退出游戏。短信发送成功收费1元。");
            cmdPrimary = new Command("继续", 4, 1);
            cmdSecondary = new Command("取消", Command.CANCEL, 1);
            smsForm.addCommand(cmdPrimary);
            smsForm.addCommand(cmdSecondary);
            smsForm.setCommandListener(this);
            AppHost.display.setCurrent(smsForm);
            break;
         }
         default:
            System.out.println("CER");
            break;
      }
      return true;
   }

   // Remembers the current place and puts a return portal actor there
   private void triggerPending() {
      returnPack = lastMapName;
      returnScript = curScript;
      if (returnX == -1) {
         returnX = hero.x / tileW;
      }
      if (returnY == -1) {
         returnY = hero.y / tileH - 1;
      }
      teleportState = 0;
      addActor(4, 1, returnX, returnY).active = false;
   }

   /**
    * Converts a direction word to a direction code.
    */
   public int dirCode(String s) {
      char d = s.charAt(0);
      if (d == 'l') {
         return 2;
      }
      if (d == 'r') {
         return 4;
      }
      if (d == 'u') {
         return 3;
      }
      return 1;
   }

   /**
    * Evaluates a condition of the form name<value, name=value,
    * name>value or name!value.
    */
   public final boolean evalCondition(String cond) {
      // Operators are looked for in the order <, =, >, !, and the first one found wins wherever it
      // is; "hp<10" compares the variable hp with 10.
      String[] relOps = {"<", "=", ">", "!"};
      int opIdx = 0;

      int relOpOffset = 0;
      for (int i = 0; i < relOps.length; i++) {
         relOpOffset = cond.indexOf(relOps[i]);
         if (relOpOffset >= 0) {
            opIdx = i;
            break;
         }
      }
      if (relOpOffset < 0) {
         // Unknown condition
         return false;
      }
      int v1 = varValue(cond.substring(0, relOpOffset));
      int v2 = parseInt(cond.substring(relOpOffset + 1, cond.length()));

      switch (opIdx) {
         case 0:
            return v1 < v2;
         case 1:
            return v1 == v2;
         case 2:
            return v1 > v2;
         case 3:
            return v1 != v2;
         default:
            return true;
      }
   }

   /**
    * Return the index of the variable with the specified name, or -1
    * if it does not exist.
    */
   public final int varIndex(String varName) {
      for (int i = 0; i < statEntries.size(); i++) {
         if ( ( (StatEntry) statEntries.elementAt(i)).name.toLowerCase().
             compareTo(varName.toLowerCase()) == 0) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Fetch the value of the given variable. Returns 0 if it is not found.
    */
   public final int varValue(String varName) {
      for (int i = 0; i < statEntries.size(); i++) {
         StatEntry sc = (StatEntry) statEntries.elementAt(i);
         if (sc.name.toLowerCase().compareTo(varName.toLowerCase()) == 0) {
            return sc.value;
         }
      }
      return 0;
   }

   /**
    * Extracts the numbered comma separated argument of a command,
    * skipping the command character.
    */
   public final String argOf(String command, int a) {
      try {
         command = command.substring(1).trim() + ",";
         return wordAt(command, a, ",");
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns true if the argument is equal to the text "true".
    */
   public final boolean boolArg(String command, int arg) {
      try {
         if (argOf(command, arg).toLowerCase().compareTo("true") != 0) {
            return false;
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * A missing or malformed argument gives 0.
    */
   public final int intArg(String command, int arg) {
      try {
         return parseInt(argOf(command, arg));
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Runs the next line of the current script, or marks the script
    * finished when all lines have run.
    */
   public final void stepScript() {
      if (scriptMode == 3) {
         if (lineIndex < scriptLines.size()) {
            runCommand( (String) scriptLines.elementAt(lineIndex));
            lineIndex++;
         } else {
            scriptMode = 5;
            scriptLines.removeAllElements();
         }
      }
   }

   /**
    * Draws a framed panel with the given bounds.
    */
   public static void drawPanel(Graphics gc, int x, int y, int w, int h) {
      gc.setColor(0x222222);
      gc.fillRect(x + 3, y + 3, w - 6, h - 6);
      // Top and bottom edges
      gc.setClip(x - 3, y, w - 4, h);
      for (int i = 0; i < (w / framePieces[1].getWidth()) + 1; i++) {
         drawImageIfPresent(gc, framePieces[1],
                            x + (framePieces[1].getWidth() * i) + 4, y);
         drawImageIfPresent(gc, framePieces[7],
                            x + (framePieces[1].getWidth() * i) + 4,
                            y + h - framePieces[7].getHeight());
      }
      // Left and right edges
      gc.setClip(x, y + 3, w, h - 6);
      for (int i = 0; i < (h / framePieces[3].getHeight()) + 1; i++) {
         drawImageIfPresent(gc, framePieces[3], x, y + (framePieces[3].getHeight() * i));
         drawImageIfPresent(gc, framePieces[5], x + w - framePieces[5].getWidth(),
                            y + (framePieces[5].getHeight() * i));
      }
      gc.setClip(0, 0, screenW, screenH);
      // Corners
      drawImageIfPresent(gc, framePieces[0], x, y);
      drawImageIfPresent(gc, framePieces[2], x + w - framePieces[2].getWidth(), y);
      drawImageIfPresent(gc, framePieces[6], x, y + h - framePieces[6].getHeight());
      drawImageIfPresent(gc, framePieces[8], x + w - framePieces[8].getWidth(),
                         y + h - framePieces[8].getHeight());
   }

   /**
    * Extracts the nth (1-based) word of a string using the given delimiter,
    * or null if the word does not exist.
    */
   public static String wordAt(String str, int word, String del) {
      int start = seekSep(str, word, del);

      if (start == -1) {
         return null;
      }
      return str.substring(start, endOfNth(str, word, del));
   }

   /**
    * Returns the start index of the nth word, or -1 if there are fewer
    * separators than needed.
    */
   public static int seekSep(String str, int n, String sep) {
      if (n == 1) {
         return 0;
      }
      int idx = -1, tidx = 0;
      int k = 1;
      while (true) {
         idx = str.indexOf(sep, tidx);
         k++;
         if (idx == -1) {
            return -1;
         }
         tidx = idx + sep.length();
         if (k == n) {
            return tidx;
         }
      }
   }

   /**
    * Returns the end index of the nth word, or the string length if
    * the separator is not found.
    */
   public static int endOfNth(String str, int n, String sep) {
      int idx = -1;
      int k = 0;
      int tidx = 0;
      while (true) {
         idx = str.indexOf(sep, tidx);
         k++;
         if (idx == -1) {
            return str.length();
         }
         if (k == n) {
            return idx;
         }
         tidx = idx + sep.length();
      }
   }

   /**
    * Parses an integer, returning zero for a string of bad format.
    */
   public static int parseInt(String s) {
      try {
         return Integer.valueOf(s);
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Sends the billing text message.
    */
   public boolean sendSms(String tgtNumber, String smsId) {
      String smsPort = "000000";
      String smsMessage = "YOUR_SMS_CODE";
      MessageConnection mc = null;
      boolean success = true;
      try {
         String addr = "sms://" + smsPort;
         mc = (MessageConnection) Connector.open(addr);
         TextMessage msg = (TextMessage) mc.newMessage("text");
         msg.setAddress(addr);
         msg.setPayloadText(smsMessage);
         mc.send(msg);
      } catch (Throwable t) {
         success = false;
      }
      if (mc != null) {
         try {
            mc.close();
            return success;
         } catch (Exception ex) {
            return false;
         }
      }
      return false;
   }

   /**
    * Game over form; both commands are handled by commandAction, and command type 4 is Command.OK.
    */
   public void showEndForm() {
      gameOverForm = new Form("游戏结束");
      nameField = new TextField("输入玩家名字:", "", 10, 0);
      gameOverForm.append(nameField);
      gameOverForm.append("点击排名将获得系统战绩评估并退出，资费1元；点击复活人物将在原地满血复活，资费1元。");

      cmdPrimary = new Command("排名", 4, 1);
      cmdSecondary = new Command("复活", Command.BACK, 1);
      gameOverForm.addCommand(cmdPrimary);
      gameOverForm.addCommand(cmdSecondary);
      gameOverForm.setCommandListener(this);
      AppHost.display.setCurrent(gameOverForm);
   }

   /**
    * Quit form shown after saving from the system menu.
    */
   public void showQuitForm() {
      quitForm = new Form("是否退出游戏？");
      quitForm.append("点击排名则发送短信获得系统战绩评估并有机会获得神秘礼品，点击取消则直接退出游戏，短信发送成功收费1元。");

      cmdPrimary = new Command("排名", 4, 1);
      cmdSecondary = new Command("取消", Command.CANCEL, 1);
      quitForm.addCommand(cmdPrimary);
      quitForm.addCommand(cmdSecondary);
      quitForm.setCommandListener(this);
      AppHost.display.setCurrent(quitForm);
   }

   // Marks the current stage as bought
   public void saveStageFlag() {
      RecordDb db = new RecordDb();
      db.open("Night_BIRD_V300_DB");
      String temp = "";
      for (int i = 0; i < flagString.length(); i++) {
         if (i == currentStage - 1) {
            temp += "1";
         } else {
            temp += flagString.charAt(i);
         }
      }
      flagString = temp;
      db.set(1, flagString);
      db.close();
   }

   // Pauses the game and asks to buy the stage if it is not bought yet
   public void showNextStage() {
      if (flagString.charAt(currentStage - 1) == '0') {
         paused = true;
         quitForm = null;
         smsForm = null;
         gameOverForm = null;
         nextStageForm = new Form("进入下一关！");
         nextStageForm.append("恭喜您,您现在已经轻松过关,您想进入下一关吗？点击确定发送短信进入下一关，点击取消则退出游戏。短信发送成功收费1元。");

         cmdPrimary = new Command("确定", 4, 1);
         cmdSecondary = new Command("取消", Command.BACK, 1);
         nextStageForm.addCommand(cmdPrimary);
         nextStageForm.addCommand(cmdSecondary);
         nextStageForm.setCommandListener(this);
         AppHost.display.setCurrent(nextStageForm);
      }
   }

   /**
    * Form shown by script command '2' after saving.
    */
   public void showCreateForm() {
      createRoleForm = new Form("新建角色");
      createRoleForm.append("点击排名将获得战绩评估，资费1元；点击退出将退出游戏。");

      cmdPrimary = new Command("排名", 4, 1);
      cmdSecondary = new Command("退出", Command.EXIT, 1);
      createRoleForm.addCommand(cmdPrimary);
      createRoleForm.addCommand(cmdSecondary);
      createRoleForm.setCommandListener(this);
      AppHost.display.setCurrent(createRoleForm);
   }
}

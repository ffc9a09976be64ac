/*
 * Starts the game. startApp runs on the first start and on each resume; it creates the canvas only
 * once but shows it every time. It keeps the instance and the Display in statics for exit and for
 * other classes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates the one game canvas and shows it.
 */
public class AppHost
   extends MIDlet {

   static Display display;
   private static AppHost instance;
   private MainCanvas canvas;

   protected void startApp() {
      if (canvas == null) {
         instance = this;
         display = Display.getDisplay(this);
         canvas = new MainCanvas();
      }
      display.setCurrent(canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   /**
    * Ends the MIDlet (main menu item 退出游戏).
    */
   public static void exit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }
}

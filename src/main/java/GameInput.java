/**
 * The calls that the menus and actors make into the game canvas.
 */
public interface GameInput {

   /**
    * A menu reports a choice (code 0) or that the cursor left its left (-1)
    * or right (-2) edge; actionType is the selected entry.
    */
   void onMenuAction(Object source, int code, int actionType);

   /**
    * An actor's attack or cast is over and its hit is resolved.
    */
   void attackMonster(Actor attacker);
}

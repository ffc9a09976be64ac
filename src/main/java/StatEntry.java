/**
 * A named script variable.
 */
public class StatEntry {
   String name;
   /**
    * Starts at zero, as any int field does, until it is assigned.
    */
   int value;
}

/*
 * Reads pack entries as class path resources, each named by the pack name plus the entry name.
 * Every entry is copied through one static buffer, which init must create first, because
 * synchronizing on a null buffer throws. find remembers the names that loaded, so an entry's index
 * is the order in which it was first found, not its place in the folder.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A resource pack. A pack named like "/co.pak" is a folder of that name on
 * the class path, and its entries are the files in it.
 */
public class PackFile {
   private static byte[] buffer; // read buffer that all packs share
   private final String folder;
   private final Vector entries = new Vector(); // entries found so far

   /**
    * Sets up what all packs share; runs once before any pack opens.
    */
   public static void init() {
      buffer = new byte[4096];
   }

   /**
    * @param name the pack's name, such as "/co.pak"
    * @param folder true for a pack kept as a folder, the only kind here
    */
   public PackFile(String name, boolean folder) {
      // The pack name is the resource prefix, and entry names are appended to it unchanged, so an
      // entry name needs its own leading slash.
      this.folder = name;
   }

   /**
    * Returns the index of the entry in this pack, or -1 if it is absent.
    */
   public int find(String name) {
      // A new name is read in full just to test that it exists.
      if (entries.indexOf(name) < 0 && loadBytes(name) != null) {
         entries.addElement(name);
      }
      return entries.indexOf(name);
   }

   public InputStream openStream(String name) {
      return getClass().getResourceAsStream(folder + name);
   }

   /**
    * Returns the bytes of an entry, or null if it is absent.
    */
   public byte[] loadBytes(String name) {
      InputStream in = openStream(name);
      if (in == null) {
         return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         synchronized (buffer) {
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
               out.write(buffer, 0, n);
            }
         }
         in.close();
      } catch (IOException e) {
         return null;
      }
      return out.toByteArray();
   }

   /**
    * Returns an entry as UTF-8 text.
    */
   public String loadText(String name) {
      try {
         // An absent entry passes null here, and the exception that follows is caught, so an
         // absent entry gives null.
         return new String(loadBytes(name), "UTF-8");
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns an entry that holds PNG data as an image.
    */
   public Image loadImage(String name) {
      byte[] data = loadBytes(name);
      return Image.createImage(data, 0, data.length);
   }
}

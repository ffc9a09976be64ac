/*
 * Stand-in for the phone's messaging API (JSR-120), which no package
 * registry serves: only the members that the game calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection
   extends Connection {

   /**
    * JSR-120 also declares receive and setMessageListener.
    */
   Message newMessage(String type);

   void send(Message message) throws IOException;
}

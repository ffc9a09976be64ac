/*
 * Stand-in for the operator's SMS billing: the sms:// connection that
 * MicroEmulator's Connector finds by this class name. No message leaves
 * the machine. Sending fails (unpaid) unless a test's own call has set
 * paid; nothing else sets it.
 */
package com.sun.cdc.io.j2me.sms;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol
   implements ConnectionBaseInterface, MessageConnection {

   /** Whether the operator takes payment; only tests set it. */
   public static boolean paid;

   public Connection openPrim(String name, int mode, boolean timeouts) {
      return this;
   }

   /**
    * Ignores type; unlike JSR-120 messages, this one keeps neither address nor text.
    */
   public Message newMessage(String type) {
      return new TextMessage() {
         public void setAddress(String address) {
         }

         public void setPayloadText(String text) {
         }
      };
   }

   public void send(Message message) throws IOException {
      if (!paid) {
         throw new IOException("unpaid");
      }
   }

   public void close() {
   }
}

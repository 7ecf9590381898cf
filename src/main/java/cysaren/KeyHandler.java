/*
 * Contract for objects that take a numeric command id, returning a flag, and can be disposed.
 */
package cysaren;

interface KeyHandler {
   boolean handleKeyEvent(int commandId);

   void dispose();
}

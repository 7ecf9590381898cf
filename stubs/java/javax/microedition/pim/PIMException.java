/*
 * Stand-in for the device's JSR-75 PIM (see PIM): thrown when a list cannot be opened or read.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}

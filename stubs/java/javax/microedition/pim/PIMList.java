/*
 * Stand-in for the device's JSR-75 PIM (see PIM): a list of personal records. Only items() and
 * close(), the members the client calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}

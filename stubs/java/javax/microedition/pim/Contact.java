/*
 * Stand-in for the device's JSR-75 PIM (see PIM): one address-book entry. Only getString, the one
 * member the client calls (field 105 FORMATTED_NAME, 115 TEL).
 */
package javax.microedition.pim;

public interface Contact {
    String getString(int field, int index);
}

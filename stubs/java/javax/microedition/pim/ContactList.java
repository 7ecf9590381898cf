/*
 * Stand-in for the device's JSR-75 PIM (see PIM): the address book, a list of Contact items.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}

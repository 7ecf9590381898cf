/*
 * Pairs an integer id with a label; the constructor ignores its MainMenu argument.
 */
package cysaren;

final class ListEntry {
        int id;
        String label;

    ListEntry(MainMenu mainmenu) {
    }
}

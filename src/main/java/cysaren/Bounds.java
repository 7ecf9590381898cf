/*
 * Holds four edge coordinates and a state byte; the constructor ignores its argument.
 */
package cysaren;

final class Bounds {
        int left;
        int top;
        int right;
        int bottom;
        byte state;

    Bounds(TickListPage ticklistpage) {
    }
}

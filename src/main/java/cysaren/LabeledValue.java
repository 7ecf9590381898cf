/*
 * Pairs an integer code with a text label, both set by the constructor.
 */
package cysaren;

// 带标签的值
final class LabeledValue {
    int code;
    String text;

    LabeledValue(int c, String t) {
        code = c;
        text = t;
    }
}

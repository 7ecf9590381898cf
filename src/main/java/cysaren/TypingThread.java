package cysaren;

/**
 * Multi-tap timer of a TextField. While it runs, a repeat press of the same digit key cycles the
 * last letter and the caret stays before it; when the time is up the letter stands and the screen
 * is repainted, so the caret moves past it.
 */
final class TypingThread extends Thread {
    /** How long a letter can still be changed, in milliseconds. */
    private static final long TIMEOUT = 1000L;

    int key;
    private TextField owner;

    TypingThread(TextField owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            Thread.sleep(TIMEOUT);
        } catch (InterruptedException e) {
        }
        // Only the newest timer of the field repaints. repaint() just queues the paint, which then
        // finds this thread ended and puts the caret after the letter.
        if (owner.typingThread == this && MainCanvas.instance != null) {
            MainCanvas.instance.repaint();
        }
    }
}

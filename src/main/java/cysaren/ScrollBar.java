/*
 * Vertical scroll bar drawn in track, with fixed-size arrow buttons at both ends and a thumb sized
 * and placed from position, count and pageSize. layout must run after track is set, because it
 * derives the buttons and the thumb from it. Pointer input arrives as onPress, onDrag and
 * onRelease. Each position change calls updateThumb and then the owner's onScroll. Holding an
 * arrow starts a ScrollRepeater thread that steps through repeatStep until release or until the
 * pointer leaves the button.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
	public static int barWidth = 12;
	/**
	 * Lower bound for the thumb; the effective minimum is the larger of barWidth / 2 and this,
	 * which is 6 px at the default width.
	 */
	private static int minThumbSize = 3;
	/**
	 * Thumb lengths are rounded down to multiples of this, and the thumb is ruled with a line
	 * every stepSize px.
	 */
	private static int stepSize = 3;
	public Rect track;
	private BaseScreen owner;
	public boolean fixedRange;
	private Rect upButton;
	private Rect downButton;
	private Rect thumb;
	private int thumbLength;
	private int position;
	/**
	 * Number of scroll positions; stepping and paging keep position within 0..count - 1.
	 */
	private int count;
	private int pageSize;
	private boolean upPressed;
	private boolean downPressed;
	private boolean thumbDragged;
	private int dragOffset;
	private boolean repeating;
	private ScrollRepeater repeater;

	public ScrollBar(BaseScreen owner)
	{	
		/* begin 成员变量初始化 */
		this.track = new Rect();
		this.owner = null;
		this.fixedRange = false;
		this.upButton = new Rect();
		this.downButton = new Rect();
		this.thumb = new Rect();
		this.thumbLength = minThumbSize;
		this.position = 0;
		this.count = 0;
		this.pageSize = 1;
		this.upPressed = false;
		this.downPressed = false;
		this.thumbDragged = false;
		this.dragOffset = 0;
		this.repeating = false;
		this.repeater = null;
		/* end 成员变量初始化 */
		this.owner = owner;
	}

	public final boolean isPressed()
	{
		return this.upPressed || this.downPressed || this.thumbDragged;
	}

	public final void paint(Graphics g)
	{
		int y, sx, sy, inset, arrow;
		int [] X = new int[3];
		int [] Y = new int[3];
		
		g.setColor(0);
		g.fillRect(this.track.left, this.track.top, this.track.right - this.track.left, this.track.bottom - this.track.top);
		
		g.setColor(Config.lineColor);
		this.track.paint(g);
		this.upButton.paint(g);
		this.downButton.paint(g);
		
		this.thumb.paint(g);
		
		/* Paint the thumb lines w/ correct scale. */
		for (y = this.thumb.top + stepSize; y < this.thumb.bottom; y += stepSize)
			g.drawLine(this.thumb.left, y, this.thumb.right, y);
		
		inset  = barWidth * 20 / 100;
		arrow = barWidth * 25 / 100;
		
		/* Prepare arrow */
		Y[0] = Y[1] = this.upButton.bottom - arrow;
		Y[2] = this.upButton.top + arrow;
		
		X[0] = this.upButton.left + inset;
		X[1] = this.upButton.right - inset;
		X[2] = this.upButton.left + barWidth / 2;
		
		/* Paint up arrow */
		g.drawLine(X[0], Y[0], X[1], Y[1]);
		g.drawLine(X[1], Y[1], X[2], Y[2]);
		g.drawLine(X[2], Y[2], X[0], Y[0]);
		
		/* Paint down arrow */
		Y[0] = Y[1] = this.downButton.top + arrow;
		Y[2] = this.downButton.bottom - arrow;
		g.drawLine(X[0], Y[0], X[1], Y[1]);
		g.drawLine(X[1], Y[1], X[2], Y[2]);
		g.drawLine(X[2], Y[2], X[0], Y[0]);
	}

	public final void layout()
	{
		this.upButton.copyFrom(this.track);
		this.upButton.bottom = this.upButton.top + barWidth;
		
		this.downButton.copyFrom(this.track);
		this.downButton.top = this.downButton.bottom - barWidth;

		this.updateThumb();
	}
	
	private void updateThumb()
	{
		int len, start, limit;

		this.thumbLength = 0;
		this.thumb.copyFrom(this.track);
		
		// With one position or none, or no page, thumbLength stays 0 and the thumb spans the whole
		// track.
		if (this.count <= 1 || this.pageSize <= 0)
			return;

		if ((limit = barWidth / 2) < minThumbSize)
			limit = minThumbSize;

		len = this.downButton.top - this.upButton.bottom;
		if (len <= limit)
			return;

		// Thumb length is the visible share of the free length, rounded down to a multiple of 3:
		// free length 100, pageSize 10 and count 91 give 100 * 10 / 100 = 10, which becomes 9.
		this.thumbLength = (int) ((((long) len * (long) this.pageSize)
			/ (long) (this.count + this.pageSize - 1)) / stepSize * stepSize);

		if (this.thumbLength < limit)
			this.thumbLength = limit;

		if (this.thumbLength <= 0 || this.count <= 1 || this.pageSize <= 0)
			return;

		len = this.downButton.top - this.upButton.bottom;
		// Start moves linearly with position over the free length; continuing the example,
		// position 45 gives 91 * 45 / 90 = 45 px below the up button.
		start = (int) ((long) (len - this.thumbLength) * ((long) this.position)) / (this.count - 1) + this.upButton.bottom;
		
		if (start < this.upButton.bottom)
			start = this.upButton.bottom;
		else if (start > this.downButton.top - this.thumbLength)
			start = this.downButton.top - this.thumbLength;
		this.thumb.top = start;
		this.thumb.bottom = start + this.thumbLength;
	}

	public final void setRange(int newPos, int newCount, int newPageSize)
	{
		this.position = newPos;
		this.count = newCount;
		this.pageSize = newPageSize;
		// Unless fixedRange is set, newCount is treated as an item count and reduced to the number
		// of first-visible positions: 100 items with pageSize 10 give 91.
		if (!this.fixedRange)
			this.count -= this.pageSize - 1;
		this.updateThumb();
	}

	public final void setPosition(int newPos)
	{
		this.position = newPos;
		this.updateThumb();
	}

	/**
	 * The owner gets onScroll only when the position actually changes.
	 */
	private void stepBack()
	{
		if (this.position > 0) {
			this.position--;
			this.updateThumb();
			this.owner.onScroll(this.position);
		}
	}

	private void stepForward()
	{
		if (this.position < this.count - 1) {
			this.position++;
			this.updateThumb();
			this.owner.onScroll(this.position);
		}
	}

	public final void onPress(int x, int y)
	{
		int newPos;

		if (this.thumb.contains(x, y)) {
			this.thumbDragged = true;
			// Remembering the grab offset keeps the thumb from jumping to the pointer when the
			// drag starts.
			this.dragOffset = y - this.thumb.top;
			
		} else if (this.upButton.contains(x, y)) {
			// An arrow press steps once immediately, then the repeater keeps stepping every 150 ms
			// while the button is held.
			this.stepBack();
			this.upPressed = true;
			this.startRepeater();
			this.repeating = true;
			
		} else if (this.downButton.contains(x, y)) {
			this.stepForward();
			this.downPressed = true;
			this.startRepeater();
			this.repeating = true;
			
		} else if (y < this.thumb.top) {
			newPos = this.position - this.pageSize;
			
			if (newPos < 0)
				newPos = 0;
			
			if (this.position != newPos) {
				this.position = newPos;
				
				this.updateThumb();
				this.owner.onScroll(this.position);
			}
			
		} else if (y > this.thumb.bottom) {
			newPos = this.position + this.pageSize;
			
			if (newPos >= this.count)
				newPos = this.count - 1;
			
			if (this.position != newPos) {
				this.position = newPos;
				this.updateThumb();
				
				this.owner.onScroll(this.position);
			}
		}
	}

	public final void onDrag(int x, int y)
	{
		int trackHeight, newPos;

		/* Handle thumb drag locally */
		if (this.thumbDragged) {
			y -= this.dragOffset;
			
			if (!(this.thumbLength <= 0 || this.count <= 1 || this.pageSize <= 0)) {
				trackHeight = this.downButton.top - this.upButton.bottom;
				
				if (trackHeight > this.thumbLength) {
					// Inverse of updateThumb's placement: the thumb top, less the grab offset, is
					// mapped back over the free length. In the example, a top 45 px below the up
					// button gives 90 * 45 / 91 = 44.
					newPos = (int) ((long) (this.count - 1) * (y - this.upButton.bottom) / (trackHeight - this.thumbLength));
					
					if (newPos < 0)
						newPos = 0;
						
					else if (newPos >= this.count)
						newPos = this.count - 1;
						
					if (this.position != newPos) {
						this.position = newPos;
						this.updateThumb();
						
						this.owner.onScroll(this.position);
					}
				}
			}
			
		} else if (this.upPressed) {
			// Sliding off a held arrow pauses repeating and sliding back on restarts it; upPressed
			// stays set until release.
			if (this.upButton.contains(x, y)) {
				if (!this.repeating) {
					this.startRepeater();
					this.repeating = true;
				}
				
			} else if (this.repeating) {
				this.stopRepeater();
				this.repeating = false;
			}
		}
		else if (this.downPressed) {
			if (this.downButton.contains(x, y)) {
				if (!this.repeating) {
					this.startRepeater();
					this.repeating = true;
				}
				
			} else if (this.repeating) {
				this.stopRepeater();
				this.repeating = false;
			}
		}
	}

	public final void onRelease()
	{
		if (this.repeating) {
			this.stopRepeater();
			this.repeating = false;
		}
		if (this.upPressed || this.downPressed || this.thumbDragged) {
			this.upPressed = this.downPressed = this.thumbDragged = false;
		}
	}

	private void startRepeater()
	{
		this.repeater = new ScrollRepeater(this);
		this.repeater.start();
	}

	protected final void stopRepeater()
	{
		// The thread is not interrupted, only flagged; it sees the flag after finishing its
		// current sleep and step.
		if (this.repeater != null && this.repeater.isAlive()) {
			this.repeater.stopRequested = true;
			this.repeater = null;
		}
	}

	/**
	 * Runs on the repeater thread, so stepBack, stepForward and the owner's onScroll are called
	 * off the UI thread.
	 */
	static void repeatStep(ScrollBar s)
	{
		ScrollBar self = s;
		
		if (s.upPressed)
			self.stepBack();
		else if (self.downPressed)
			self.stepForward();
	}
}

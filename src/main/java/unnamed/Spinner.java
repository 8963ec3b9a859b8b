/*
 * Animates up to five image frames, given as image references, inside a double border. pushFrame
 * replaces or extends the frame list. tick advances the current frame once the accumulated frame
 * time reaches the delay, and paint draws that frame. In compact mode the box is a fixed 42 by 38
 * with a background image, and the frame is centred in it.
 */
package unnamed;

import Main.SuperClass;

public final class Spinner extends Widget {
	private int frameCount = 0;
	private int[] frames = new int[5];
	private int delay = 15;
	private int frameIndex = 0;
	private int elapsed = 0;
	private boolean compact;
	private static final int frameBackground = SuperClass.imageId(118, 0, 0);

	public Spinner(int id, BaseScreen owner) {
		super(id, owner);
		setWidth(GameCanvas.width);
		setHeight(10);
		setEnabled(false);
		kind = 3;
	}

	@Override
	public final void onKeyDown(int keyCode, int action) {
		if (!this.enabled) {
			return;
		}
		// Keys are ignored until the widget is enabled, since the constructor disables it.
		if (action == 8 && !this.suppressNotify) {
			this.screen.attachItem(this);
		}
	}

	public final void pushFrame(int frameRef, boolean append) {
		if (append) {
			// The array holds five frames, so a sixth append throws.
			this.frames[this.frameCount++] = frameRef;
		} else {
			this.frames[0] = frameRef;
			this.frameCount = 1;
		}
		if (!this.compact) {
			try {
				// Size is the first frame plus a 2-pixel border on each side; a failed image
				// lookup keeps the previous size.
				this.setWidth(SuperClass.imageWidth(this.frames[0]) + 4);
				this.setHeight(SuperClass.imageHeight(this.frames[0]) + 4);
			} catch (Exception ignored) {
			}
		}
		this.frameIndex = 0;
		this.dirty = true;
	}

	private int frameAt(int index) {
		return this.frames[index];
	}

	public final int getTypeId() {
		return this.frames[0] >> 16;
	}

	public final void setDelay(int delay) {
		this.elapsed = 0;
		this.delay = delay;
		this.frameIndex = 0;
	}

	@Override
	public final void tick() {
		if (this.frameCount <= 1) {
			return;
		}
		this.elapsed += frameTime;
		if (this.elapsed < this.delay) {
			return;
		}
		// Leftover time is dropped: with delay 15 and frame time 10, the frame advances every
		// second tick.
		this.elapsed = 0;
		this.frameIndex = this.frameIndex + 1;
		if (this.frameIndex >= this.frameCount) {
			this.frameIndex = 0;
		}
		this.dirty = true;
	}

	public final void makeCompact() {
		this.compact = true;
		// The fields are set directly, so the text model is not resized; pushFrame leaves this
		// size alone afterwards.
		this.width = 42;
		this.height = 38;
	}

	@Override
	public final Object saveState() {
		// Only the first frame is saved, so a restore yields a single still frame.
		return new int[]{this.frameAt(0)};
	}

	@Override
	public final void restoreState(Object state) {
		this.pushFrame(((int[]) state)[0], false);
	}

	@Override
	public final void paint(int x, int y) {
		if (this.canSkipPaint() || this.frameCount == 0) {
			return;
		}
		graphics.setColor(16777215);
		graphics.drawRect(x, y, this.width - 1, this.height - 1);
		graphics.drawRect(x + 1, y + 1, this.width - 3, this.height - 3);
		if (!this.compact) {
			GameCanvas.drawImageById(this.frames[this.frameIndex], x + 2, y + 2);
			if (this.focused) {
				graphics.setColor(4374786);
				GameCanvas.drawFrame(graphics, x, y, this.width - 1, this.height - 1);
				graphics.setColor(5958418);
				graphics.drawRect(x + 1, y + 1, this.width - 3, this.height - 3);
			}
		} else {
			int s = SuperClass.imageWidth(this.frames[this.frameIndex]);
			int t = SuperClass.imageHeight(this.frames[this.frameIndex]);
			GameCanvas.drawImageById(frameBackground, x, y);
			// center the frame inside the 42x38 compact box
			GameCanvas.drawImageById(this.frames[this.frameIndex], x + (42 - s) / 2, y + (38 - t) / 2);
			if (this.focused) {
				graphics.setColor(4374786);
				GameCanvas.drawFrame(graphics, x + 4, y + 2, 33, 33);
				graphics.setColor(5958418);
				GameCanvas.drawFrame(graphics, x + 5, y + 3, 31, 31);
			}
		}
		this.dirty = false;
	}
}

/*
 * Base widget holding size, focus, enablement and text. setWidth, setHeight, setFocused and
 * setData keep its TextArea model in step with the widget. A dirty flag, set by markDirty or
 * refresh and cleared at the end of paint, lets canSkipPaint skip drawing unless the widget
 * changed or the screen needs a full redraw. The four-argument constructor builds a disabled
 * separator whose look is chosen by decorStyle. Subclasses override paint, key handling, tick and
 * the saveState/restoreState pair.
 */
package unnamed;

import Main.SuperClass;

import java.util.Vector;

public class Widget extends SuperClass {
	public final boolean hasKind(int kind) {
		if (this.kind == kind) {
			return true;
		}
		return false;
	}

	public int width;
	public int height;
	public int margin;
	public boolean modified = true;
	public int code;
	public boolean busy = false;
	public byte alignment = 0;
	public int extra = 0;
	public byte[] hint = BitmapFont.EMPTY;
	public int layer;
	public byte decorStyle = 0;
	public boolean highlighted = false;
	public BaseScreen screen;
	public boolean enabled = true;
	public boolean focused;
	public boolean dirty = true;
	public TextArea model = new TextArea(this);
	public TextArea altModel = null;
	public boolean suppressNotify;
	public int leftCommand = 0;
	public int rightCommand = 0;
	public boolean multiItem = false;
	public boolean opaque = false;
	public int kind = 0;

	public Widget(int code, BaseScreen screen) {
		this.screen = screen;
		this.code = code;
		if (screen != null) {
			// Screen types 30, 18 and 98 put widgets on layer 2 and all others on layer 3; a
			// widget without a screen also gets 3.
			this.layer = screen.screenType == 30 || screen.screenType == 18 || screen.screenType == 98 ? 2 : 3;
			return;
		}
		this.layer = 3;
	}

	public Widget(int code, BaseScreen screen, int height, int decorStyle) {
		this(code, screen);
		this.height = height;
		this.enabled = false;
		this.decorStyle = (byte) decorStyle;
		// Only styles 3, 4 and 5 take a width from the screen; the others keep width 0.
		if (decorStyle == 3 || decorStyle == 4) {
			this.setWidth(screen.width - 18);
		} else if (decorStyle == 5) {
			this.setWidth(screen.width - 20);
		}
		this.setFocused(false);
	}

	public void setWidth(int width) {
		this.width = width;
		this.model.setWidth(this.width);
		this.refresh();
	}

	public void setHeight(int height) {
		this.height = height;
		this.model.setHeight(this.height);
		this.refresh();
	}

	public boolean isBusy() {
		return this.busy;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.refresh();
	}

	public boolean setFocused(boolean focused) {
		// on screen type 24, focusing item 17 or 38 changes the text of item 80
		// while keeping the scroll position pinned at its maximum
		if (focused && !suppressFocusEvents && this.screen.screenType == 24) {
			ListMenu scr = (ListMenu) this.screen;
			// Captured before relayout, so the check reflects the scroll position as it was.
			boolean reload = scr.scrollOffset == scr.maxScrollOffset && scr.maxScrollOffset != 0;
			if (this.code == 17) {
				this.screen.findItem(80).setTextId(189);
				// The flag keeps any setFocused call made during relayout from re-entering this
				// branch.
				suppressFocusEvents = true;
				this.screen.relayout(true);
				suppressFocusEvents = false;
			}
			if (this.code == 38) {
				this.screen.findItem(80).setTextId(190);
				suppressFocusEvents = true;
				this.screen.relayout(true);
				suppressFocusEvents = false;
			}
			if (reload) {
				scr.scrollOffset = scr.maxScrollOffset;
			}
		}
		// A disabled widget refuses focus and reports false; removing focus always succeeds.
		if (!this.enabled && focused) {
			return false;
		}
		this.focused = focused;
		this.model.setSelected(focused);
		this.refresh();
		return true;
	}

	public void setData(byte[] text) {
		this.model.setText(text);
	}

	public final void setTextId(int textId) {
		this.setData(getText(textId));
	}

	public void paint(int x, int y) {
		if (this.canSkipPaint()) {
			return;
		}
		// mid is the vertical centre that the line styles draw through.
		int mid = y + (this.height >> 1);
		if (this.decorStyle == 1) {
			graphics.setColor(146, 146, 146);
			graphics.drawLine(0, mid - 1, GameCanvas.width, mid - 1);
			graphics.drawLine(0, mid + 1, GameCanvas.width, mid + 1);
		} else if (this.decorStyle == 2) {
			graphics.setColor(14923080);
			int lineX = 29;
			ListMenu scr = (ListMenu) this.screen;
			if (!scr.fitsViewport()) {
				// Example: a 6-pixel scroll bar moves the line start from 29 to 26 when the
				// content does not fit the viewport.
				lineX = 29 - scr.scrollBar.width / 2;
			}
			graphics.drawLine(lineX, mid, lineX + this.screen.width - 60, mid);
		} else if (this.decorStyle == 3) {
			GameCanvas.drawImageById(imageId(98, 0, 0), x, y);
		} else if (this.decorStyle == 4) {
			GameCanvas.drawImageById(imageId(98, 0, 0), x, y);
			graphics.setColor(15121492);
			// The line runs from 20 pixels in to the widget's right edge, past the image drawn at
			// x.
			graphics.drawLine(x + 20, mid, x + this.width, mid);
		} else if (this.decorStyle == 5) {
			GameCanvas.drawImageById(imageId(99, 1, 3), x, y);
			GameCanvas.drawImageById(imageId(848, 0, 0), x + 20, y);
		}
		this.dirty = false;
	}

	public final byte[] getData() {
		return this.model.visibleText;
	}

	public void tick() {
		// Scrolls the model's text while either the widget or its model has focus.
		if (!(!this.focused && !this.model.focused)) {
			this.model.updateScroll();
		}
	}

	public void markDirty() {
		this.dirty = true;
	}

	public final void refresh() {
		this.markDirty();
	}

	public void onKeyDown(int keyCode, int action) {
	}

	public void onKeyUp(int keyCode, int action) {
	}

	public final boolean canSkipPaint() {
		// Painting is skipped only when the widget is clean and the screen does not need a redraw.
		if (!(this.dirty || this.screen.needsRedraw)) {
			return true;
		}
		return false;
	}

	public final void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		this.markDirty();
	}

	public final void drawHighlight(int x, int y, int w, int h) {
		if (!this.highlighted) return;
		graphics.setColor(15121492);
		// Draws a one-pixel underline along the bottom row of the given rectangle.
		graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
	}

	public void setCaption(byte[] data) {
	}

	public void setTextAnchor(int anchor) {
		if (this.model != null) {
			this.model.setAnchor(anchor);
		}
	}

	public Object saveState() {
		Vector vec;
		(vec = new Vector()).addElement(new boolean[]{this.enabled});
		vec.addElement(this.getData());
		return vec;
	}

	public void restoreState(Object state) {
		Vector v = (Vector) state;
		this.setEnabled(((boolean[]) v.elementAt(0))[0]);
		this.setData((byte[]) v.elementAt(1));
	}
}

/*
 * Groups child widgets under one selected index and routes input to the selected child. When the
 * selected child is not busy, key actions 2 and 5 move the selection backward or forward over
 * enabled children, wrapping at the ends. While the child is busy, every key goes to it. Mode 0
 * lays the children out in a row with gap pixels between them. Mode 1, built by the five-argument
 * constructor, pairs a two-line label with a text item. A selected value of -1 means nothing is
 * selected, and setFocused then picks the first enabled child.
 */
package unnamed;

import Controls.Memo;

public final class OptionGroup extends Widget {
	public Widget[] items;
	public int selected = -1;
	private int mode = 0;
	public int gap = 4;
	public boolean twoColumn;

	public OptionGroup(int id, BaseScreen screen, Widget[] items) {
		super(id, screen);
		this.setItems(items);
	}

	/**
	 * A non-null array must be non-empty, since items[0] is read. Width is the sum of child widths
	 * plus the gaps between them, so widths 30 and 40 with gap 4 give 74. Height is that of the
	 * tallest child.
	 */
	public final void setItems(Widget[] items) {
		if (items != null) {
			for (int ii = 0; ii < items.length; ++ii) {
				items[ii].setFocused(false);
			}
			selected = 0;
			this.multiItem = items.length > 1;
			this.items = items;
			int maxHeight = 0;
			int totalWidth = 0;
			for (int kk = 0; kk < items.length; ++kk) {
				if (items[kk].height > maxHeight) {
					maxHeight = items[kk].height;
				}
				totalWidth += items[kk].width + this.gap;
			}
			// If child 0 is disabled the first enabled child is chosen; with none enabled the
			// selection stays at 0.
			if (!items[selected].enabled) {
				for (int kk = 0; kk < items.length; ++kk) {
					if (items[kk].enabled) {
						selected = kk;
						break;
					}
				}
			}
			this.setHeight(maxHeight);
			this.setWidth(totalWidth - this.gap);
			// Focusing again passes focus to the newly selected child.
			if (this.focused) {
				this.setFocused(true);
			}
			this.markDirty();
		} else {
			selected = -1;
		}
	}

	/**
	 * For a disabled child this returns false and leaves the selection unchanged, which lets the
	 * key handlers skip it. selected must already be a valid index.
	 */
	public final boolean select(int index) {
		if (this.items[index].enabled) {
			this.items[selected].setFocused(false);
			selected = index;
			this.items[selected].setFocused(true);
			return true;
		}
		return false;
	}

	public OptionGroup(int id, BaseScreen screen, int textId1, int textId2, byte[] text) {
		// Passing null leaves selected at -1, so the first setFocused(true) chooses the child.
		this(id, screen, null);
		this.mode = 1;
		Memo memo = new Memo(0, screen, false, false);
		memo.framed = false;
		byte[] t1 = dateLabel(textId1);
		byte[] t2 = dateLabel(textId2);
		memo.setData(concat(t1, BitmapFont.NEWLINE, t2));
		this.items = new Widget[2];
		this.items[0] = memo;
		int w1 = memo.model.font.measureWidth(t1);
		int w2 = memo.model.font.measureWidth(t2);
		memo.width = w1 > w2 ? w1 : w2;
		memo.textAlignment = 3;
		TextItem ti = new TextItem(id, screen);
		int tw1 = defaultFont.measureWidth(t1);
		int tw2 = defaultFont.measureWidth(t2);
		// The constant terms reduce to screen width minus 40 minus the widest label, so a 240-wide
		// screen with 50-wide labels gives 150.
		ti.setWidth(screen.width - 20 - 27 + 7 - (tw1 > tw2 ? tw1 : tw2));
		ti.setContent(text, 1);
		this.items[1] = ti;
		this.setHeight(memo.height - 2 + 1 - 2);
		this.setWidth(screen.width - 20);
		this.markDirty();
	}

	public OptionGroup(byte style, BaseScreen screen) {
		super(0, screen);
		// Styles 1 and 2 build two buttons and any other style one; each label is also written to
		// shared command 109 or 110.
		Widget[] items = new Widget[style == 1 || style == 2 ? 2 : 1];
		items[0] = new TextItem(1000, screen, 2);
		byte[] text = getText(99);
		switch (style) {
			case 2: {
				text = getText(96);
				break;
			}
			case 3: {
				text = getText(98);
				items[0].hint = getText(99);
			}
		}
		allCommands[109].label = text;
		items[0].setData(text);
		if (style == 1 || style == 2) {
			items[1] = new TextItem(1001, screen, 2);
			items[1].setData(getText(97));
			allCommands[110].label = getText(97);
		}
		switch (screen.screenType) {
			case 27: {
				items[0].setData(getText(99));
				allCommands[109].label = getText(99);
				break;
			}
			// This case and case 100 write to the second item, which only styles 1 and 2 create.
			case 30: {
				items[0].setData(getText(99));
				allCommands[109].label = getText(99);
				items[1].setData(getText(98));
				allCommands[110].label = getText(98);
				break;
			}
			case 100: {
				items[0].setData(getText(136));
				allCommands[109].label = getText(136);
				items[1].setData(getText(135));
				allCommands[110].label = getText(135);
			}
		}
		this.setItems(items);
		items[0].layer = 0;
		// Binds the screen's soft keys to the commands labelled above, the right key only when a
		// second item exists.
		screen.leftCommand = 109;
		if (items.length > 1) {
			items[1].layer = 0;
			screen.rightCommand = 110;
		}
		this.layer = 0;
	}

	@Override
	public final void onKeyDown(int keyCode, int action) {
		if (!this.isBusy()) {
			if (selected == -1) {
				return;
			}
			int mm = 0;
			switch (action) {
				case 2: {
					// Example: with three enabled children and selected 0, this loop finds nothing
					// and the wrap loop selects child 2.
					for (int kk = selected - 1; kk >= 0; --kk) {
						if (!this.select(kk)) continue;
						mm = 1;
						break;
					}
					if (mm == 0) {
						// wrap around, searching from the last item
						for (int kk = this.items.length - 1; kk >= 0 && !this.select(kk); --kk) {
						}
					}
					return;
				}
				case 5: {
					for (int kk = selected + 1; kk < this.items.length; ++kk) {
						if (!this.select(kk)) continue;
						mm = 1;
						break;
					}
					if (mm == 0) {
						// wrap around, searching from the first item
						for (int kk = 0; kk < this.items.length && !this.select(kk); ++kk) {
						}
					}
					return;
				}
				default:
					break;
			}
		}
		this.items[selected].onKeyDown(keyCode, action);
	}

	@Override
	public final void onKeyUp(int keyCode, int action) {
		if (!this.isBusy()) {
			if (selected == -1) {
				return;
			}
			switch (action) {
				// Releases of the navigation keys are swallowed, matching the key-downs that were
				// not forwarded.
				case 2:
					return;
				case 5:
					return;
				default:
					break;
			}
		}
		this.items[selected].onKeyUp(keyCode, action);
	}

	@Override
	public final boolean isBusy() {
		if (selected != -1 && this.items[selected].isBusy()) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean setFocused(boolean focused) {
		this.focused = focused;
		if (focused) {
			if (selected != -1) {
				// An index past the end is clamped to the last child, and a disabled selection is
				// dropped so the loop below can choose again.
				if (selected >= this.items.length) {
					selected = this.items.length - 1;
				}
				if (!this.items[selected].enabled) {
					selected = -1;
				}
			}
			if (selected == -1) {
				for (int i = 0; i < this.items.length; ++i) {
					if (!this.items[i].enabled) continue;
					this.items[i].setFocused(true);
					selected = i;
					this.markDirty();
					return true;
				}
			} else {
				this.items[selected].setFocused(true);
			}
		} else {
			// On blur only enabled children are unfocused.
			for (int i = 0; i < this.items.length; ++i) {
				if (!this.items[i].enabled) continue;
				this.items[i].setFocused(false);
			}
		}
		this.markDirty();
		// Returns true even when no child could take focus.
		return true;
	}

	@Override
	public final void paint(int x, int y) {
		if (this.mode == 0) {
			for (int ii = 0; ii < this.items.length; ++ii) {
				// Each child is centred vertically: a 14-pixel child in a 20-pixel group is drawn
				// 3 pixels down.
				this.items[ii].paint(x, y + (this.height - this.items[ii].height) / 2);
				x += this.items[ii].width + this.gap;
			}
		} else if (this.mode == 1) {
			// Mode 1 draws an image at the left edge, the label 18 pixels in, and the text item
			// flush with the right edge.
			GameCanvas.drawImageById(imageId(99, 0, 2), x, y);
			this.items[0].paint(x + 18, y);
			this.items[1].paint(x + this.width - this.items[1].width, y + (this.height - this.items[1].height) / 2);
		}
	}

	@Override
	public final void markDirty() {
		// Children are marked too, because each child's paint checks its own dirty flag.
		super.markDirty();
		if (this.items != null) {
			for (int ii = 0; ii < this.items.length; ++ii) {
				this.items[ii].markDirty();
			}
		}
	}

	public final int getSelected() {
		return selected;
	}

	@Override
	public final void tick() {
		if (this.mode == 1) {
			// In mode 1 only the text item is ticked.
			this.items[1].tick();
		} else {
			for (int i = 0; i < this.items.length; ++i) {
				this.items[i].tick();
			}
		}
	}
}

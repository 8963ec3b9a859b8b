/*
 * A tab bar whose labels are consecutive text ids chosen by screen type: 5 from 225 for type 30, 4
 * from 230 for types 9 to 12, 3 from 234 for types 13 to 15, and otherwise 7 from 24. select()
 * shows the chosen label in the model and marks the bar dirty. Unless silentSelect is set, it also
 * calls SuperClass.engine.onTab with the previous index. Key steps reach select() while skipping
 * disabled tabs, and paint() divides the screen width equally.
 */
package unnamed;

import Main.SuperClass;

// Полоса вкладок экрана: дни недели, разделы палитры, вкладки урока и дня
public final class MenuState extends Widget {
	public int selected;
	public int screenType;
	private byte[][] labels;
	private boolean[] disabled;

	public MenuState(int screenType) {
		super(0, null);
		this.screenType = screenType;
		int first = 24, count = 7;
		if (screenType == 30) {
			first = 225;
			count = 5;
		} else if (screenType >= 9 && screenType <= 12) {
			first = 230;
			count = 4;
		} else if (screenType >= 13 && screenType <= 15) {
			first = 234;
			count = 3;
		}
		labels = new byte[count][];
		for (int i = 0; i < count; i++) {
			labels[i] = getText(first + i);
		}
		disabled = new boolean[count];
		// a tab screen rebuilt from the history shows its own tab
		if (screenType >= 9 && screenType <= 15) selected = screenType - (screenType <= 12 ? 9 : 13);
		height = 18;
		model.setFont(SuperClass.defaultFont);
	}

	public final void select(int index) {
		int previous = selected;
		selected = index;
		model.setText(labels[index]);
		markDirty();
		if (!SuperClass.silentSelect && SuperClass.engine != null) {
			SuperClass.engine.onTab(this, previous);
		}
	}

	public final void disableOption(int index) {
		disabled[index] = true;
	}

	public final boolean setFocused(boolean focused) {
		this.focused = focused;
		markDirty();
		return true;
	}

	public final void onKeyDown(int keyCode, int action) {
		int step = action == 2 ? -1 : action == 5 ? 1 : 0;
		if (step == 0) return;
		int index = selected;
		// The search makes at most one pass around the tabs: with 4 tabs, selected 3 and step 1,
		// the first try is tab 0; when every tab is disabled, nothing is selected.
		for (int i = 0; i < labels.length; i++) {
			index = (index + step + labels.length) % labels.length;
			if (!disabled[index]) {
				select(index);
				return;
			}
		}
	}

	public final void paint(int x, int y) {
		// Integer division, so pixels left over at the right stay unpainted.
		int w = GameCanvas.width / labels.length;
		for (int i = 0; i < labels.length; i++) {
			int cx = x + i * w;
			graphics.setColor(i == selected ? (focused ? 0x5AEB12 : 0xFDD044) : disabled[i] ? 0xD0D0D0 : 0xFFF3C4);
			graphics.fillRect(cx, y, w, height);
			graphics.setColor(0xC07601);
			graphics.drawRect(cx, y, w - 1, height - 1);
			BitmapFont font = model.font;
			font.drawText(labels[i], cx + (w - font.measureWidth(labels[i])) / 2, y + (height - font.height) / 2);
		}
		dirty = false;
	}
}

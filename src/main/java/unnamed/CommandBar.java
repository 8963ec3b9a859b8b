/*
 * Pops up a command menu, either as a vertical list of text rows (mode 0) or as a horizontal strip
 * of icons on a background image (mode 1). setCommands fills two parallel vectors, one MyCommand
 * and one TextArea per entry at the same index, and picks the mode. show makes the menu visible,
 * onKey moves the wrapping selection or runs the chosen command, draw paints the active layout,
 * and updateItems advances label scrolling.
 */
package unnamed;

import Main.SuperClass;
import Main.SuperClass.MyCommand;

import java.util.Vector;

public final class CommandBar extends SuperClass {
    public Game game;
    /**
     * Parallel to items: index i here and in items describes the same entry, so both are cleared
     * and appended together.
     */
    public Vector commands = new Vector();
    public Vector items = new Vector();
    public boolean visible;
    /**
     * Starting size only; addItem and setMode overwrite it. For example, a 240-pixel canvas gives
     * 150.
     */
    public int width = (GameCanvas.width / 2) + 10 + 20;
    public int height = 96;
    private int selected;
    private int count;
    /**
     * 0 draws the text list and 1 the icon strip; setMode sets it from the menu type.
     */
    private int mode = 1;
    private static int cachedIcon;

    public CommandBar(Game game) {
        this.game = game;
        new MenuState(game.screenId);
    }

    /**
     * An empty menu is never shown, so onKey and draw can index commands and items without a size
     * check.
     */
    public final void show() {
        if (this.commands.size() > 0) {
            this.visible = true;
            this.selected = 0;
            showSelectedHint();
        }
    }

    private void showSelectedHint() {
        if (this.selected < this.commands.size()) {
            this.game.setHint(((MyCommand) this.commands.elementAt(this.selected)).hint);
        }
    }

    public final void hide() {
        this.visible = false;
        this.game.restoreKeys();
        this.game.refresh();
    }

    public final void onKey(int key) {
        // Keys 1 and 2 both step back, 5 and 6 both step forward, and 8 runs the selected command;
        // other keys are ignored.
        switch (key) {
            case 1:
                ((TextArea) this.items.elementAt(this.selected)).setSelected(false);
                // Wraps from the first entry to the last, e.g. with count 4, index 0 becomes 3.
                // The old label is deselected first so only one TextArea stays highlighted.
                this.selected = this.selected > 0 ? this.selected - 1 : this.count - 1;
                ((TextArea) this.items.elementAt(this.selected)).setSelected(true);
                showSelectedHint();
                return;
            case 2:
                onKey(1);
                return;
            case 5:
                onKey(6);
                return;
            case 6:
                ((TextArea) this.items.elementAt(this.selected)).setSelected(false);
                this.selected = this.selected < this.count - 1 ? this.selected + 1 : 0;
                ((TextArea) this.items.elementAt(this.selected)).setSelected(true);
                showSelectedHint();
                return;
            case 8:
                this.game.closeMenu();
                this.game.executeCommand(((MyCommand) this.commands.elementAt(this.selected)).id);
                return;
            default:
                return;
        }
    }

    public final void clearItems() {
        this.commands.removeAllElements();
        this.items.removeAllElements();
        this.count = 0;
    }

    private void addItem(MyCommand command) {
        this.commands.addElement(command);
        this.count = this.commands.size();
        // List height grows 16 pixels per row plus 14 of margin, e.g. 3 entries give 62; setMode
        // later replaces it.
        this.height = (this.count * 16) + 14;
        TextArea textArea = new TextArea(null);
        textArea.setFont(SuperClass.menuFont);
        textArea.setText(command.label);
        textArea.setSize(this.width - 26, 10);
        textArea.setAnchor(34);
        textArea.setScrolling(true);
        // Only the first label starts highlighted, matching a selection of 0.
        if (this.items.size() == 0) {
            textArea.setSelected(true);
        }
        this.items.addElement(textArea);
    }

    /**
     * Each value in menu.children indexes SuperClass.allCommands. A parent of type 5 gets the icon
     * layout and any other type gets the list.
     */
    public final void setCommands(MyCommand menu) {
        clearItems();
        for (int i = 0; i < menu.children.length; i++) {
            addItem(SuperClass.allCommands[menu.children[i]]);
        }
        setMode(menu.type == 5 ? 1 : 0);
    }

    private void setMode(int newMode) {
        this.mode = newMode;
        if (this.mode == 0) {
            this.width = (GameCanvas.width / 2) + 10 + 20;
            this.width = 200;
            // Text mode uses a fixed 200-pixel width and 34-pixel rows plus 10 of margin, e.g. 4
            // entries give 146. Labels are resized to 174 pixels to fit.
            this.height = (this.commands.size() * 34) + 10;
            for (int i = 0; i < this.items.size(); i++) {
                ((TextArea) this.items.elementAt(i)).setWidth(this.width - 26);
            }
            return;
        }
        // Icon mode takes its whole size from a background image, using one variant for exactly
        // four commands and another for any other count.
        cachedIcon = SuperClass.imageId(847, 0, this.commands.size() == 4 ? 51 : 52);
        this.width = SuperClass.imageWidth(cachedIcon);
        this.height = SuperClass.imageHeight(cachedIcon);
    }

    public final void draw(int x, int y) {
        int imageId;
        if (!this.visible) {
            return;
        }
        int startY = y;
        if (this.mode == 0) {
            GameCanvas.graphics.setColor(16774557);
            GameCanvas.graphics.fillRoundRect(x, y - 1, this.width, this.height, 2, 2);
            GameCanvas.graphics.setColor(0);
            GameCanvas.drawFrame(GameCanvas.graphics, x, y - 1, this.width, this.height);
            // Rows start 5 pixels below the box top and are 34 apart. The selected row uses its
            // own image, and its text sits one pixel lower.
            int startY2 = startY + 5;
            for (int i = 0; i < this.commands.size(); i++) {
                if (i == this.selected) {
                    imageId = SuperClass.imageId(63, 0, 53);
                } else {
                    imageId = SuperClass.imageId(64, 0, 54);
                }
                GameCanvas.drawImageById(imageId, x + 10, startY2 + (i * 34));
                ((TextArea) this.items.elementAt(i)).drawText(x + 12, (startY2 + 1 + (i * 34)) + (i == this.selected ? 9 : 8));
            }
            return;
        }
        // Left offset that centres the 41-pixel icon slots inside the background, e.g. a 200-wide
        // image with 4 commands gives (200 - 164) / 2 = 18.
        int n = (SuperClass.imageWidth(cachedIcon) - (this.commands.size() * 41)) / 2;
        GameCanvas.drawImageById(cachedIcon, x, y);
        for (int i2 = 0; i2 < this.commands.size(); i2++) {
            MyCommand command = (MyCommand) this.commands.elementAt(i2);
            int iconId = SuperClass.imageId(command.icon, 0, 0);
            GameCanvas.drawImageById(iconId, (x + n + (41 * i2)) + ((41 - SuperClass.imageWidth(iconId)) / 2), startY + ((this.height - SuperClass.imageHeight(iconId)) / 2) + 1);
        }
        // The selection frame is two nested rectangles: the outer covers the whole 41-pixel slot
        // and the bar height, and the inner is inset one pixel on each side.
        GameCanvas.graphics.setColor(16675329);
        GameCanvas.graphics.drawRect(x + n + (41 * this.selected), startY, 40, this.height - 1);
        GameCanvas.graphics.setColor(16637186);
        GameCanvas.graphics.drawRect(x + n + (41 * this.selected) + 1, startY + 1, 38, this.height - 3);
    }

    public final void updateItems() {
        // An exception from any label stops the remaining labels scrolling for this call and is
        // discarded.
        try {
            for (int i = 0; i < this.items.size(); i++) {
                ((TextArea) this.items.elementAt(i)).updateScroll();
            }
        } catch (Exception e) {
        }
    }
}

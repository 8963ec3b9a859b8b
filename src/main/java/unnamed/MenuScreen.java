/*
 * Shows the main menu as a three-by-three grid: six picture cells in two rows and, in the bottom
 * row, two action cells and a sound toggle. Direction actions move a wrapping row and column
 * cursor; action 8 opens the item at index row*3+column. Each cursor change updates the caption
 * text. paint redraws only when needsRedraw is set, and it forces redraws for the first five
 * paints. Layout is computed from the screen size around fixed 56 x 53 cells.
 */
package unnamed;

import Main.Midlet;
import Main.SuperClass;

public final class MenuScreen extends BaseScreen {
    /**
     * Drawn centred behind the grid before the cells.
     */
    public static int titleImageId = SuperClass.imageId(162, 0, 0);
    
    /**
     * Both range 0..2; row*3+column gives the item index 0..8.
     */
    public int column = 0;
    public int row = 0;    
    /**
     * Static, so the five forced redraws count from class load and are shared by every menu
     * instance.
     */
    public static int introFrames = 0;
    
    public MenuScreen(Game game) {
        super(game, (short)0);
        this.fillColor = 16774066;
        this.updateCaption();
        // Moves column 0 to 1, so the menu opens on index 1 with its caption set.
        this.moveCursor(1, 0);
    }

    
    public final void onKeyDown(int keyCode, int action) {
        int index;
    	switch(action) {
    	case 1:
    		this.moveCursor(0, -1);
    		break;
    	case 6:
    		this.moveCursor(0, 1);
    		break;
    	case 2:
    		this.moveCursor(-1, 0);
    		break;
    	case 5:
    		this.moveCursor(1, 0);
    		break;
    	case 8:
    		// For example, row 2 and column 1 give 7, which closes the app; 8, the sound cell,
    		// flips soundOn and refreshes the caption, which depends on it.
    		index = this.row * 3 + this.column;
            switch(index) {
            case 0:
            	this.game.showScreen(23);
            	break;
            case 1:
            	this.game.openToday();
            	break;
            case 2:
            	this.game.showScreen(34);
            	break;
            case 3:
            	SuperClass.menuFlag = false;
            	this.game.showScreen(25);
            	break;
            case 4:
                this.game.showScreen(5);
                break;
            case 5:
            	this.game.showScreen(17);
            	break;
            case 6:
                this.game.showScreen(28);
                break;
            case 7:
                Midlet.closeApp();
                break;
            case 8:
                SuperClass.soundOn = !SuperClass.soundOn;
                this.updateCaption();
            }
    	}

        // Marks dirty after any action, including ones matched by no case.
        this.markDirty();
    }

    
    private void moveCursor(int deltaX, int deltaY) {
        // Row moves before column, and each wraps: up from 0 goes to 2, down from 2 to 0.
        this.row += deltaY;
        if(this.row < 0) {
            this.row = 2;
        }

        if(this.row > 2) {
            this.row = 0;
        }

        this.column += deltaX;
        if(this.column < 0) {
            this.column = 2;
        }

        if(this.column > 2) {
            this.column = 0;
        }

        this.updateCaption();
    }

    
    public final void paint() {
        if(MenuScreen.introFrames < 5) {
            MenuScreen.introFrames++;
            this.needsRedraw = true;
        }

        if(!this.needsRedraw) {
            return;
        }

        this.fillBackground();
        GameCanvas.drawImageById(MenuScreen.titleImageId, this.drawX + (this.width - SuperClass.imageWidth(MenuScreen.titleImageId)) / 2, this.drawY + (this.height - SuperClass.imageHeight(MenuScreen.titleImageId)) / 2);
        
        // 159 is three rows of 53 px; what is left, minus 6, makes four equal gaps. A height of
        // 320 gives (320 - 159 - 6) / 4 = 38.
        int totalHeight = this.height - 159;
        int availableSpace = totalHeight - 6;
        int portraitHeight = availableSpace / 4;
        // 168 is three 56 px cells, and a quarter of the rest is the gap: width 240 gives 18, with
        // cells at 18, 92 and 166 past drawX.
        int totalWidth = this.width - 168;
        int xGap = totalWidth / 4;
        int currentY = this.drawY + 5;
        
        int col;
        for(int row = 0; row < 2; ++row) {
            currentY += portraitHeight;
            int currentX = this.drawX + xGap;
            
            for(col = 0; col < 3; ++col) {
                boolean isSelected = row == this.row && col == this.column;
                // Grid icons are ids 250..255, plus 8 when selected, each centred in a 56 x 53
                // cell.
                int imageId = SuperClass.imageId(250 + (isSelected ? 8 : 0) + col + row * 3, 0, 0);
                int offsetX = (56 - SuperClass.imageWidth(imageId)) / 2;
                int offsetY = (53 - SuperClass.imageHeight(imageId)) / 2;
                // Raises the middle column by 12 px.
                int jitter = col == 1 ? 12 : 0;
                GameCanvas.drawImageById(imageId, currentX + offsetX, currentY - jitter + offsetY);
                currentX += xGap + 56;
            }

            currentY += 53;
        }

        currentY += portraitHeight;
        totalWidth = this.width - 112;
        // The bottom row has two 56 px cells; the remaining width, minus 26, is split in three:
        // width 240 gives 34.
        xGap = (totalWidth - 26) / 3;
        int actionX = this.drawX + xGap;

        for(col = 0; col < 2; ++col) {
            boolean selected = 2 == this.row && col == this.column;
            // Bottom action icons are 256 and 257, plus 8 when selected.
            int imageId = SuperClass.imageId(250 + (selected ? 8 : 0) + col + 6, 0, 0);
            int offsetX = (56 - SuperClass.imageWidth(imageId)) / 2;
            int offsetY = (53 - SuperClass.imageHeight(imageId)) / 2;
            GameCanvas.drawImageById(imageId, actionX + offsetX, currentY + offsetY);
            actionX += xGap + 56;
        }

        boolean selected = this.column == 2 && this.row == 2;
        // Gives 130 when selected with sound on, 131 on, 132 selected and off, 133 off. It is
        // right-aligned 5 px from the canvas edge rather than from drawX + width.
        int imageId = SuperClass.imageId(128 + (selected ? 2 : 3) + (SuperClass.soundOn ? 0 : 2), 0, 0);
        GameCanvas.drawImageById(imageId, GameCanvas.width - SuperClass.imageWidth(imageId) - 5, currentY + (53 - SuperClass.imageHeight(imageId)) / 2);
        this.needsRedraw = false;
    }  

    
    public final int getSelectedIndex() {
        return this.row * 3 + this.column;
    }

    
    public final void selectItem(int index, boolean select) {
        // Splits an index 0..8 back into cells: 7 gives column 1, row 2.
        this.column = index % 3;
        this.row = index / 3;
        this.updateCaption();
        this.markDirty();
    }

    
    private void updateCaption() {
    	if(this.column == 2 && this.row == 2) {
    		// The sound cell shows text 168 when sound is on and 167 when off; other cells show
    		// 103 + index, so 103..110.
    		this.game.setCaption(SuperClass.getText(SuperClass.soundOn ? 168 : 167));
    	} else {
    		this.game.setCaption(SuperClass.getText(103 + this.row * 3 + this.column));
    	}
    }
}

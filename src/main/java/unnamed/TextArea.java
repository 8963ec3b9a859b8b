/*
 * Holds one line of bitmap-font text within a width and height, aligned by an anchor byte. When
 * the text is too wide and the area is neither selected nor focused, it is cut and ended with an
 * ellipsis. When selected or focused, it scrolls sideways through a three-state timer driven by
 * updateScroll. Nearly every setter ends in refresh, which resets scrolling, rebuilds visibleText
 * and textWidth and re-applies the anchor. A stored list of alternative lines can be swapped in
 * with showLine.
 */
package unnamed;

import Main.SuperClass;

import java.util.Vector;

public final class TextArea extends SuperClass {
	
    public int width = 0;
    public int height = 0;
    /**
     * What is drawn: rawText itself, or a cut copy ending in the ellipsis.
     */
    public byte[] visibleText = new byte[0];
    public BitmapFont font = null;
    /**
     * Width of visibleText after refresh; right after setText, it is briefly the width of rawText.
     */
    private int textWidth = 0;


    /**
     * Scroll timing in milliseconds: scrollStep pixels every scrollDelay, with pauseDelay at each
     * end.
     */
    private int scrollTimer;
    private int scrollDelay = 150; 
    public int pauseDelay = 300;   
    /**
     * 0 pauses at the start, 1 moves, 2 pauses at the end.
     */
    private int scrollState = 0;    
    private int scrollPos;
    private int scrollStep = 2;
    
    public byte alignment;
    
    private int xOffset = 0;
    private int yOffset = 0;
    
    private Widget owner;
    private boolean scrolling = true;

    private boolean selected;
    
    public boolean focused;
    
    // Линия через середину текста (зачёркивание)
    public boolean strikeThrough = false;  
    
    public byte[] rawText = new byte[0];

    private Vector lines = new Vector();

    
    public TextArea(Widget owner) {
        this.owner = owner;
        this.setFont(SuperClass.defaultFont);
        // 34 is 0x22, centred both ways. The font is set first because setAnchor reads
        // font.height.
        this.setAnchor(34);
        this.refresh();
    }

    
    public final void setSize(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;
        this.refresh();
    }

    
    public final void setWidth(int newWidth) {
        this.width = newWidth;
        this.refresh();
    }

    
    public final void setHeight(int newHeight) {
        this.height = newHeight;
        // Only re-anchors; cutting is not redone for a height change.
        this.setAnchor(this.alignment);
    }

    
    public final void setAnchor(int anchor) {
        this.alignment = (byte)anchor;
        int offset;
        // The high nibble picks 16 top, 32 middle or 48 bottom; other values keep the old yOffset.
        // Height 20 with a 12 px font gives 4.
        switch(anchor & 0xF0) {
            case 16:
                this.yOffset = 0;
                break;
            case 32:
                offset = this.height - this.font.height;
                this.yOffset = offset >> 1;
                break;
            case 48:
                this.yOffset = this.height - this.font.height;
        }
        
        // The low nibble picks 1 left, 2 centre or 3 right: width 100 with 60 px of text centres
        // at 20, and text wider than the area gives a negative offset.
        switch(anchor & 0xF) {
            case 1:
                this.xOffset = 0;
                break;
            case 2:
                offset = this.width - this.textWidth;
                this.xOffset = offset >> 1;
                break;
            case 3:
                this.xOffset = this.width - this.textWidth;
        }

        if(this.owner != null) {
        	this.owner.markDirty();
        }
    }

    
    public final void setText(byte[] newText) {
        this.rawText = newText;
        this.textWidth = this.font.measureWidth(this.rawText);
        this.refresh();
    }

    
    private boolean isOverflowing() {
        if(this.textWidth > this.width)
            return true;
        else
            return false;
    }

	    
    public final void setFont(BitmapFont newFont) {
        // An unchanged font skips the work. In the constructor the font is still null, so the
        // first call always runs setText.
        if(this.font != newFont) {
            this.font = newFont;
        	this.setText(this.rawText);
        }
    }

    
    public final void updateScroll() {
        // Only text wider than the area advances the timer, and at most one state step happens per
        // call.
        if(this.isOverflowing() && this.scrolling) {
            this.scrollTimer += SuperClass.frameTime;
            switch(this.scrollState) {
            case 0:
                if(this.scrollTimer >= this.pauseDelay) {
                    this.scrollState = 1;
                    this.scrollTimer = 0;
                }
                break;
            
            case 1:
                if(this.scrollTimer >= this.scrollDelay) {
                    this.scrollTimer = 0;
                    this.scrollPos += this.scrollStep;
                    // Text 160 px wide in 100 px takes 30 steps of 2 px at 150 ms, about 4.5 s,
                    // plus a 300 ms pause at each end.
                    if(this.scrollPos > this.textWidth - this.width) {
                        this.scrollPos = this.textWidth - this.width;
                        this.scrollState = 2;
                    }
                    
                    if(this.owner != null) {
                        this.owner.markDirty();
                    }
                }
                break;
            
            case 2:
                if(this.scrollTimer >= this.pauseDelay) {
                    // refresh puts state, position and timer back to 0, so the scroll loops.
                    this.refresh();
                }
            }
            
        }
    }


    public final void drawText(int baseX, int baseY) {
        int drawX = baseX;
        // The scrolled draw passes the area width and the negative scroll position to the font;
        // otherwise the text is placed at the anchor offsets.
        if(this.isOverflowing() && (this.selected || this.focused)) {   
            this.font.drawBytes(this.visibleText, drawX, baseY + this.yOffset, this.width, -this.scrollPos);

        } 
        else {
            this.font.drawText(this.visibleText, drawX + this.xOffset, baseY + this.yOffset);
            drawX += this.xOffset;
        }
        
        // Отрисовка линии
        if(this.strikeThrough) {
        	SuperClass.graphics.setColor(11149056);
        	// The line sits at half the font height and spans textWidth; in the scrolled branch it
        	// starts at baseX without the anchor offset.
        	SuperClass.graphics.drawLine(drawX, baseY + this.yOffset + this.font.height / 2, drawX + this.textWidth - 1, baseY + this.yOffset + this.font.height / 2	);
        }
    }

    
    public final void setFocused(boolean focus) {
        this.focused = focus;
        // Focus turns scrolling on; losing focus does not turn it off.
        if(this.focused) {
            this.setScrolling(true);
        }
        this.refresh();
    }  
        
    
    private void refresh() {
        this.setSelected(this.selected);
    }  

    
    public final void setSelected(boolean active) {
        this.scrollTimer = 0;
        this.scrollPos = 0;
        this.scrollState = 0;
        this.selected = active;
        
        // Cuts only unselected, unfocused, non-empty text wider than the area.
        if(!this.selected && this.font.measureWidth(this.rawText) > this.width && !SuperClass.bytesEqual(this.rawText, BitmapFont.EMPTY) && !this.focused) {
        	
        	int srcIndex = 0;
        	int usedWidth = 0;
        	// Reserves room measured on two spaces and three dots before the ellipsis is appended.
        	int ellipsisWidth = this.font.measureWidth(BitmapFont.stringToCodes("  ..."));
        	
            byte[] res = new byte[this.rawText.length + 5];
            int length = 0;

            // Copies at least one byte. With 8 px glyphs, 1 px spacing, width 100 and a 20 px
            // reserve, it stops after 9 bytes, at 81 px.
            do {
            	byte current = this.rawText[srcIndex++];
            	res[length++] = current;
            	usedWidth += this.font.widthOfCode(current) + this.font.spacing;
            }
            while(usedWidth < this.width - ellipsisWidth && srcIndex < this.rawText.length);

            // обрезанный текст дополняется окончанием
            SuperClass.putBytes(res, length, BitmapFont.ELLIPSIS);

            int newLength = length + BitmapFont.ELLIPSIS.length;
            this.visibleText = SuperClass.slice(res, 0, newLength);
        } else {
            this.visibleText = this.rawText;
        }

        this.textWidth = this.font.measureWidth(this.visibleText);
        
        // Re-anchors with the new textWidth, so alignment follows the cut text.
        this.setAnchor(this.alignment);
    }
    
    
    public final void setScrolling(boolean enabled) {
        this.scrolling = enabled;
        this.refresh();
    }
    
    
    public final void addLines(byte[][] arr) { 
        // Appends to the stored lines; showLine and setLine address them by position from 0.
        for(int i = 0; i < arr.length; ++i) {
            this.lines.addElement(arr[i]);
        }
    }

    
    public final void showLine(int index) {
        this.setText((byte[])this.lines.elementAt(index));
    }

    
    public final void clearLines() {
        this.lines.removeAllElements();
    }

	    
    public final void setLine(int index, byte[] text) {
        this.lines.setElementAt(text, index);
    }    
	
	
}

/*
 * Memo is an editable text widget that is never typed into directly. A key press hands it to
 * Midlet, which opens a native TextBox and later writes the result back through setData. setData
 * wraps the byte-coded text into lines with TextPager at the current width, then derives the
 * widget height from the line count, the frame and the optional caption; setWidth and setCaption
 * both re-run that sizing. paint draws a white background, a frame whose look depends on focus and
 * caption, the caption, and then one cached image per visible line with left, centered or right
 * alignment.
 */
package Controls;

import Main.Midlet;
import Main.SuperClass;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import unnamed.BaseScreen;
import unnamed.GameCanvas;
import unnamed.TextArea;
import unnamed.TextPager;
import unnamed.Widget;

public class Memo extends Widget {
    /*-----------------------------------------------------------------------*\
	|*							PUBLIC										*|
    \*-----------------------------------------------------------------------*/	

    public boolean framed = true;
    /**
     * Capacity handed to the native TextBox; setData raises it whenever the stored text is longer.
     */
    public int maxLength = 160;
    public int inputMode = TextField.ANY;
	
    /*-----------------------------------------------------------------------*\
	|*							PRIVATE										*|
    \*-----------------------------------------------------------------------*/	
    
    private boolean singleLine;
	
  /*=======================================================================*\
  |*							POINTERS									*|
  \*-----------------------------------------------------------------------*/	
    public TextPager pages = new TextPager();
    
  /*=======================================================================*\
  |*							PRIMITIVES									*|
  \*=======================================================================*/	
    public int textAlignment = 1;
	/*=======================================================================*\
    |*							BOOLEANS									*|
    \*=======================================================================*/	
    public boolean hasCaption = false;
	/**
	 * Starts 28 pixels tall, the framed minimum without a caption; super.setWidth is called so no
	 * repagination runs before any data exists.
	 */
	public Memo (int id, BaseScreen screen, boolean centered, boolean singleLine) {
		super(id, screen);
		model.setFocused(true);
		super.setWidth(screen.width - 20);
		height = 28;
		textAlignment = centered?2:1;
		this.singleLine = singleLine;
		this.setEnabled(false);
		model.setScrolling(false);
		kind = 1;
		model.setFont(SuperClass.bodyFont);
	}
	///////////////////////////////////////////////////////////////////////////
	
	
	public final void setData(byte nd[]) {
        // Single-line memos pass their bytes through transformBytes with the codes 100 and 101
        // before the bytes are stored and paginated.
        if (singleLine) SuperClass.transformBytes(nd, (byte)100, (byte)101);
		
        super.setData(nd);
        pages.singleLine = singleLine;
        // Lines are wrapped to width minus 11, a little narrower than the 10-pixel frame indent
        // that paint uses.
        pages.paginate(nd, width - 10 - 1);
        		
		// Keeps the TextBox capacity above the current text: 300 bytes with maxLength 160 makes
		// maxLength 500.
		if (maxLength < nd.length) maxLength = nd.length + 200;
        updateHeight();
		
		modified = true;
	}

	private void updateHeight() {
		// Padding is 20 when framed with a caption, 8 when framed without one and 2 when unframed,
		// plus 1. Example: 3 lines of height 12, framed, no caption gives 36+8+1=45, which
		// setHeight then turns into 46.
		setHeight( (pages.lines.size() * pages.getLineHeight() + (framed?4+(hasCaption?16:4):2) + 1) );
	}
	
	public final void onKeyDown(int keyCode, int action) {
		// && binds tighter than ||, so this fires on action 8, or on a keyCode of 48 or more
		// together with an action of at most 58.
		if (action == 8 || keyCode >= 48 && action <= 58) {
			if (suppressNotify) return;
			Midlet.instance.openTextBox(this);
		}
	}
	
	public final void setHeight(int h) {
		if (framed) {
			// Adds 1 and clamps to a minimum of 28 pixels, or 41 once a caption area exists.
			if (altModel == null) super.setHeight((h+1 < 28)?28:(h+1));
			else super.setHeight((h+1 < 41)?41:(h+1));
		}
		else super.setHeight(h);
	}
	
	public final void setWidth(int w) {
		super.setWidth(w);
		// Repaginates the stored text at the new width, which also recomputes the height.
		setData(getData());		// refresh text metrics
	}
	
	public final void setCaption(byte data[]) {
		// Only the first call creates the caption area and grows the height by the 16-pixel
		// caption band; later calls just replace its text.
		if (altModel == null) {
			hasCaption = true;
			altModel = new TextArea(this);
			altModel.setAnchor(33);
			altModel.setFont(SuperClass.labelFont);
			
			altModel.setSize(width - 10, SuperClass.labelFont.height);
			updateHeight();
		}
		altModel.setText(data);
	}
	///////////////////////////////////////////////////////////////////////////
	
	
	
	public final void paint(int x, int y) {
        if (canSkipPaint()) return;
		
		byte[] itm;
		Vector v;
		Image img;
		int tx, ty;
		
		// clear the area
		SuperClass.graphics.setColor(0xFFFFFF);
		SuperClass.graphics.fillRect(x, y, width, height);

		// text is indented inside the frame
		tx = x + (framed?5:0);
		
		// paint the frame
		if (framed) {
			// Side lines start below the top image, 16 pixels down with a caption and 4 without,
			// and end 4 pixels above the bottom image.
			ty = y + (altModel != null?16:4);


			if (focused) {
				// Focused frames use top image 8 or 9 and bottom image 10, plus extra green inner
				// lines; unfocused frames use 12 or 13 and 11.
				GameCanvas.drawCachedImage((altModel != null)?8:9, x, y);
				
				// darker corners
				SuperClass.graphics.setColor(0xC07601);
				SuperClass.graphics.drawLine(x, ty, x, y + height - 4);
				SuperClass.graphics.drawLine(x + width - 1, ty, x + width - 1, y + height - 4);

				SuperClass.graphics.setColor(0x42C102);
				SuperClass.graphics.drawLine(x + 3, ty, x + 3, y + height - 4);
				SuperClass.graphics.drawLine(x + width - 4, ty, x + width - 4, y + height - 4);

				SuperClass.graphics.setColor(0x5AEB12);
				SuperClass.graphics.drawLine(x + 4, ty, x + 4, y + height - 4);
				SuperClass.graphics.drawLine(x + width - 5, ty, x + width - 5, y + height - 4);
				
				// lighter marks
				SuperClass.graphics.setColor(0xFDD044);
				SuperClass.graphics.drawLine(x + 1, ty, x + 1, y + height - 4);
				SuperClass.graphics.drawLine(x + 2, ty, x + 2, y + height - 4);
				SuperClass.graphics.drawLine(x + width - 2, ty, x + width - 2, y + height - 4);
				SuperClass.graphics.drawLine(x + width - 3, ty, x + width - 3, y + height - 4);

				GameCanvas.drawCachedImage(10, x, y + height - 4);
			}
			else {
				GameCanvas.drawCachedImage((altModel != null)?12:13, x, y);

				// darker corners
				SuperClass.graphics.setColor(0xC07601);
				SuperClass.graphics.drawLine(x, ty, x, y + height - 4);
				SuperClass.graphics.drawLine(x + 3, ty, x + 3, y + height - 4);

				SuperClass.graphics.drawLine(x + width - 1, ty, x + width - 1, y + height - 4);
				SuperClass.graphics.drawLine(x + width - 4, ty, x + width - 4, y + height - 4);
				

				// lighter marks
				SuperClass.graphics.setColor(0xFDD044);
				SuperClass.graphics.drawLine(x + 1, ty, x + 1, y + height - 4);
				SuperClass.graphics.drawLine(x + 2, ty, x + 2, y + height - 4);

				SuperClass.graphics.drawLine(x + width - 2, ty, x + width - 2, y + height - 4);
				SuperClass.graphics.drawLine(x + width - 3, ty, x + width - 3, y + height - 4);

				GameCanvas.drawCachedImage(11, x, y + height - 4);
			}
		}
		
		// paint buttons
		if (altModel != null) {
			altModel.drawText(x + 5, y + 2);
		}

		// paint text
		v = pages.lines;
		// The first text row sits at the same offset as the frame top, plus 2 pixels.
		ty = y + ((framed?(hasCaption?16:4):0)) + 2;
		int h = pages.getLineHeight();
		// Stops at the canvas bottom and skips lines lying wholly above it; empty lines keep their
		// vertical slot but draw nothing.
		for (int i = 0; i < v.size() && ty < GameCanvas.height; i++, ty += h) {
			if (ty + h <= 0) continue;
			itm = (byte[])v.elementAt(i);
			if (itm.length == 0) continue;

			
			if ((img = SuperClass.getLineImage(pages, i)) != null) {
				switch (textAlignment) {
					case 1:
						SuperClass.graphics.drawImage(img, tx + 1, ty, 0);
						break;
					case 2:
						SuperClass.graphics.drawImage(img, 
							tx + 1 + ( (width - ((framed?10:0)) - img.getWidth()) / 2), ty, 0);
						break;
					case 3:
						SuperClass.graphics.drawImage(img, tx + width - ((framed?10:2)) - img.getWidth(), ty, 0);
						break;
					// Alignment values other than 1, 2 and 3 draw no lines at all.
					default: continue;
				}
			}
		}

		// Without a frame, focus is shown by a two-pixel green outline instead.
		if (!framed && focused) {
			SuperClass.graphics.setColor(0x5AEB12);
			GameCanvas.drawFrame(SuperClass.graphics, x, y, width - 1, height - 1);
			
			SuperClass.graphics.setColor(0x42C102);
			SuperClass.graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
		
		drawHighlight(x, y, width, height);
		dirty = false;
	}


	public final void setTextAnchor(int value) {
		// paint handles 1 as left, 2 as centered and 3 as right.
		textAlignment = value;
	}
	
}

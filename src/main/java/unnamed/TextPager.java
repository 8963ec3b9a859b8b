/*
 * Wraps glyph-code text into lines that fit a pixel limit and renders single lines into images.
 * layoutText walks the codes, summing widths from the regular or bold font as code 102 toggles
 * between them. It breaks at the last space (code 101) before the limit, at newline code 100, or
 * mid-word when no space is available. Finished lines go into lines through addLine, which
 * prefixes 102 when a line begins inside a bold run so each line draws on its own. pageId changes
 * on every layout.
 */
package unnamed;

import Main.SuperClass;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TextPager
{
    public Vector lines;
    /**
     * Shared by all pagers, so pageId values from different pagers come from one sequence.
     */
    private static short counter = 0;
    
    public short pageId = 0;
    public short pageWidth  = 0;
    /**
     * Line count after which lineLimit switches to pageWidth; paginate passes 0, so the switch
     * applies from the first line.
     */
    private short maxPages = 0;
    /**
     * Both fonts are read from SuperClass when the pager is built, so later changes there do not
     * reach existing pagers.
     */
    private BitmapFont regularFont = SuperClass.defaultFont;
    private BitmapFont boldFont = SuperClass.boldFont;
    private boolean bold = false;
    public boolean singleLine = false;
    public boolean startsBold = false;
    /**
     * Width the current line is measured against; layoutText sets it and addLine may replace it.
     */
    public int lineLimit;
    /**
     * Bold-delimited pieces of the line being built, each ending in code 102; cleared whenever a
     * line is added.
     */
    public Vector segments;
    
    public TextPager() {
        this.segments = new Vector();
        this.lines = new Vector();
    }
    
    /**
     * The larger of the two heights, so line spacing fits either style.
     */
    public final int getLineHeight() {

        byte regularFontHeight = this.regularFont.height;
        int boldFontHeight = this.boldFont.height;
        if (regularFontHeight > boldFontHeight) {
            return regularFontHeight;
        }
        return boldFontHeight;
    }
    
    /**
     * With no line-count switch, every line uses width as its limit.
     */
    public final void paginate(byte[] text, int width) {
        layoutText(text, 0, 0, width);
    }
    
    private void addLine(byte[] line) {
        if (this.startsBold) {
            // drawTextClipped starts each call with bold off, so a line that opens inside a bold
            // run needs its own leading toggle.
            line = SuperClass.concat(new byte[]{(byte) 102}, line);
        }
        this.lines.addElement(line);
        // The next line starts bold when the run is still open here.
        this.startsBold = this.bold;
        if (this.lines.size() >= (int) this.maxPages) {
            this.lineLimit = (int) this.pageWidth;
        }
        
        this.segments.removeAllElements();
    }
    
    private void layoutText(byte[] text, int targetPages, int lineLimit, int pageWidth) {
        // The counter runs up to 4094 and then wraps to 0, so pageId differs from the previous
        // layout.
        counter++;
        if ((int) counter >= 4095) {
            counter = 0;
        }
        
        this.pageId = counter;
        BitmapFont font = this.regularFont;
        
        this.lines.removeAllElements();
        int textLen = text.length;
        
        // Empty text leaves lines cleared and returns before pageWidth and the limits are updated.
        if (textLen == 0) {
            return;
        }
        
        this.pageWidth = (short) pageWidth;
        this.maxPages  = (short) targetPages;
        TextPager layoutPager;
        int layoutLimit;
        
        if (targetPages != 0) {
            layoutPager = this;
            layoutLimit = lineLimit;
        } else {
            layoutPager = this;
            layoutLimit = pageWidth;
        }
        
        layoutPager.lineLimit = layoutLimit;
        // lastSafeSplit is the index just after the latest space or toggle, pendingWordStart the
        // start of the word carried over from the last break, and segSplit the first index not yet
        // copied into segments or a line.
        int lastSafeSplit = 0;
        int pendingWordStart = 0;
        int currentLineWidth = 0;
        int segSplit = 0;
        
        this.bold  = false;
        this.startsBold = false;
        
        for (int j = 0; j < textLen; ) {
            byte b;
            
            if ((b = text[j]) == 102) {
                // bold toggle code
                if ( j != (textLen - 1)) {
                    byte[] segment = SuperClass.slice(text, segSplit, j);
                    this.segments.addElement(SuperClass.concat(segment, new byte[]{(byte) 102}));
                    segSplit = (lastSafeSplit = ++j);
                    this.bold = !this.bold;
                    font = this.selectFont(this.bold);
                    currentLineWidth += 2;
                    continue;
                }
            }
            
            currentLineWidth += font.widthOfCode(b) + font.spacing;
            // Breaks 4 pixels early: with a limit of 100, the line ends once its width reaches 96.
            if (currentLineWidth >= (this.lineLimit - 4)) {
                byte[] lineBuf = BitmapFont.EMPTY;
                for (int k = 0; k < this.segments.size(); k++) {
                    lineBuf = SuperClass.concat(lineBuf, (byte[]) this.segments.elementAt(k));
                }
                
                // A space exists in this line, so the text before it becomes the line and the
                // partial word after it opens the next, with its measured width carried over. j
                // stays put, so the current code is counted again on the next pass.
                if (lastSafeSplit != pendingWordStart && !this.singleLine) {
                    if (segSplit != lastSafeSplit) {
                        lineBuf = SuperClass.concat(lineBuf, SuperClass.slice(text, segSplit, lastSafeSplit - 1));
                    }
                    currentLineWidth = font.measureWidth(SuperClass.slice(text, lastSafeSplit, j));
                    segSplit = (pendingWordStart = (lastSafeSplit));
                } else {
                    // With no space to break at, or with singleLine set, j steps back one and the
                    // line is cut there mid-word; the next line starts from that index at width 0.
                    lineBuf = SuperClass.concat(lineBuf, SuperClass.slice(text, segSplit, --j));
                    currentLineWidth = 0;
                    segSplit = (lastSafeSplit = (pendingWordStart = (j)));
                }
                
                this.addLine(lineBuf);
                // singleLine stops layout at the first overflow break.
                if (this.singleLine) {
                    return;
                }
            } else if (b == 100 || j == (textLen - 1)) {
                byte[] lineBuf = BitmapFont.EMPTY;
                for (int k = 0; k < this.segments.size(); k++) {
                    lineBuf = SuperClass.concat(lineBuf, (byte[]) this.segments.elementAt(k));
                }
                
                // On the last code, j moves one further so that code is included; the ++j below
                // then steps past the newline or the end.
                if (j == textLen - 1) {
                    ++j;
                }
                
                this.addLine(SuperClass.concat(lineBuf, SuperClass.slice(text, segSplit, j)));
                currentLineWidth = 0;
                segSplit = (lastSafeSplit = (pendingWordStart = ++j));
            } else {
                if (b == 101) {
                    // Records the index after a space as the next place a word wrap can begin.
                    lastSafeSplit = j + 1;
                }
                ++j;
            }
        }
    }

    private BitmapFont selectFont(boolean boldMode) {
        if (boldMode) {
            return this.boldFont;
        }
        return this.regularFont;
    }

    /**
     * Draws with the regular font, whose fallbackFont, if set, renders bold runs; the width
     * returned is measured with the regular font only.
     */
    private int drawLineInto(Image targetImage, byte[] lineText, int clipX) {
        BitmapFont renderFont = this.selectFont(false);
        renderFont.drawTextRun(targetImage.getGraphics(), lineText, clipX, 0, targetImage.getWidth());
        return renderFont.measureWidth(lineText);
    }

    /**
     * Builds an image pageWidth wide and one regular-font line high, cropped to the text width
     * when narrower, for example 80 of 120 pixels. A width of 0 or below, as measureWidth gives
     * for an empty line, leaves it uncropped.
     */
    public final Image renderLine(int line) {
        int clipX = 0;
        byte[] text = (byte[]) this.lines.elementAt(line);
        Image image = Image.createImage(this.pageWidth, this.regularFont.height);
        int textWidth = drawLineInto(image, text, clipX);
        if (textWidth < image.getWidth() && textWidth > 0) {
            image = Image.createImage(image,0, 0, textWidth, image.getHeight(),0);
        }
        return image;
    }
        
}

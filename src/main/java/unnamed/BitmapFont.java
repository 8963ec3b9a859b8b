/*
 * Renders text stored as one-byte glyph codes from one horizontal strip of glyphs. Each glyph is
 * drawn by placing the whole strip so that glyph's slice lands at the pen position, then clipping
 * to that slice. The constructor reads a height byte and 255 per-code widths from a resource and
 * derives each code's x offset in the strip; the draw and measure methods then walk code arrays,
 * advancing by width plus spacing. Static helpers convert between Java strings and codes both
 * ways, with digits, Latin, Cyrillic and punctuation in fixed slots. Code 101 advances 7 pixels,
 * 102 switches drawTextClipped to fallbackFont and back, and 250 is an advance-only gap.
 */
package unnamed;

import Main.SuperClass;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends SuperClass
{

    /**
     * Extra pixels added after each drawn glyph; measureWidth removes one trailing gap, so a
     * single glyph measures just its own width.
     */
    public int spacing;
    
    /**
     * These shared arrays have final references but writable contents, so changing an element
     * changes it for every user.
     */
    public static final byte[] EMPTY = new byte[0];
    public static final byte[] DASH = stringToCodes("-");
    public static final byte[] SPACE = stringToCodes(" ");
    public static final byte[] PERIOD = stringToCodes(".");
    public static final byte[] ELLIPSIS = stringToCodes("...");
    public static final byte[] COLON = stringToCodes(":");
    public static final byte[] APOSTROPHE = stringToCodes("\'");
    public static final byte[] COMMA_SPACE  = stringToCodes(", ");
    public static final byte[] PERIOD_SPACE = stringToCodes(". ");
    public static final byte[] DASH_SPACED  = stringToCodes(" - ");
    /**
     * Code 100 is the one charToCode gives to '\n' and the one TextPager ends a line on.
     */
    public static final byte[] NEWLINE = { (byte) 100 };
    /**
     * Code 0 is the slot charToCode assigns to the digit '0'.
     */
    public static final byte[] ZERO = { (byte) 0 };
    /**
     * Code 3 is the slot charToCode assigns to the digit '3'.
     */
    public static final byte[] FORMULA_D = { (byte) 3 };

    // char codes: 0-9, A-Z, a-z, extended (0x80+), punctuation, 100=newline, 101=space
    public byte[] widths;    
    /**
     * Start x of each code's glyph inside the strip, the running sum of all earlier widths; widths
     * 5 and 6 for codes 0 and 1 give offsets 0, 5 and 11 for codes 0 to 2.
     */
    private short[] offsets; 
    /**
     * Line height in pixels: the resource's second byte, replaced by the strip image's height when
     * that image was loaded.
     */
    public byte height;        
    /**
     * Packed id: bits 16-31 and the two low bytes are split out for loadImage, and the whole value
     * goes to GameCanvas drawing when no image is held.
     */
    public int glyphImageId;       
    /**
     * When null, every draw goes through GameCanvas by glyphImageId instead.
     */
    public Image glyphImage;     
    
    /**
     * Sets the advance of gap code 250, never below 7; values above 127 are stored as negative
     * bytes, which widthOfCode reads back as 128-255, so 200 stays 200. The offsets are not
     * changed.
     */
    public final void setSpaceWidth(int width) {
        widths[250] =(byte)( (width > 7) ? width : 7);
    }

    
    /**
     * Must finish before any drawing, since widths, offsets and height are set only here. If the
     * resource is missing or short, the exception is dropped and widths may remain null.
     */
    public BitmapFont(int glyphImageId, String resourcePath, boolean preload) {
        this.glyphImage = null;
        this.spacing = 1;

        this.glyphImageId = glyphImageId;
        if (preload) {
            try {
                // For example an id of 0x00020103 splits into resource 2, lo 3 and hi 1.
                int resource = (this.glyphImageId >> 16) & 0x0000FFFF;
                int lo = (this.glyphImageId) & 0x000000FF;
                int hi = (this.glyphImageId >> 8) & 0x000000FF;
                this.glyphImage = loadImage(resource, lo, hi,0);
            } catch (Exception e) {
                bsod(e.toString());
            }
        }
        
        try {
            InputStream is = getClass().getResourceAsStream(resourcePath);
            
            is.read(); // first byte is skipped
            this.height = (byte) is.read();
            
            // readFully needs all 255 width bytes, one per code 0-254; a shorter stream throws
            // before offsets are built.
            this.widths = new byte[255]; // 255 char codes
            new DataInputStream(is).readFully(this.widths);
            
            this.offsets = new short[255];
            this.offsets[0] = 0;
            
            // Offsets use the widths as read from the file, before the code-101 override below, so
            // that override never moves later glyphs in the strip.
            for (int i = 1; i < 255; i++) {
                this.offsets[i] = (short) (this.offsets[i - 1] + this.widths[i - 1]);
            }
            
            this.widths[101] = 7; // space char
            is.close();
        } catch (Exception bitmap_error) {
        }
        
        // Makes clip rectangles cover the loaded strip's full height.
        if (this.glyphImage != null) {
            this.height = (byte) this.glyphImage.getHeight();
        }
    }
    
    /**
     * Draws inside a horizontal window from startCoord to startCoord + clipEnd, with the pen
     * starting clipStart pixels in. Example: startCoord 10, clipEnd 50, clipStart -4 give pen 6
     * and window 10..60; a 6-pixel glyph there ends at 12, takes the left-cut branch and is
     * clipped to x 10, width 2.
     */
    public final void drawBytes(byte[] textData, int startCoord, int yCoord, int clipEnd, int clipStart) {
    	
        int currentCode = 0;   
        int startX = startCoord + clipStart;
        int minX = startCoord;      
        int maxX = startCoord + clipEnd;
        for (int i = 0; i < textData.length; i++) {
            currentCode = textData[i];
            // Bytes above 127 arrive negative; adding 256 turns them back into codes 128-255.
            if (currentCode < 0) {
            	currentCode = 256 + (int)currentCode;
            }
            // Space and code 255, which lies past the 255-entry table, only advance 7 pixels, with
            // no spacing.
            if (currentCode == 101 || currentCode >= this.widths.length) {
            	startX += 7;
            } else {
                // Gap code 250 advances by its setSpaceWidth value without drawing or spacing.
                if (currentCode == 250) {  
                	startX += this.widthOfCode(currentCode);
                }				
				else { 
					
					byte glyphWidth = this.widths[currentCode];    
					// A zero-width code draws nothing and does not advance, not even by spacing.
					if (glyphWidth == 0) {
						continue;
					}
					int glyphOffset = this.offsets[currentCode];  
					
					// Each branch clips to the visible part of the glyph and draws the whole strip
					// shifted left by the glyph's offset, so only this glyph shows through.
					if (startX >= minX && startX + glyphWidth <= maxX) {
                        
                        // fully inside the clip
						GameCanvas.graphics.setClip(startX, yCoord, (int)glyphWidth, (int)this.height);
						if (this.glyphImage != null) {
							graphics.drawImage(this.glyphImage, startX - glyphOffset, yCoord, 0);
						} else {
							GameCanvas.drawImageById(this.glyphImageId, startX - glyphOffset, yCoord);
						}
                    } else if (startX + glyphWidth > minX && startX + glyphWidth < maxX) {
                        
                    	// cut off on the left
						
                    	GameCanvas.graphics.setClip(minX, yCoord, -minX + startX + glyphWidth, (int)this.height);
						
						if (this.glyphImage != null) {
							graphics.drawImage(this.glyphImage, startX - glyphOffset, yCoord, 0);
						} else {
							GameCanvas.drawImageById(this.glyphImageId, startX - glyphOffset, yCoord);
						}
                    } else if (startX > minX && startX < maxX) {
                        
                    	// cut off on the right
                    	GameCanvas.graphics.setClip(startX, yCoord, maxX - startX, (int)this.height);
						
						if (this.glyphImage != null) {
							graphics.drawImage(this.glyphImage, startX - glyphOffset, yCoord, 0);
						} else {
							GameCanvas.drawImageById(this.glyphImageId, startX - glyphOffset, yCoord);
						}
                    }
                	
                	// The pen moves even when the glyph lay outside the window, keeping later
                	// glyphs in place.
                	startX += glyphWidth + spacing;                    
                }
            }
        }
        
        GameCanvas.resetClip();
    }
    
    /**
     * Centers on (n, n4): a measured width of 40 at n 100 starts drawing at x 80, and y moves up
     * half the font height.
     */
    public final void drawCentered(final byte[] array, final int n, final int n4) {
        this.drawText(array, n - (this.measureWidth(array) >> 1), n4 - (this.height >> 1));
    }

    
    public final void drawText(final byte[] array, final int n, final int n2) {
        // Null input draws nothing; the full screen width becomes the culling width.
        if (array == null) return;
        this.drawTextRun(GameCanvas.graphics, array, n, n2, GameCanvas.width);
    }

    /**
     * n3 is the culling width handed to drawGlyph; zero turns culling off.
     */
    public final void drawTextRun(final Graphics graphics, final byte[] array, final int n, final int n2, final int n3) {
        this.drawTextClipped(graphics, array, n, n2, n3, array.length);
    }

    private void drawTextClipped(final Graphics graphics, final byte[] array, final int n, final int n2, final int n3, final int n4) {
    	
        // n5 is the bold toggle, off at the start of every call, so a line that begins in bold
        // must carry its own leading 102 code, as TextPager's addLine provides.
        int n5 = 0;

        int n6 = n;   
        int n7 = n2;  
        int n8 = n4;        
        for (int i = 0; i < n8; ++i) {
            
        	int drawCode = array[i];
            if (drawCode < 0) {
                drawCode += 256;
            }
            
                 if ( (drawCode == 101) || (drawCode >= this.widths.length) ) {
                     n6 += 7;  // advance space-width
                 } else {
                     
                    if (drawCode == 250) {
                        n6 += this.widthOfCode(drawCode);
                    } else if (drawCode == 102) {
                        // toggle bold
                        n5 = ((n5 == 0) ? 1 : 0);
                    } else {
                        // Every other code, newline 100 included, is drawn through drawGlyph at
                        // its own width.
                        BitmapFont font;
                        // While toggled on, glyphs come from fallbackFont with its widths, offsets
                        // and spacing; without a fallbackFont the toggle changes nothing visible.
                        if ((n5 != 0) && this.fallbackFont != null) {
                            font = this.fallbackFont;
                        } else {
                            font = this;
                        }
                        // drawGlyph returns the advance, so the pen follows whichever font drew
                        // the glyph.
                        n6 += font.drawGlyph(graphics, drawCode, n6, n7, n3);
                    }
                }
            
        }
        GameCanvas.resetClip();
    }
    
    /**
     * Returns width plus spacing, or 0 for a zero-width code. With clipW nonzero the glyph is
     * drawn only if it overlaps 0..clipW, but the advance is returned either way; at width 5, x -3
     * still draws and x -5 does not.
     */
    private int drawGlyph(final Graphics graphics, final int n, final int x, final int y, final int clipW) {
       
		
    	final byte b = this.widths[n];
        if (b == 0) {
            return 0;
        }
        
         final short n6 = this.offsets[n];  
         if (clipW == 0 || x + b > 0 && x < clipW) {
             
        	 // Uses the passed-in graphics, so callers such as TextPager can draw into an
        	 // offscreen image.
        	 graphics.setClip(x, y, (int)b, (int)this.height);
                              
        	 if (this.glyphImage != null) {
                  graphics.drawImage(this.glyphImage, x - n6, y, 0);
              } else {
                  GameCanvas.drawImageOn(graphics, this.glyphImageId, x - n6, y);
              }
          }
         return b + this.spacing;
    }
    
    
    
    /**
     * A null result from getText draws nothing, through drawText's null check.
     */
    public final void drawTextById(final int textId, final int x, final int y) {
        this.drawText(getText(textId), x, y);
    }
    
    public final int widthOfTextId(final int textId) {
        return this.measureWidth(getText(textId));
    }
    
    /**
     * Returns the advance without spacing. Space code 101 and code 255 give 7; negative bytes are
     * shifted to 128-255 first, so -1 becomes 255 and also gives 7. Widths stored negative read as
     * 128-255.
     */
    public final int widthOfCode(int n) {
        int n2 = n;
        if (n2 == 101) {
            return 7;
        }
        if (n2 < 0) {
            n2 = 256 + n2;
        }
        if (n2 >= this.widths.length) {
            return 7;
        }
        if ((n = this.widths[n2]) < 0) {
            n = 256 + n;
        }
        return n;
    }
    
    /**
     * Sums width plus spacing over codes with positive width, then drops one trailing gap: widths
     * 5 and 6 with spacing 1 give 5+1+6+1-1 = 12. An empty array gives -spacing.
     */
    public final int measureWidth(final byte[] array) {
    	
        int   totalWidth = 0;
        
        for (int i = 0; i < array.length; i++) {
        	int glyphWidth;
        	if ((glyphWidth = this.widthOfCode(array[i])) > 0) {
        		totalWidth    += glyphWidth + this.spacing;
        	}
        }
        totalWidth -= this.spacing;
        return totalWidth;
    }
    
    /**
     * Digits map to 0-9, A-Z to 10-35 and a-z to 36-61. Cyrillic capitals start at 128 and smalls
     * at 161, each skipping one slot after Е/е so that Ё sits at 134 and ё at 167; Ж gives 128 + 6
     * + 1 = 135. Anything unmapped becomes space code 101.
     */
    private static final int charToCode(char ch) 
        {
    	if (ch >= '0' && ch <= '9')
    		return ch - '0';
    	if (ch >= 'A' && ch <= 'Z')
    		return 10 + ch - 'A';
    	if (ch >= 'a' && ch <= 'z')
    		return 36 + ch - 'a';
    	if (ch >= '\u0410' && ch <= '\u042F')
    		return 128 + ch - '\u0410' + ((ch > '\u0415') ? 1 : 0);
    	if (ch >= '\u0430' && ch <= '\u044F')
    		return 128 + 33 + ch - '\u0430' + ((ch > '\u0435') ? 1 : 0);
    	switch (ch) {
    	case '.': // 46
    		return 62;
    	case ',': // 44
    		return 63;
    	case '-': // 45
    		return 64;
    	case ':': // 58
    		return 65;
    	case ';': // 59
    		return 66;
    	// Several quote characters share code 67, so codesToString gives back '"' for all of them;
    	// codes 76 and 77 share the same way.
    	case '\"': // 34
    	case '\u001D':
    	case '\u001C':
    	case '\u201D':
    	case '\u201C':
    		return 67;
    	case '!': // 33
    		return 68;
    	case '?': // 63
    		return 69;
    	case '\\': // 92
    		return 70;
    	case '/': // 47
    		return 71;
    	case '(': // 40
    		return 72;
    	case ')': // 41
    		return 73;
    	case '[': // 91
    		return 74;
    	case ']': // 93
    		return 75;
    	case '\'': // 39
    	case '\u0019':
    	case '\u2019':
    		return 76;
    	case '~': // 126
    	case '`': // 96
    		return 77;
    	case '&': // 38
    		return 78;
    	case '+': // 43
    		return 80;
    	case '\n': // 10
    		return 100;
    	case '\u0401': // Ё
    		return 134;
    	case '\u0451': // ё
    		return 167;
    	default:
    		return 101;
    	}
    }

    
    /**
     * One code per char; codes above 127 become negative bytes and are restored by the +256 or
     * 0xFF steps elsewhere.
     */
    public static final byte[] stringToCodes(String text) {
    	byte[] codes = new byte[text.length()];
        for (int n4 = 0; n4 < codes.length; ++n4) {
        	codes[n4] = (byte)charToCode(text.charAt(n4));
        }
        return codes;
    }

    
    /**
     * Builds the reverse of charToCode. Slots no character maps to, such as 79 and 250, read back
     * as a space.
     */
    private static final void totalTable() {
    	
    		charTable = new char[256];
    	
        int n4;
        for (n4 = 0; n4 < charTable.length; n4++)
        {
        	charTable[n4] = ' ';
        }
        
        
        for (n4 = 0; n4 < 10; n4++)
        {
        	charTable[n4] = (char)(48 + n4);
        }
        
        for (n4 = 0; n4 < 26; n4++) {
        	charTable[n4 + 10] = (char)(65 + n4);
        	charTable[n4 + 36] = (char)(97 + n4);
        }
        
        
        
        // Same shift as charToCode: from the seventh letter on, each Cyrillic letter moves up one
        // slot, leaving 134 and 167 free for Ё and ё.
        for (n4 = 0; n4 <= 31; n4++) {
        	int  n6 = 0;
            if (n4 > 5) {
                n6 = 1;
            }
            charTable[n4 + 128 + n6] = (char)(1040 + n4);
            charTable[n4 + 128 + 33 + n6] = (char)(1072 + n4);
        }
        
        
        charTable[134] = 'Ё';
        charTable[167] = 'ё';
        charTable[62] = '.';
        charTable[63] = ',';
        charTable[64] = '-';
        charTable[65] = ':';
        charTable[66] = ';';
        charTable[67] = '\"';
        charTable[68] = '!';
        charTable[69] = '?';
        charTable[70] = '\\';
        charTable[71] = '/';
        charTable[72] = '(';
        charTable[73] = ')';
        charTable[74] = '[';
        charTable[75] = ']';
        charTable[76] = '\'';
        charTable[77] = '~';
        charTable[78] = '&';
        charTable[80] = '+';
        charTable[100] = '\n';
        charTable[101] = ' ';
    }

    
    private static final char charAt(int code) {
    	
        // The table is built on the first lookup and then kept.
        if (charTable == null) totalTable();
        return charTable[code];
    }

    public static final String codesToString(final byte[] array) {
        
    	final char[] text = new char[array.length];
       
    	for (int i = 0; i < array.length; i++) {
            text[i] = charAt(codeAt(array, i));
        }
        return String.valueOf(text);
    }

    private static final int codeAt(final byte[] array, int n) {
        if (n >= array.length) return 0;
        
        n = array[n];
        int n3;
        if ((n3 = n) < 0) {
            n3 = 256 + n;
        }
        return n3;
    }
    
    /**
     * code must already be unsigned 0-254, because it indexes widths and offsets directly without
     * the sign correction the other draw methods apply.
     */
    public final void drawChar(int code, int x2, int y2) {
    	GameCanvas.graphics.setClip(x2, y2,(int) this.widths[code], (int)this.height);
        if (this.glyphImage != null) {
            graphics.drawImage(this.glyphImage, x2 - this.offsets[code], y2,0);
        } else {
            GameCanvas.drawImageById(this.glyphImageId, x2 - this.offsets[code], y2);
        }
        GameCanvas.resetClip();
    }

    // maps lower-case letter codes to the matching upper-case codes
    private static final byte toUpperCaseCode(byte code) {
        // The mask compares the unsigned code, while the subtraction works on the raw byte: a (36)
        // gives A (10), and ё (167) gives Ё (134).
        int  value = code & 0xFF;
        if (value >= (36) && value <= (61)) {
        	return (byte)(code - 26);
        } else if (value >= 161 && value <= 194) {
        	return (byte)(code - 33);
        }	
        return code;
    }

    /**
     * Returns a new array; the input is left unchanged.
     */
    public static final byte[] toUpperCase(final byte[] array) {
    	
        final byte[] array2 = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            array2[i] = toUpperCaseCode(array[i]);
        }
        return array2;
    }
    
    
    /**
     * Draws the glyphs inside code-102 runs in drawTextClipped; when null, those runs stay in this
     * font.
     */
    public BitmapFont fallbackFont = null;
    /**
     * Lazily built code-to-char table shared by all fonts.
     */
    private static char[] charTable;
    
}

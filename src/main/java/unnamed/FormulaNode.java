/*
 * Represents an editable math formula as a tree of nodes, measures and draws it with shared bitmap
 * fonts on the lcdui Graphics, moves an edit cursor through the tree, and packs a tree into bytes
 * and back. Every node holds four optional decoration slots before its content children. getWidth
 * and getHeight compute sizes bottom-up and cache them, and setChild, appendChild, removeLastChild
 * and setStyle clear those caches along the parent chain. paint reads the cached ascent and the
 * side values that measuring leaves behind; before drawing anything, its visibility test has
 * called both measures. Editing state is a chain of focus indices from the root to the active
 * node, a selected slot in each node, and one static cursor shared by all trees; serialize
 * flattens nodes in collectNodes order and deserialize rebuilds the links from those list
 * positions.
 */
package unnamed;

import Main.SuperClass;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FormulaNode {
    /**
     * Content slots by type, as getWidth, getHeight and paint use them: fraction 4 on top and 5
     * below the bar; root 4 at the upper left and 5 under the sign; integral 4 above the sign, 7
     * below it, and 5 and 6 to its right with a fonts[1] glyph between them; sum and product 4
     * above, 6 below, 5 to the right; log 5 on the baseline and 4 hanging below it; derivative 5
     * under the bar and 4 after it; matrix one stacked entry per slot.
     */
    public static final byte TYPE_CHARACTER = 0;
    public static final byte TYPE_SPACE = 1;
    public static final byte TYPE_ROW = 2;
    public static final byte TYPE_FRACTION = 3;
    public static final byte TYPE_ROOT = 4;
    public static final byte TYPE_INTEGRAL = 5;
    public static final byte TYPE_SUM = 6;
    public static final byte TYPE_PRODUCT = 7;
    public static final byte TYPE_MATRIX = 8;
    public static final byte TYPE_LOG = 9;
    public static final byte TYPE_DERIVATIVE = 10;
    /**
     * Style codes pick the delimiters drawn around the content. leftGap, rightGap and the style
     * switch in getWidth must agree, because paint places content using the gaps while the width
     * was sized from the switch.
     */
    public static final byte STYLE_NONE = 0;
    public static final byte STYLE_PARENTHESES = 1;
    public static final byte STYLE_BRACKETS = 2;
    public static final byte STYLE_BRACES = 3;
    public static final byte STYLE_LEFT_BRACE = 4;
    public static final byte STYLE_RIGHT_BRACE = 5;
    public static final byte STYLE_BARS = 6;
    /**
     * -1 marks a size as not yet computed; invalidate resets all three, and getHeight recomputes
     * both parts if either one is -1.
     */
    private int cachedWidth = -1;
    private int cachedAscent = -1;
    private int cachedDescent = -1;
    /**
     * Side results of measuring: leftWidth and rightWidth are the widest left and right
     * decorations from getWidth, and topPad and bottomPad are half the tallest upper and lower
     * ones from getHeight. The content* helpers read them, so they are only current after both
     * measures have run.
     */
    private int leftWidth;
    private int topPad;
    private int rightWidth;
    private int bottomPad;
    /**
     * Top-left corner from the latest paint call that passed the visibility test; the content*
     * helpers offset from it.
     */
    private int posX;
    private int posY;
    public byte type;
    private byte glyph;
    /**
     * For character nodes, the index into fonts, glyphAscent and glyphDescent. For rows, the
     * layout index into leftIndent and prefixGlyphs, where 7 draws an arrow over the row instead
     * of prefix glyphs. It is serialized for characters, rows and matrices only.
     */
    private byte subtype;
    public byte style = STYLE_NONE;
    // Slots 0-3 hold the upper-right, lower-right, lower-left and upper-left
    // decorations; the node's own content starts at slot 4.
    private Vector children = new Vector();
    public FormulaNode parent = null;
    /**
     * Index into children, decoration slots included, of the slot the cursor rests on while this
     * node is active. It is kept when focus moves away, so re-entering the node resumes there.
     */
    private byte selected = 0;
    /**
     * -1 means this node is the active one; otherwise it holds the slot of the child through which
     * getActiveNode descends.
     */
    private byte focus = -1;
    /**
     * Node outlined by paint. Because it is static, all trees share one cursor, and any navigation
     * call or deserialize moves it.
     */
    private static FormulaNode cursor = null;
    public static boolean showCursor = false;
    /**
     * Horizontal space reserved before a row's content, indexed by row subtype; paint draws that
     * subtype's prefixGlyphs inside it.
     */
    private static final int[] leftIndent = {0, 27, 29, 30, 22,
        13, 14, 0
    };
    /**
     * Glyph codes in fonts[1] drawn before a row's content for subtypes 1 to 6, each advanced by
     * its width plus 1 pixel.
     */
    private static final byte[][] prefixGlyphs = {
        {0},
        {19, 0, 13},
        {2, 14, 19},
        {2, 14, 18},
        {18, 8, 13},
        {11, 13},
        {11, 6},
        {0}
    };
    /**
     * Glyph codes drawn in fonts[1] at the start of a log node; getWidth and paint reserve a fixed
     * 23 pixels for them.
     */
    private static final byte[] logGlyphs = {
        11, 14, 6
    };
    /**
     * Ascent and descent of a character node above and below its baseline, indexed by font for
     * fonts 0 to 6.
     */
    private static final int[] glyphAscent = {7, 8, 7, 7, 7, 1, 11};
    private static final int[] glyphDescent = {
        7, 11, 7, 11, 7,
        7, 11
    };
    /**
     * Shared by all nodes and created on the first construction. Index 1 also supplies the glyphs
     * drawn by rows, integrals, logs and derivatives.
     */
    public static BitmapFont[] fonts = null;

    public FormulaNode() {
        // Loads nine bitmap fonts once: seven from the consecutive resource ids starting at 821,
        // then 834 and 838, each given a "/Res/" path built from the same id.
        if (fonts == null) {
            fonts = new BitmapFont[9];
            for (int i = 0; i < 7; i++) {
                fonts[i] = new BitmapFont(SuperClass.imageId(821 + i, 0,
                                                              0),
                                          new StringBuffer().append("/Res/").append(
                                                  String.valueOf(
                                                          i + 821)).toString(),
                                          false);
            }
            fonts[7] = new BitmapFont(SuperClass.imageId(834, 0, 0),
                                      new StringBuffer().append("/Res/").append(
                                              String.valueOf(834)).toString(),
                                      false);
            fonts[8] = new BitmapFont(SuperClass.imageId(838, 0, 0),
                                      new StringBuffer().append("/Res/").append(
                                              String.valueOf(838)).toString(),
                                      false);
        }
    }

    /**
     * Every node starts with four null decoration slots so that its content begins at index 4,
     * which childCount, appendChild and every layout routine assume.
     */
    private static final FormulaNode newEmpty(final int type) {
        final FormulaNode f = new FormulaNode();
        for (int i = 0; i < 4; i++) {
            f.children.addElement(null);
        }
        f.type = (byte) type;
        return f;
    }

    /**
     * Builds a leaf that draws one glyph from the chosen font; the font index is kept in subtype.
     */
    public static final FormulaNode glyphNode(final int font, final int glyph) {
        final FormulaNode f = newEmpty(TYPE_CHARACTER);
        f.glyph = (byte) glyph;
        f.subtype = (byte) font;
        return f;
    }

    /**
     * Placeholder for empty content. It draws glyph 101 of font 0 but measures as a fixed box 4
     * pixels wide and 18 tall, and appendChild replaces it when a row gets its first real child.
     */
    private static FormulaNode newSpace() {
        final FormulaNode f = glyphNode(0, 101);
        f.type = TYPE_SPACE;
        return f;
    }

    /**
     * Builds a row with the given layout subtype holding child; if child is a space, it stays as
     * the row's placeholder.
     */
    public static final FormulaNode wrapInSequence(final FormulaNode child,
            final int layout) {
        final FormulaNode f = newEmpty(TYPE_ROW);
        f.subtype = (byte) layout;
        f.appendChild(child);
        return f;
    }

    /**
     * Gives a new node count content slots, each an empty row holding a space placeholder;
     * createOfType builds every container kind this way.
     */
    public static final FormulaNode newWithChildren(final int type,
            final int count) {
        final FormulaNode f = newEmpty((byte) type);
        for (int i = 0; i < count; i++) {
            f.appendChild(spacedSequence(0));
        }
        return f;
    }

    public static final FormulaNode spacedSequence(final int prefix) {
        return wrapInSequence(newSpace(), prefix);
    }

    public static final FormulaNode spacedSequence() {
        return wrapInSequence(newSpace(), 0);
    }

    /**
     * Works for decoration slots 0-3 and any existing content slot. The slot must already exist,
     * because Vector.setElementAt does not grow the vector. Passing null empties a slot, and the
     * caches of this node and its ancestors are cleared.
     */
    public final void setChild(final int slot, final FormulaNode child) {
        if (child != null) {
            child.parent = this;
        }
        children.setElementAt(child, slot);
        invalidate();
    }

    public final FormulaNode getChild(final int slot) {
        return (FormulaNode) children.elementAt(slot);
    }

    /**
     * Counts content children only, excluding the four decoration slots.
     */
    public final int childCount() {
        return children.size() - 4;
    }

    /**
     * Row example: spacedSequence() holds a space at slot 4; appending A puts A at slot 4, and
     * appending B then adds B at slot 5. Other types, and rows whose slot 4 is not a space, always
     * grow by one slot.
     */
    private void appendChild(final FormulaNode child) {
        // A row holding only a space placeholder gets it replaced
        if (type == TYPE_ROW && children.size() >= 5
                && getChild(4).type == TYPE_SPACE) {
            children.setElementAt(child, 4);
        } else {
            children.addElement(child);
        }
        if (child != null) {
            child.parent = this;
        }
        invalidate();
    }

    /**
     * Returns false and changes nothing unless this node is a row.
     */
    public final boolean appendIfSequence(final FormulaNode child) {
        if (isSequence()) {
            appendChild(child);
            return true;
        }
        return false;
    }

    private boolean isSequence() {
        if (type == TYPE_ROW) {
            return true;
        }
        return false;
    }

    /**
     * Drops the last content slot, refills with a space placeholder when no content is left, and
     * pulls selected back if it pointed past the end. Example: a row holding only A loses A and
     * ends holding one space at slot 4.
     */
    public final void removeLastChild() {
        if (childCount() > 0) {
            children.removeElementAt(children.size() - 1);
        }
        if (childCount() == 0) {
            appendChild(newSpace());
        }
        if (selected >= children.size()) {
            selected = (byte) (children.size() - 1);
        }
        invalidate();
    }

    public final void setStyle(final int s) {
        style = (byte) s;
        invalidate();
    }

    /**
     * Larger width of two slots, with empty slots counting as 0; used for decoration columns and
     * for limits stacked in one column.
     */
    private int maxChildWidth(final int a, final int b) {
        int w = 0;
        if (children.elementAt(a) != null) {
            w = getChild(a).getWidth();
        }
        int w2;
        if (children.elementAt(b) != null && (w2 = getChild(b).getWidth()) > w) {
            w = w2;
        }
        return w;
    }

    /**
     * Larger height of two slots, with empty slots counting as 0.
     */
    private int maxChildHeight(final int a, final int b) {
        int h = 0;
        if (children.elementAt(a) != null) {
            h = getChild(a).getHeight();
        }
        int h2;
        if (children.elementAt(b) != null && (h2 = getChild(b).getHeight()) > h) {
            h = h2;
        }
        return h;
    }

    /**
     * Width in pixels: a decoration column on each side plus a 1-pixel gap for each non-empty one,
     * then the type's content, then the delimiter space of the style. The result is cached until
     * invalidate.
     */
    public final int getWidth() {
        if (cachedWidth != -1) {
            return cachedWidth;
        }
        leftWidth = maxChildWidth(3, 2);
        rightWidth = maxChildWidth(0, 1);
        cachedWidth = leftWidth + rightWidth;
        if (leftWidth != 0) {
            cachedWidth++;
        }
        if (rightWidth != 0) {
            cachedWidth++;
        }
        switch (type) {
        case TYPE_CHARACTER:
            // Glyph width plus 1 pixel of spacing.
            cachedWidth += fonts[subtype].widthOfCode(glyph) + 1;
            break;
        case TYPE_SPACE:
            cachedWidth += 4;
            break;
        case TYPE_ROW: {
            // Example: subtype 0 with children 5 and 7 wide gives 0 + 6 + 8 - 1 = 12. The
            // decrement removes the gap after the last child, matching the step paint uses.
            cachedWidth += leftIndent[subtype];
            for (int i = 4; i < children.size(); i++) {
                cachedWidth += getChild(i).getWidth() + 1;
            }
            cachedWidth--;
        }
        break;
        case TYPE_FRACTION:
            // Wider of the two parts plus 6 pixels; the bar drawn across the full content width is
            // therefore wider than both.
            cachedWidth += maxChildWidth(4, 5);
            cachedWidth += 6;
            break;
        case TYPE_ROOT:
            // Index width, radicand width and 7 pixels; paint puts the radicand 6 pixels right of
            // the index, leaving 1 pixel at the end.
            cachedWidth += getChild(4).getWidth() + getChild(5).getWidth()
                           + 6 + 1;
            break;
        case TYPE_INTEGRAL: {
            int w;
            // The limits share one column at least 8 pixels wide, which holds the sign. The
            // integrand, the glyph measured by widthOfCode(3) and the slot-6 child follow it with
            // 1-pixel gaps.
            if ((w = maxChildWidth(7, 4)) < 8) {
                w = 8;
            }
            cachedWidth += w + 1
                           + getChild(5).getWidth()
                           + 1
                           + fonts[1].widthOfCode(3)
                           + 1
                           + getChild(6).getWidth();
        }
        break;
        case TYPE_SUM:
        case TYPE_PRODUCT: {
            int w2;
            // Same column rule with a 10-pixel minimum, then 1 pixel, the body, and 1 trailing
            // pixel.
            if ((w2 = maxChildWidth(6, 4)) < 10) {
                w2 = 10;
            }
            cachedWidth += w2 + 1
                           + getChild(5).getWidth()
                           + 1;
        }
        break;
        case TYPE_MATRIX: {
            // Widest entry; paint centres every entry on this width.
            int w4 = getChild(4).getWidth();
            for (int i2 = 5; i2 < children.size(); i2++) {
                if (w4 < getChild(i2).getWidth()) {
                    w4 = getChild(i2).getWidth();
                }
            }
            cachedWidth += w4;
        }
        break;
        case TYPE_LOG:
            // 23 fixed pixels for the logGlyphs text, then the base and the argument with a
            // 1-pixel gap; paint draws the base at offset 24.
            cachedWidth += 23 + getChild(4).getWidth() + 1
                           + getChild(5).getWidth();
            break;
        case TYPE_DERIVATIVE:
            // The fraction part is the glyph width plus 1, slot 5 and 6 pixels; then 1 pixel and
            // slot 4 follow it.
            cachedWidth += fonts[1].widths[3]
                           + 1
                           + getChild(5).getWidth()
                           + 1
                           + getChild(4).getWidth();
            cachedWidth += 6;
            break;
        default:
            break;
        }
        // Must equal leftGap plus rightGap: 5 + 5, 8 + 8, or 8 on one side only.
        switch (style) {
        case STYLE_PARENTHESES:
        case STYLE_BRACKETS:
        case STYLE_BARS:
            cachedWidth += 10;
            break;
        case STYLE_BRACES:
            cachedWidth += 16;
            break;
        case STYLE_LEFT_BRACE:
        case STYLE_RIGHT_BRACE:
            cachedWidth += 8;
            break;
        default:
            break;
        }
        return cachedWidth;
    }

    /**
     * Height is ascent above the baseline plus descent below it. Both parts are cached, and the
     * decoration pads are folded in at the end.
     */
    public final int getHeight() {
        if (cachedAscent != -1 && cachedDescent != -1) {
            return cachedAscent + cachedDescent;
        }
        // Decorations are centred on the content's top and bottom edges, so only half of the
        // tallest one in each pair extends beyond the content.
        topPad = maxChildHeight(3, 0) / 2;
        bottomPad = maxChildHeight(2, 1) / 2;
        int h = 0;
        switch (type) {
        case TYPE_CHARACTER:
            cachedAscent = glyphAscent[subtype];
            cachedDescent = glyphDescent[subtype];
            break;
        case TYPE_SPACE:
            cachedAscent = 9;
            cachedDescent = 9;
            break;
        case TYPE_ROW: {
            cachedAscent = 0;
            cachedDescent = 0;
            // Children share one baseline, so the row takes the largest ascent and the largest
            // descent separately. getHeight is called on each child first so that its cached parts
            // are filled before they are read.
            for (int i = 4; i < children.size(); i++) {
                FormulaNode child = getChild(i);
                child.getHeight();
                if (cachedAscent < child.cachedAscent) {
                    cachedAscent = child.cachedAscent;
                }
                if (cachedDescent < child.cachedDescent) {
                    cachedDescent = child.cachedDescent;
                }
            }
            // room for the vector arrow
            if (subtype == 7) {
                cachedAscent += 6;
            }
        }
        break;
        case TYPE_FRACTION:
            // Numerator plus 3 pixels above the baseline, denominator plus 1 below. Example: 18
            // and 18 give 21 + 19 = 40, and paint fills exactly that: numerator at the top, bar on
            // rows 19 and 20, denominator from row 22 to 40.
            cachedAscent = getChild(4).getHeight() + 2 + 1;
            cachedDescent = getChild(5).getHeight() + 1;
            break;
        case TYPE_ROOT:
            // The index sets the ascent, and the radicand extends below it. Example: index 18 and
            // radicand 18 give an ascent of 19 and a descent of 1, raised to the 8-pixel minimum,
            // for 27 in total.
            cachedAscent = getChild(4).getHeight() + 1;
            cachedDescent = getChild(5).getHeight() - cachedAscent + 2;
            if (cachedDescent < 8) {
                cachedDescent = 8;
            }
            break;
        case TYPE_INTEGRAL: {
            int h3;
            // The sign is at least 30 pixels tall and split evenly around the baseline; the limit
            // above then adds to the ascent and the limit below to the descent. Example: an
            // 18-pixel integrand with 18-pixel limits gives 15 + 18 above and 15 + 18 below.
            if ((h3 = maxChildHeight(5, 6)) < 30) {
                h3 = 30;
            }
            cachedAscent = h3 / 2;
            cachedDescent = h3 - cachedAscent;
            cachedAscent += getChild(4).getHeight();
            cachedDescent += getChild(7).getHeight();
        }
        break;
        case TYPE_SUM:
        case TYPE_PRODUCT: {
            int h5;
            // Same scheme with a 20-pixel minimum, taken from the body alone.
            if ((h5 = getChild(5).getHeight()) < 20) {
                h5 = 20;
            }
            cachedAscent = h5 / 2;
            cachedDescent = h5 - cachedAscent;
            cachedAscent += getChild(4).getHeight();
            cachedDescent += getChild(6).getHeight();
        }
        break;
        case TYPE_MATRIX: {
            // Example: three 18-pixel entries give 3 * 19 - 1 = 56, split 28 and 28; fewer or
            // shorter entries still get 20 pixels.
            for (int i2 = 4; i2 < children.size(); i2++) {
                h += getChild(i2).getHeight() + 1;
            }
            if (--h < 20) {
                h = 20;
            }
            cachedAscent = h / 2;
            cachedDescent = h - cachedAscent;
        }
        break;
        case TYPE_LOG: {
            // At least 6 pixels above and 5 below the baseline, widened to fit the argument's own
            // parts. The base is drawn below the baseline, so its full height only has to fit in
            // the descent.
            cachedAscent = 6;
            cachedDescent = 5;
            FormulaNode child2 = getChild(5);
            child2.getHeight();
            if (cachedAscent < child2.cachedAscent) {
                cachedAscent = child2.cachedAscent;
            }
            if (cachedDescent < child2.cachedDescent) {
                cachedDescent = child2.cachedDescent;
            }
            FormulaNode child3 = getChild(4);
            if (cachedDescent < child3.getHeight()) {
                cachedDescent = child3.getHeight();
            }
        }
        break;
        case TYPE_DERIVATIVE: {
            // The upper glyph, the bar and its spacing set the ascent, and the part under the bar
            // sets the descent. The trailing slot-4 child may enlarge both, and the descent never
            // drops below 20.
            cachedAscent = fonts[1].height + 2 + 1;
            cachedDescent = getChild(5).getHeight() + 1;
            FormulaNode child4 = getChild(4);
            child4.getHeight();
            if (cachedAscent < child4.cachedAscent) {
                cachedAscent = child4.cachedAscent;
            }
            if (cachedDescent < child4.cachedDescent) {
                cachedDescent = child4.cachedDescent;
            }
            if (cachedDescent < 20) {
                cachedDescent = 20;
            }
        }
        break;
        default:
            break;
        }
        // Half the tallest upper and lower decorations are added last, so posY plus cachedAscent
        // gives the baseline in paint.
        cachedAscent += topPad;
        cachedDescent += bottomPad;
        return cachedAscent + cachedDescent;
    }

    private int halfWidth() {
        return getWidth() / 2;
    }

    private int halfHeight() {
        return getHeight() / 2;
    }

    /**
     * Clears this node's sizes and every ancestor's, since a parent's size depends on its
     * children; leftWidth, topPad and the like are recomputed on the next measure.
     */
    private void invalidate() {
        if (parent != null) {
            parent.invalidate();
        }
        cachedWidth = -1;
        cachedDescent = -1;
        cachedAscent = -1;
    }

    /**
     * Pixels reserved for the left delimiter, matching the style switch in getWidth.
     */
    private int leftGap() {
        switch (style) {
        case STYLE_PARENTHESES:
        case STYLE_BRACKETS:
        case STYLE_BARS:
            return 5;
        case STYLE_BRACES:
        case STYLE_LEFT_BRACE:
            return 8;
        default:
            return 0;
        }
    }

    private int rightGap() {
        switch (style) {
        case STYLE_PARENTHESES:
        case STYLE_BRACKETS:
        case STYLE_BARS:
            return 5;
        case STYLE_BRACES:
        case STYLE_RIGHT_BRACE:
            return 8;
        default:
            return 0;
        }
    }

    /**
     * Left edge of the content: past the left decoration column, its 1-pixel gap if present, and
     * the left delimiter space. It is only valid after paint has set posX and getWidth has run.
     */
    private int contentX() {
        return posX + leftWidth + ((leftWidth == 0) ? 0 : 1)
               + leftGap();
    }

    /**
     * Right edge of the content, mirrored from the right side.
     */
    private int contentRight() {
        return posX + getWidth() - rightWidth - ((rightWidth == 0) ? 0 : 1)
               - rightGap();
    }

    private int contentTop() {
        return posY + topPad;
    }

    private int contentBottom() {
        return posY + getHeight() - bottomPad;
    }

    /**
     * Draws one curved side as a staircase. At each step it draws a run at the top and a mirrored
     * run at the bottom, each 1 pixel longer than before, and shifts x by dir; a final vertical
     * line joins the inner ends. Example with steps 3 and a tall height: single points at y and
     * y+height-1, then runs y+1..y+2 and their mirror one column over, then the line from y+3 to
     * y+height-4 another column over. On short heights the loop stops before the runs meet.
     */
    private static void drawBracket(final Graphics g, int x, final int y, final int steps,
                                    final int height, final int dir) {
        int i = 0;
        int j = 0;
        for (int n = 0; n < steps - 1 && j + i + 1 < height - j - i - 1; n++) {
            g.drawLine(x, y + j, x, y + j + i);
            g.drawLine(x, y + height - j - 1, x, y + height - j - i - 1);
            i++;
            j += i;
            x += dir;
        }
        g.drawLine(x, y + j, x, y + height - j - 1);
    }

    /**
     * Draws this node with its top-left at (x, y) and records that position. A node lying
     * completely off the canvas returns without drawing or recording anything.
     */
    public final void paint(final int x, final int y) {
        if (x > GameCanvas.width || y > GameCanvas.height || x + getWidth() < 0
                || y + getHeight() < 0) {
            return;
        }
        posX = x;
        posY = y;
        final Graphics g = GameCanvas.graphics;
        FormulaNode child = (FormulaNode) children
                            .elementAt(0);
        if (child != null) {
            // Right decorations start at the right column, posX + width - rightWidth, and are
            // centred vertically on the content's top or bottom edge.
            child.paint(contentRight() + rightGap() + 1 + 1 - 1,
                        contentTop() - child.halfHeight());
        }
        child = (FormulaNode) children
                .elementAt(1);
        if (child != null) {
            child.paint(contentRight() + rightGap() + 1 + 1 - 1,
                        contentBottom() - child.halfHeight());
        }
        child = (FormulaNode) children
                .elementAt(3);
        if (child != null) {
            // Left decorations are right-aligned against the column that ends leftWidth pixels
            // after posX.
            child.paint(contentX() - leftGap() - child.getWidth()
                        - 1, contentTop() - child.halfHeight());
        }
        child = (FormulaNode) children
                .elementAt(2);
        if (child != null) {
            child.paint(contentX() - leftGap() - child.getWidth()
                        - 1, contentBottom() - child.halfHeight());
        }
        g.setColor(0);
        switch (style) {
        case STYLE_PARENTHESES:
            // Each side is drawn twice, 1 pixel apart, for a 2-pixel-thick curve spanning the full
            // content height.
            drawBracket(g, contentX() - 2 - 2 + 1, contentTop(),
                        3, contentBottom() - contentTop() + 1, -1);
            drawBracket(g, contentRight() + 1 + 2 - 1, contentTop(),
                        3, contentBottom() - contentTop() + 1, 1);
            drawBracket(g, contentX() - 2 - 2 + 1 + 1, contentTop(),
                        3, contentBottom() - contentTop() + 1, -1);
            drawBracket(g, contentRight() + 1 + 2 - 1 - 1, contentTop(),
                        3, contentBottom() - contentTop() + 1, 1);
            break;
        case STYLE_BRACKETS:
            // Brackets: a vertical stroke with top and bottom serifs on each side, with every line
            // doubled for thickness.
            g.drawLine(contentX() - 3 - 2, contentTop(),
                       contentX() - 1 - 2, contentTop());
            g.drawLine(contentX() - 3 - 2, contentBottom(),
                       contentX() - 1 - 2, contentBottom());
            g.drawLine(contentX() - 3 - 2, contentTop(),
                       contentX() - 3 - 2, contentBottom());
            g.drawLine(contentRight() + 1 + 2, contentTop(),
                       contentRight() + 2 + 3, contentTop());
            g.drawLine(contentRight() + 1 + 2, contentBottom(),
                       contentRight() + 2 + 3, contentBottom());
            g.drawLine(contentRight() + 2 + 3, contentTop(),
                       contentRight() + 2 + 3, contentBottom());
            g.drawLine(contentX() - 3 - 2, contentTop() + 1,
                       contentX() - 1 - 2, contentTop() + 1);
            g.drawLine(contentX() - 3 - 2, contentBottom() - 1,
                       contentX() - 1 - 2, contentBottom() - 1);
            g.drawLine(contentX() - 3 - 2 + 1, contentTop(),
                       contentX() - 3 - 2 + 1, contentBottom());
            g.drawLine(contentRight() + 1 + 2, contentTop() + 1,
                       contentRight() + 2 + 3, contentTop() + 1);
            g.drawLine(contentRight() + 1 + 2, contentBottom() - 1,
                       contentRight() + 2 + 3, contentBottom() - 1);
            g.drawLine(contentRight() + 2 + 3 - 1, contentTop(),
                       contentRight() + 2 + 3 - 1, contentBottom());
            break;
        case STYLE_BRACES:
        case STYLE_LEFT_BRACE:
        case STYLE_RIGHT_BRACE: {
            // Braces bend at the content's vertical centre cy. The a loop draws each stroke twice
            // for thickness, and the one-sided styles skip the other side.
            final int cy = (contentBottom() + contentTop()) / 2;
            for (int a = 0; a < 2; a++) {
                if (style != STYLE_RIGHT_BRACE) {
                    g.drawLine(contentX() - 2 - 2 - a - 1, contentTop(),
                               contentX() - 2 - 1 - a - 1, contentTop());
                    g.drawLine(contentX() - 2 - 2 - a - 1, contentBottom(),
                               contentX() - 2 - 1 - a - 1, contentBottom());
                    g.drawLine(contentX() - 3 - 2 - a - 1, contentTop() + 1,
                               contentX() - 3 - 2 - a - 1, cy - 2);
                    g.drawLine(contentX() - 3 - 2 - 1 - a - 1, cy - 2 + 1,
                               contentX() - 3 - 2 - 1 - a - 1, cy - 2 + 1);
                    g.drawLine(contentX() - 3 - 2 - 2 - a - 1, cy - 2 + 2,
                               contentX() - 3 - 2 - 1 - a - 1, cy - 2 + 3);
                    g.drawLine(contentX() - 3 - 2 - a - 1, cy + 2,
                               contentX() - 3 - 2 - a - 1, contentBottom() - 1);
                }
                if (style != STYLE_LEFT_BRACE) {
                    g.drawLine(contentRight() + 1 + 2 + a, contentTop(),
                               contentRight() + 2 + 2 + a, contentTop());
                    g.drawLine(contentRight() + 1 + 2 + a, contentBottom(),
                               contentRight() + 2 + 2 + a, contentBottom());
                    g.drawLine(contentRight() + 2 + 3 + a, contentTop() + 1,
                               contentRight() + 2 + 3 + a, cy - 2);
                    g.drawLine(contentRight() + 2 + 3 + 1 + a, cy - 2 + 1,
                               contentRight() + 2 + 3 + 1 + a, cy - 2 + 1);
                    g.drawLine(contentRight() + 2 + 3 + 2 + a, cy - 2 + 2,
                               contentRight() + 2 + 3 + 1 + a, cy - 2 + 3);
                    g.drawLine(contentRight() + 2 + 3 + a, cy + 2,
                               contentRight() + 2 + 3 + a, contentBottom() - 1);
                }
            }
            if (style != STYLE_RIGHT_BRACE) {
                g.drawLine(contentX() - 2 - 2 - 1 - 1, contentTop() + 1,
                           contentX() - 2 - 1 - 1 - 1, contentTop() + 1);
                g.drawLine(contentX() - 2 - 2 - 1 - 1, contentBottom() - 1,
                           contentX() - 2 - 1 - 1 - 1, contentBottom() - 1);
            }
            if (style != STYLE_LEFT_BRACE) {
                g.drawLine(contentRight() + 1 + 2 + 1, contentTop() + 1,
                           contentRight() + 2 + 2 + 1, contentTop() + 1);
                g.drawLine(contentRight() + 1 + 2 + 1, contentBottom() - 1,
                           contentRight() + 2 + 2 + 1, contentBottom() - 1);
            }
            break;
        }
        case STYLE_BARS:
            // Two adjacent vertical lines on each side.
            g.drawLine(contentX() - 3 - 2, contentTop(),
                       contentX() - 3 - 2, contentBottom());
            g.drawLine(contentRight() + 2 + 3 - 1, contentTop(),
                       contentRight() + 2 + 3 - 1, contentBottom());
            g.drawLine(contentX() - 3 - 2 + 1, contentTop(),
                       contentX() - 3 - 2 + 1, contentBottom());
            g.drawLine(contentRight() + 2 + 3 - 2, contentTop(),
                       contentRight() + 2 + 3 - 2, contentBottom());
            break;
        default:
            break;
        }
        switch (type) {
        case TYPE_CHARACTER:
        case TYPE_SPACE:
            // Space nodes also draw their glyph here; only their measured size differs from a
            // character's.
            fonts[subtype].drawText(new byte[] {
                glyph
            },
                                    contentX(), contentTop());
            break;
        case TYPE_ROW: {
            int rx = contentX();
            // vector arrow over the row
            if (subtype == 7) {
                g.drawLine(contentX(), contentTop() + 2,
                           contentRight(), contentTop() + 2);
                g.drawLine(contentX(), contentTop() + 3,
                           contentRight(), contentTop() + 3);
                g.drawLine(contentRight() - 1, contentTop() + 1,
                           contentRight() - 1, contentTop() + 4);
                g.drawLine(contentRight() - 2, contentTop(),
                           contentRight() - 2, contentTop() + 5);
            }
            // Baseline shared by the prefix glyphs and all children; cachedAscent already includes
            // topPad.
            int ry = posY + cachedAscent;
            // Prefix glyphs are lifted by glyphAscent[1] so that they sit on the baseline.
            if (subtype > 0 && subtype != 7) {
                int gx = rx;
                for (int i4 = 0; i4 < prefixGlyphs[subtype].length; i4++) {
                    fonts[1].drawText(new byte[] {
                        prefixGlyphs[subtype][i4]
                    },
                                      gx, ry - glyphAscent[1]);
                    gx += 1 + fonts[1].widths[prefixGlyphs[subtype][i4]];
                }
            }
            // Children start past leftIndent and advance by their width plus 1, the spacing
            // getWidth summed. Each child's getHeight runs first so that its cachedAscent can
            // align it to the baseline.
            int x4 = rx + leftIndent[subtype];
            for (int i5 = 4; i5 < children.size(); i5++) {
                child = (FormulaNode) children.elementAt(i5);
                child.getHeight();
                child.paint(x4, ry - child.cachedAscent);
                x4 += child.getWidth() + 1;
            }
        }
        break;
        case TYPE_FRACTION: {
            // Both parts are centred on the content width. The bar is 2 pixels thick and starts
            // one pixel below the numerator, and the denominator starts 3 pixels below the bar's
            // top row.
            final int num_y = contentTop();
            child = getChild(4);
            child.paint(contentX() + (contentRight() - contentX()) / 2
                        - child.halfWidth(), num_y);
            int bar_y = num_y + (child.getHeight() + 1);
            g.setColor(0);
            g.drawLine(contentX(), bar_y, contentRight() - 1, bar_y);
            g.drawLine(contentX(), bar_y + 1,
                       contentRight() - 1, bar_y + 1);
            bar_y += 3;
            child = getChild(5);
            child.paint(contentX() + (contentRight() - contentX()) / 2
                        - child.halfWidth(), bar_y);
        }
        break;
        case TYPE_ROOT: {
            // Index at the upper left. The radical sign runs from under the index down to
            // contentBottom, up to contentTop 3 pixels to the right, across to contentRight and
            // down 3 pixels as a tick, with each stroke doubled.
            final int num_y = contentTop();
            child = getChild(4);
            child.paint(contentX(), num_y);
            final int bar_y = num_y + (child.getHeight() + 1);
            g.setColor(0);
            g.drawLine(contentX(), bar_y, contentX() + child.getWidth(), bar_y);
            g.drawLine(contentX() + child.getWidth(), bar_y, contentX()
                       + child.getWidth(), contentBottom());
            g.drawLine(contentX() + child.getWidth(), contentBottom(), contentX()
                       + child.getWidth() + 3, contentTop());
            g.drawLine(contentX() + child.getWidth() + 3,
                       contentTop(), contentRight() - 1, contentTop());
            g.drawLine(contentRight() - 1, contentTop(),
                       contentRight() - 1, contentTop() + 3);
            g.drawLine(contentX(), bar_y + 1, contentX()
                       + child.getWidth(), bar_y + 1);
            g.drawLine(contentX() + child.getWidth() + 1, bar_y,
                       contentX() + child.getWidth() + 1, contentBottom());
            g.drawLine(contentX() + child.getWidth() + 1,
                       contentBottom(), contentX() + child.getWidth()
                       + 3 + 1, contentTop());
            g.drawLine(contentX() + child.getWidth() + 3,
                       contentTop() + 1, contentRight() - 1, contentTop() + 1);
            g.drawLine(contentRight() - 2, contentTop(),
                       contentRight() - 2, contentTop() + 3);
            final FormulaNode radicand = getChild(5);
            // Radicand is bottom-aligned to the content, 6 pixels right of the index.
            radicand.paint(contentX() + child.getWidth() + 3 + 2 + 1,
                           contentBottom() - getChild(5).getHeight());
        }
        break;
        case TYPE_INTEGRAL: {
            // y4 and x4 hold the top and bottom y of the sign, shrunk by any limit drawn above or
            // below it.
            int y4 = contentTop();
            int x4 = contentBottom();
            if ((child = getChild(4)) != null) {
                child.paint(contentX(), contentTop());
                y4 += child.getHeight() + 1;
            }
            if ((child = getChild(7)) != null) {
                child.paint(contentX(), contentBottom()
                            - child.getHeight() - 1);
                x4 -= child.getHeight() + 1;
            }
            g.setColor(0);
            // Sign: a stroke at contentX + 4 with short hooks curling right at the top and left at
            // the bottom, all drawn twice 1 pixel apart.
            g.drawLine(contentX() + 4, y4 + 1, contentX() + 4, x4 - 1);
            g.drawLine(contentX() + 4 + 1, y4, contentX() + 4 + 2, y4);
            g.drawLine(contentX() + 4 + 3, y4 + 1, contentX() + 4 + 3, y4 + 2);
            g.drawLine(contentX() + 4 - 1, x4, contentX() + 4 - 2, x4);
            g.drawLine(contentX() + 4 - 3, x4 - 1, contentX() + 4 - 3, x4 - 2);
            g.drawLine(contentX() + 4 + 1, y4 + 1, contentX() + 4 + 1, x4 - 1);
            g.drawLine(contentX() + 4 + 1 + 1, y4, contentX() + 4 + 2 + 1, y4);
            g.drawLine(contentX() + 4 + 3 + 1, y4 + 1, contentX() + 4 + 3 + 1, y4 + 2);
            g.drawLine(contentX() + 4 - 1 + 1, x4, contentX() + 4 - 2 + 1, x4);
            g.drawLine(contentX() + 4 - 3 + 1, x4 - 1, contentX() + 4 - 3 + 1, x4 - 2);
            int w2;
            if ((w2 = maxChildWidth(7, 4)) < 8) {
                w2 = 8;
            }
            // The integrand, the FORMULA_D glyph and the slot-6 child each sit centred on the
            // baseline, starting 1 pixel after the limits column and matching the widths summed in
            // getWidth.
            int x5 = w2 + (1 + contentX());
            child = getChild(5);
            child.paint(x5, posY + cachedAscent - child.getHeight() / 2);
            x5 += child.getWidth() + 1;
            fonts[1].drawText(BitmapFont.FORMULA_D, x5,
                              posY + cachedAscent - fonts[1].height / 2);
            x5 += fonts[1].widthOfCode(3) + 1;
            child = getChild(6);
            child.paint(x5, posY + cachedAscent
                        - getChild(6).getHeight() / 2);
        }
        break;
        case TYPE_SUM:
        case TYPE_PRODUCT: {
            // y4 and x4 are the top and bottom y of the sign; the lower limit takes 3 pixels more
            // than its own height.
            int y4 = contentTop();
            int x4 = contentBottom();
            if ((child = getChild(4)) != null) {
                child.paint(contentX(), contentTop());
                y4 += child.getHeight() + 1;
            }
            if ((child = getChild(6)) != null) {
                child.paint(contentX(), contentBottom()
                            - child.getHeight() - 1);
                x4 -= child.getHeight() + 3;
            }
            g.setColor(0);
            // Sum shape: two horizontals joined by diagonals that meet at mid height, 2 pixels
            // short of the right end. Product shape: a top bar with two legs. Both are doubled.
            if (type == TYPE_SUM) {
                g.drawLine(contentX(), y4, contentX() + 10, y4);
                g.drawLine(contentX(), y4, contentX() + 10 - 2, (y4 + x4) / 2);
                g.drawLine(contentX(), x4, contentX() + 10 - 2, (y4 + x4) / 2);
                g.drawLine(contentX(), x4, contentX() + 10, x4);
                g.drawLine(contentX() + 1, y4 + 1, contentX() + 10, y4 + 1);
                g.drawLine(contentX() + 1, y4, contentX() + 10 - 2 + 1, (y4 + x4) / 2);
                g.drawLine(contentX() + 1, x4, contentX() + 10 - 2 + 1, (y4 + x4) / 2);
                g.drawLine(contentX() + 1, x4 - 1, contentX() + 10, x4 - 1);
            } else {
                g.drawLine(contentX(), y4, contentX() + 10 - 1, y4);
                g.drawLine(contentX(), y4, contentX(), x4);
                g.drawLine(contentX() + 10 - 1, y4, contentX() + 10 - 1, x4);
                g.drawLine(contentX(), y4 + 1, contentX() + 10 - 1, y4 + 1);
                g.drawLine(contentX() + 1, y4, contentX() + 1, x4);
                g.drawLine(contentX() + 10 - 1 - 1, y4, contentX() + 10 - 1 - 1, x4);
            }
            int w2;
            if ((w2 = maxChildWidth(6, 4)) < 10) {
                w2 = 10;
            }
            // Body begins 2 pixels after the sign column and is centred on the baseline.
            final int x5 = w2 + (1 + contentX() + 1);
            child = getChild(5);
            child.paint(x5, posY + cachedAscent - child.getHeight() / 2);
        }
        break;
        case TYPE_MATRIX: {
            // Entries are stacked from the top, each centred horizontally, with 1 pixel between
            // them, as getHeight summed.
            int us_y3 = contentTop();
            final int us_x3 = contentX() + (contentRight() - contentX()) / 2;
            for (int i7 = 4; i7 < children.size(); i7++) {
                child = getChild(i7);
                child.paint(us_x3 - child.getWidth() / 2, us_y3);
                us_y3 += child.getHeight() + 1;
            }
        }
        break;
        case TYPE_LOG: {
            int x5 = contentX();
            final int y5 = posY + cachedAscent;
            // The log glyphs have their tops 9 pixels above the baseline and advance by their
            // width plus 1.
            for (int i8 = 0; i8 < logGlyphs.length; i8++) {
                fonts[1].drawText(new byte[] {
                    logGlyphs[i8]
                },
                                  x5, y5 - 9);
                x5 += 1 + fonts[1].widths[logGlyphs[i8]];
            }
            child = getChild(5);
            child.getHeight();
            // Argument is right-aligned with its baseline on the node's baseline. The base is
            // placed past the 23-pixel glyph area, starting 1 pixel below the baseline.
            child.paint(contentRight() - child.getWidth(),
                        y5 - child.cachedAscent);
            child = getChild(4);
            child.paint(contentX() + 23 + 1, y5 + 1);
        }
        break;
        case TYPE_DERIVATIVE: {
            // y4 is the baseline, where the 2-pixel bar is drawn. w2 is the bar length: the glyph,
            // slot 5 and 6 pixels of margin.
            final int y4 = posY + cachedAscent;
            final int w2 = fonts[1].widths[3] + 1
                           + getChild(5).getWidth() + 6;
            // Upper glyph is centred over the bar, with its bottom just above the baseline.
            fonts[1].drawText(BitmapFont.FORMULA_D,
                              contentX() + (w2 - fonts[1].widths[3]) / 2,
                              y4 - 1 - fonts[1].height + 2);
            g.setColor(0);
            g.drawLine(contentX(), y4, contentX() + w2, y4);
            g.drawLine(contentX(), y4 + 1, contentX() + w2, y4 + 1);
            child = getChild(5);
            // y6 is the offset that centres the lower glyph plus slot 5 under the bar. Slot 5
            // starts 4 pixels below the baseline, and the lower glyph is bottom-aligned against at
            // least 18 pixels of slot-5 height.
            final int y6 = w2 / 2 - (child.getWidth()
                                     + fonts[1].widths[3] + 1) / 2;
            int y7;
            if ((y7 = child.getHeight()) < 18) {
                y7 = 18;
            }
            fonts[1].drawText(BitmapFont.FORMULA_D,
                              contentX() + y6, y4 + 1 + 2 + y7
                              - fonts[1].height + 1);
            child.paint(contentX() + y6 + fonts[1].widths[3] + 1,
                        y4 + 1 + 3);
            child = getChild(4);
            // Slot 4 follows the fraction 2 pixels after the bar, on the shared baseline.
            child.paint(contentX() + w2 + 2,
                        y4 - child.cachedAscent);
        }
        break;
        default:
            break;
        }
        // The red outline sits 1 pixel outside the node on each side and is drawn only on the node
        // that is the static cursor.
        if (showCursor) {
            g.setColor(0xff0000);
            if (cursor == this) {
                g.drawRect(x - 1, y - 1, cursor.getWidth() + 1,
                           cursor.getHeight() + 1);
            }
        }
    }

    /**
     * Follows focus indices down from this node until it reaches a node with focus -1. For
     * example, root.focus = 5 with slot 5's focus -1 returns slot 5.
     */
    public final FormulaNode getActiveNode() {
        if (focus == -1) {
            return this;
        }
        return getChild(focus).getActiveNode();
    }

    /**
     * Child in the active node's selected slot, or null when that slot is empty.
     */
    public final FormulaNode getSelected() {
        final FormulaNode root = getActiveNode();
        return root.getChild(root.selected);
    }

    /**
     * Moves the selection to the next non-null slot of the active node, decoration slots included,
     * and points the cursor there. If nothing follows, the backward scan from the current slot
     * keeps the selection there or moves it to the nearest non-null slot before it.
     */
    public final void selectNext() {
        final FormulaNode root = getActiveNode();
        for (int i = root.selected + 1; i < root.children
             .size(); i++) {
            cursor = root.getChild(i);
            if (cursor != null) {
                root.selected = (byte) i;
                return;
            }
        }
        for (int i = root.selected; i >= 0; i--) {
            cursor = root.getChild(i);
            if (cursor != null) {
                root.selected = (byte) i;
                return;
            }
        }
    }

    /**
     * Mirror of selectNext: first the previous non-null slot, otherwise the first non-null slot at
     * or after the current one. syncCursor relies on this fallback to land on the first filled
     * slot when the remembered one is empty.
     */
    public final void selectPrevious() {
        final FormulaNode root = getActiveNode();
        for (int i = root.selected - 1; i >= 0; i--) {
            cursor = root.getChild(i);
            if (cursor != null) {
                root.selected = (byte) i;
                return;
            }
        }
        for (int i = root.selected; i < root.children
             .size(); i++) {
            cursor = root.getChild(i);
            if (cursor != null) {
                root.selected = (byte) i;
                return;
            }
        }
    }

    /**
     * Makes the selected child the active node, but only if it is a container holding at least one
     * container child; a row of plain characters and spaces cannot be entered. syncCursor then
     * moves the cursor inside it, which for a fresh fraction is slot 4.
     */
    public final void enterChild() {
        final FormulaNode root = getActiveNode();
        final FormulaNode cur = root.getChild(root.selected);
        if (cur != null && cur.type != TYPE_SPACE && cur.type != TYPE_CHARACTER) {
            boolean good = false;
            for (int i = 0; i < cur.children.size(); i++) {
                final FormulaNode g = (FormulaNode) cur.children
                                      .elementAt(i);
                if (g != null && g.type != TYPE_SPACE
                        && g.type != TYPE_CHARACTER) {
                    good = true;
                    break;
                }
            }
            if (good) {
                root.focus = root.selected;
                syncCursor();
            }
        }
    }

    /**
     * Returns control to the active node's parent by clearing the parent's focus. That parent's
     * selected still names the child just left, so the cursor lands back on it; at the root
     * nothing changes.
     */
    public final void exitChild() {
        final FormulaNode root = getActiveNode();
        if (root.parent != null) {
            root.parent.focus = -1;
            syncCursor();
        }
    }

    /**
     * Points the shared cursor at the active node's selected child, first stepping to a filled
     * slot if the selected one is empty.
     */
    public final void syncCursor() {
        final FormulaNode root = getActiveNode();
        if (root.getChild(root.selected) == null) {
            root.selectPrevious();
        }
        cursor = root.getChild(root.selected);
    }

    // Writes the node count, each node's header, then the child indices of every container.
    public final byte[] serialize() {
        // Root comes first, so deserialize can return element 0. collectNodes appends all of a
        // node's non-null children together before descending, so the indices of siblings are
        // adjacent.
        final Vector nodes = new Vector();
        nodes.addElement(this);
        collectNodes(nodes);
        final ByteBuffer bb = SuperClass.buffer;
        bb.reset();
        // Node count in two bytes, low part mod 16 then the multiple of 16: 37 nodes become 5 and
        // 2, read back as 5 + 2 * 16.
        bb.writeByte((byte) (nodes.size() % 16));
        bb.writeByte((byte) (nodes.size() / 16));
        for (int i = 0; i < nodes.size(); i++) {
            final FormulaNode node = (FormulaNode) nodes.elementAt(i);
            // Type goes in the high nibble and style in the low one. Characters add glyph and
            // font, rows and matrices add their subtype, and other kinds add nothing more.
            bb.writeByte((byte) ((node.type << 4) + node.style));
            if (node.type == TYPE_CHARACTER) {
                bb.writeByte(node.glyph);
                bb.writeByte(node.subtype);
            } else if (node.type == TYPE_ROW || node.type == TYPE_MATRIX) {
                bb.writeByte(node.subtype);
            }
        }
        for (int i = 0; i < nodes.size(); i++) {
            final FormulaNode node = (FormulaNode) nodes.elementAt(i);
            if (node.type != TYPE_CHARACTER && node.type != TYPE_SPACE) {
                // Each container writes its slot count, a flag byte, optional decoration indices
                // and then its content indices; leaf nodes have no entry here.
                bb.writeByte((byte) node.children.size());
                // Bit 1 of the flags: none of the four decoration slots holds a listed node, so
                // their indices are left out. Vector.indexOf(null) finds nothing in the node list
                // and gives -1.
                boolean isNorm = true;
                for (int j = 0; j < 4; j++) {
                    if (nodes.indexOf(node.children.elementAt(j)) != -1) {
                        isNorm = false;
                        break;
                    }
                }
                // Bit 2: slot 4 onward is written as one start index. The check compares each
                // later content child's position with lastPos + 1, and a node without content
                // children keeps the bit with start 0.
                boolean isSeq = true;
                int lastPos = 0;
                if (4 < node.children.size()) {
                    lastPos = nodes.indexOf(node.children.elementAt(4));
                    for (int j = 5; j < node.children.size(); j++) {
                        if (nodes.indexOf(node.children
                                          .elementAt(j)) != lastPos + 1) {
                            isSeq = false;
                            break;
                        }
                    }
                }
                bb.writeByte((byte) (((isNorm) ? 1 : 0)
                                     | ((isSeq) ? 2 : 0)));
                // Empty decoration slots are written as -1.
                if (!isNorm) {
                    for (int j = 0; j < 4; j++) {
                        bb.writeCompactInt(nodes.indexOf(node.children
                                                         .elementAt(j)));
                    }
                }
                if (isSeq) {
                    bb.writeCompactInt(lastPos);
                } else {
                    for (int j = 4; j < node.children
                            .size(); j++) {
                        bb.writeCompactInt(nodes.indexOf(node.children
                                                         .elementAt(j)));
                    }
                }
            }
        }
        // Copies only the written length out of the shared buffer, which the next serialize
        // resets.
        final byte[] b = new byte[bb.length];
        System.arraycopy(bb.data, 0, b, 0, b.length);
        return b;
    }

    /**
     * Appends this node's non-null children, decorations included, in slot order, then recurses
     * into each, so every descendant appears after its parent.
     */
    private void collectNodes(final Vector v) {
        for (int i = 0; i < children.size(); i++) {
            final FormulaNode node = (FormulaNode) children
                                     .elementAt(i);
            if (node != null) {
                v.addElement(node);
            }
        }
        for (int i = 0; i < children.size(); i++) {
            final FormulaNode node = (FormulaNode) children
                                     .elementAt(i);
            if (node != null) {
                node.collectNodes(v);
            }
        }
    }

    /**
     * Fresh node of a serialized type with default contents, which deserialize partly replaces;
     * unknown codes give null.
     */
    private static FormulaNode createOfType(final int t) {
        switch (t) {
        case TYPE_CHARACTER:
            return glyphNode(0, 0);
        case TYPE_SPACE:
            return newSpace();
        case TYPE_ROW:
            return spacedSequence(0);
        case TYPE_FRACTION:
        case TYPE_ROOT:
        case TYPE_LOG:
        case TYPE_DERIVATIVE:
            return newWithChildren(t, 2);
        case TYPE_INTEGRAL:
            return newWithChildren(t, 4);
        case TYPE_SUM:
        case TYPE_PRODUCT:
            return newWithChildren(t, 3);
        case TYPE_MATRIX:
            return newWithChildren(TYPE_MATRIX, 0);
        default:
            return null;
        }
    }

    /**
     * Rebuilds a tree in two passes: first every node from its header, then each container's slots
     * from list indices, setting parent links along the way. It returns the first node, which is
     * the root serialize wrote.
     */
    public static final FormulaNode deserialize(final byte[] data) {
        final ByteBuffer bb = new ByteBuffer(data);
        final int size = bb.readUnsignedByte() + bb.readUnsignedByte() * 16;
        final Vector nodes = new Vector();
        for (int i = 0; i < size; i++) {
            int b;
            // Header bytes above 127 read as negative, and adding 256 restores them: -93 becomes
            // 163, which is type 10 and style 3.
            if ((b = bb.readByte()) < 0) {
                b = 256 + b;
            }
            final FormulaNode node = createOfType(b >> 4);
            // Moves the shared cursor as a side effect for each new node.
            node.syncCursor();
            nodes.addElement(node);
            node.style = (byte) (b & 0xf);
            if (node.type == TYPE_CHARACTER) {
                node.glyph = bb.readByte();
                node.subtype = bb.readByte();
            } else if (node.type == TYPE_ROW || node.type == TYPE_MATRIX) {
                node.subtype = bb.readByte();
            }
        }
        for (int i = 0; i < size; i++) {
            final FormulaNode node = (FormulaNode) nodes.elementAt(i);
            if (node.type != TYPE_CHARACTER && node.type != TYPE_SPACE) {
                final byte len = bb.readByte();
                // Resizes the slot vector to the stored count, dropping the default children
                // createOfType made or padding with nulls.
                node.children.setSize(len);
                final byte flags = bb.readByte();
                // Without bit 1, four decoration indices follow, and -1 restores an empty slot.
                // With bit 1 set, the null slots from newEmpty stay.
                if ((flags & 1) != 1) {
                    for (int j = 0; j < 4; j++) {
                        int k;
                        if ((k = bb.readCompactInt()) == -1) {
                            node.children.setElementAt(null, j);
                        } else {
                            node.children.setElementAt(nodes.elementAt(k), j);
                            ((FormulaNode) nodes.elementAt(k)).parent = node;
                        }
                    }
                }
                // Bit 2 gives one start index k and fills slots 4 onward with nodes k, k+1 and so
                // on.
                if ((flags & 2) == 2) {
                    int k = bb.readCompactInt();
                    for (int j = 4; j < len; j++) {
                        node.children.setElementAt(nodes.elementAt(k), j);
                        ((FormulaNode) nodes.elementAt(k++)).parent = node;
                    }
                } else {
                    for (int j = 4; j < len; j++) {
                        int k;
                        if ((k = bb.readCompactInt()) == -1) {
                            node.children.setElementAt(null, j);
                        } else {
                            node.children.setElementAt(nodes.elementAt(k), j);
                            ((FormulaNode) nodes.elementAt(k)).parent = node;
                        }
                    }
                }
            }
        }
        return (FormulaNode) nodes.elementAt(0);
    }

    public final boolean isSpace() {
        if (type == TYPE_SPACE) {
            return true;
        }
        return false;
    }
}

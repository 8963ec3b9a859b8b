package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import Main.SuperClass;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The formula editor of a custom list (29): editing, palette 30, brackets and indices 31, saving.
// One scenario: (a+1)/2 followed by a root of x whose row has round brackets and the upper-right index 2.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormulaTest {
    @BeforeClass
    public static void boot() {
        startToMainMenu();
    }

    static void k(int... codes) { keys(codes); }

    static Button button() { return (Button) SuperClass.activeList.getFocusItem(); }

    static FormulaNode sel() { return button().content.getSelected(); }

    static FormulaNode glyph(int page, int i) { return FormulaNode.glyphNode(page, i); }

    static FormulaNode row(FormulaNode first) { return FormulaNode.wrapInSequence(first, 0); }

    // the node menu's first entry (Палитра), then UP to the tab bar and RIGHT to the tab
    static void palette(int tab) {
        k(SOFT_RIGHT, SOFT_LEFT);
        assertEquals(30, g().screenId);
        if (tab > 0) k(UP);
        for (int i = 0; i < tab; i++) k(RIGHT);
        assertEquals(tab, g().screen.menuState.selected);
    }

    static SelectableGrid grid() { return (SelectableGrid) g().screen.getFocusItem(); }

    static void focusTo(int slot) {
        for (int i = 0; g().screen.getFocusItem() != g().screen.findItemSlot(slot); i++) {
            assertTrue(i < 9);
            k(DOWN);
        }
    }

    @Test
    public void a_editingMovesThroughTheNodes() {
        k(DOWN, DOWN, LEFT, FIRE, FIRE); // icon 6 "Мои списки", "Новый список"
        assertEquals(29, g().screenId);
        k(SOFT_RIGHT, DOWN, SOFT_LEFT); // "Добавить" → "Формула"
        Button b = button();
        assertFalse(b.busy);
        k(FIRE);
        assertTrue(b.busy);
        assertEquals(112, b.leftCommand); // "Готово"
        assertEquals(76, b.rightCommand); // a row is selected
        palette(0);
        k(RIGHT, FIRE); // the fraction template: inserted at once
        assertEquals(29, g().screenId);
        FormulaNode fraction = sel().getChild(4);
        assertEquals(FormulaNode.TYPE_FRACTION, fraction.type);
        k(FIRE);
        assertSame(fraction, sel());
        assertEquals(103, b.rightCommand);
        k(FIRE);
        assertSame(fraction.getChild(4), sel());
        k(RIGHT);
        assertSame(fraction.getChild(5), sel());
        k(LEFT, SOFT_LEFT);
        assertSame(fraction, sel());
        k(SOFT_LEFT, SOFT_LEFT);
        assertFalse(b.busy);
        assertEquals(4, b.leftCommand);
        k(FIRE, FIRE, FIRE); // back in the numerator for the next test
        assertTrue(b.busy);
        assertSame(fraction.getChild(4), sel());
    }

    @Test
    public void b_paletteTypesGlyphsAndTemplates() {
        FormulaNode fraction = sel().parent;
        palette(3);
        k(DOWN, RIGHT); // 11100: small letters
        assertEquals(1, ((TextItem) g().screen.findItem(11100)).getValue());
        k(DOWN);
        assertSame(FormulaNode.fonts[1], grid().glyphFont);
        assertEquals(821, FormulaNode.fonts[0].glyphImageId >> 16);
        k(FIRE, UP, UP, LEFT, LEFT, DOWN, FIRE, UP, RIGHT, DOWN, RIGHT, FIRE); // a + 1
        for (int i = 3; i < 10; i++) k(FIRE);
        assertEquals(10, SuperClass.editedFormula.childCount());
        assertNull(g().popup);
        k(FIRE);
        assertNotNull(g().popup); // message 17: at most 10 glyphs
        k(SOFT_LEFT);
        assertNull(g().popup);
        for (int i = 3; i < 10; i++) k(SOFT_LEFT); // "Стереть"
        k(SOFT_RIGHT); // "Вставить"
        assertEquals(29, g().screenId);
        k(RIGHT);
        palette(2);
        k(DOWN, RIGHT, RIGHT, FIRE); // 2
        focusTo(((ListMenu) g().screen).items.size() - 1);
        k(FIRE); // the "Готово" button
        assertEquals(29, g().screenId);
        k(SOFT_LEFT);
        assertSame(fraction, sel());
        palette(0);
        k(RIGHT, RIGHT, FIRE); // the root, after the fraction
        FormulaNode num = row(glyph(1, 0));
        num.appendIfSequence(glyph(6, 0));
        num.appendIfSequence(glyph(4, 1));
        FormulaNode f = FormulaNode.newWithChildren(FormulaNode.TYPE_FRACTION, 2);
        f.setChild(4, num);
        f.setChild(5, row(glyph(4, 2)));
        FormulaNode expected = row(f);
        expected.appendIfSequence(FormulaNode.newWithChildren(FormulaNode.TYPE_ROOT, 2));
        assertArrayEquals(expected.serialize(), fraction.parent.serialize());
    }

    @Test
    public void c_bracketsAndIndicesDecorateTheSelectedRow() {
        k(RIGHT, FIRE, RIGHT); // the root's radicand
        FormulaNode radicand = sel();
        assertEquals(FormulaNode.TYPE_ROOT, radicand.parent.type);
        palette(3);
        k(DOWN, RIGHT, DOWN, DOWN);
        for (int i = 0; i < 10; i++) k(RIGHT);
        k(FIRE, SOFT_RIGHT); // x
        k(SOFT_RIGHT, DOWN, SOFT_LEFT); // "Скобки"
        assertEquals(31, g().screenId);
        assertSame(radicand, SuperClass.editedFormula);
        focusTo(1);
        k(FIRE, DOWN, RIGHT, FIRE); // "(", then the right brace replaces it
        k(LEFT, UP, FIRE); // "(" again
        focusTo(4);
        k(RIGHT, RIGHT, FIRE); // upper-right index
        k(SOFT_LEFT);
        assertEquals(29, g().screenId);
        assertEquals(FormulaNode.STYLE_PARENTHESES, radicand.style);
        assertNotNull(radicand.getChild(0));
        assertNull(radicand.getChild(1));
        k(FIRE); // into the radicand: its index row
        assertSame(radicand.getChild(0), sel());
        palette(2);
        k(DOWN, RIGHT, RIGHT, FIRE, SOFT_RIGHT);
        FormulaNode r = row(glyph(1, 23));
        r.setStyle(FormulaNode.STYLE_PARENTHESES);
        r.setChild(0, row(glyph(4, 2)));
        assertArrayEquals(r.serialize(), radicand.serialize());
    }

    @Test
    public void d_theListKeepsTheFormulaAfterARestart() {
        Button b = button();
        for (int i = 0; i < 4; i++) k(SOFT_LEFT);
        assertFalse(b.busy);
        byte[] shown = b.content.getChild(4).serialize();
        k(SOFT_LEFT); // leave the list editor: saved
        assertEquals(28, g().screenId);
        SuperClass.paintLock.acquire();
        SuperClass.schedule.load(); // what the program reads at its next start
        SuperClass.paintLock.release();
        Vector list = (Vector) SuperClass.customLists.elementAt(0);
        assertArrayEquals(shown, ((FormulaNode) list.elementAt(2)).serialize());
        k(SOFT_LEFT, FIRE); // main menu, "Мои списки" again
        k(DOWN, FIRE, DOWN);
        assertEquals(29, g().screenId);
        assertArrayEquals(shown, button().content.getChild(4).serialize());
    }
}

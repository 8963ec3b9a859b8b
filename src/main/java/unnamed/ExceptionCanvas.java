/*
 * Full-screen error screen: it paints a title, the message and, when a class name is set, class
 * and function lines, then a key prompt. Any key press ends the MIDlet through the shared Midlet
 * instance.
 */
package unnamed;

import Main.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ExceptionCanvas extends Canvas {
    private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Each text line is drawn at lineHeight times its row index.
     */
    private static int lineHeight = ExceptionCanvas.font.getHeight();
    public String message;
    private String className = null;
    private String functionName = null;

    public ExceptionCanvas() {
        super();
        setFullScreenMode(true);
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        int width = getWidth();
        int height = getHeight();
        // 255 is pure blue in 0xRRGGBB and fills the whole screen; 16777215 below is white, used
        // for the text.
        graphics.setColor(255);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16777215);
        int row = 0;
        int titleHeight = ExceptionCanvas.lineHeight;
        row++;
        graphics.drawString("Exception", 2, titleHeight * 0, Graphics.TOP | Graphics.LEFT);
        final String s = this.message;
        final int messageHeight = ExceptionCanvas.lineHeight;
        row++;
        graphics.drawString(s, 2, messageHeight * 1, Graphics.TOP | Graphics.LEFT);
        if (className != null) {
            row++;
            graphics.drawString(new StringBuffer().append("Class - ").append(className).toString(), 2, ExceptionCanvas.lineHeight * 2, Graphics.TOP | Graphics.LEFT);
            row++;
            graphics.drawString(new StringBuffer().append("Function - ").append(functionName).toString(), 2, ExceptionCanvas.lineHeight * 3, Graphics.TOP | Graphics.LEFT);
        }
        // Without class info row is 2 here, so the prompt lands on row 3 and row 2 stays blank;
        // with class info row is 4 and the prompt lands on row 5.
        row++;
        graphics.drawString("Press any key", 2, ExceptionCanvas.lineHeight * row, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int n) {
        Midlet.instance.notifyDestroyed();
    }
}

package unnamed;

import Main.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ExceptionCanvas extends Canvas {
    private static final Font font = Font.getFont(32, 0, 8);
    private static int lineHeight = ExceptionCanvas.font.getHeight();
    public String message;
    private String className = null;
    private String functionName = null;

    public ExceptionCanvas() {
        super();
        ((Canvas) this).setFullScreenMode(true);
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        int width = ((Displayable) this).getWidth();
        int height = ((Displayable) this).getHeight();
        graphics.setColor(255);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16777215);
        int row = 0;
        int titleHeight = ExceptionCanvas.lineHeight;
        row++;
        graphics.drawString("Exception", 2, titleHeight * 0, 20);
        final String s = this.message;
        final int messageHeight = ExceptionCanvas.lineHeight;
        row++;
        graphics.drawString(s, 2, messageHeight * 1, 20);
        if (className != null) {
            row++;
            graphics.drawString(new StringBuffer().append("Class - ").append(className).toString(), 2, ExceptionCanvas.lineHeight * 2, 20);
            row++;
            graphics.drawString(new StringBuffer().append("Function - ").append(functionName).toString(), 2, ExceptionCanvas.lineHeight * 3, 20);
        }
        row++;
        graphics.drawString("Press any key", 2, ExceptionCanvas.lineHeight * row, 20);
    }

    public final void keyPressed(int n) {
        ((MIDlet) Midlet.instance).notifyDestroyed();
    }
}

/*
 * MIDlet entry point that owns the static instance, switches between the game canvas and a native
 * TextBox used to edit a Memo, and shuts the engine down on exit. openTextBox and commandAction
 * work as a pair: the first stores the memo and sets SuperClass.textBoxOpen, and the second writes
 * the edited text back only while that flag is set, then returns to the canvas.
 */
package Main;

import Controls.Memo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordFilter;

import unnamed.BitmapFont;
import unnamed.Game;
import unnamed.Stores;

public class Midlet extends MIDlet implements CommandListener, RecordFilter {
	public static Midlet instance;
	public TextBox textBox;
	public Memo memo;
	public Command okCommand;
	
	public Midlet() {
		SuperClass.checkSound();

		instance = this;
		SuperClass.init();
	}
	

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean matches(byte record[]) {
		// Accepts only records of at least 4 bytes whose leading int equals Stores.MAGIC; the
		// length test keeps readInt within the array.
		return (record.length >= 4) && (SuperClass.readInt(record, 0) == Stores.MAGIC);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	public synchronized void openTextBox(Memo memo) {
		SuperClass.textBoxOpen = true;
		synchronized(SuperClass.paintLock) { SuperClass.paintLock.reset(); }
		// TextBox rejects initial text longer than its capacity, which Memo.setData keeps above
		// the stored length.
		textBox = new TextBox("Title", BitmapFont.codesToString(memo.getData()), memo.maxLength, memo.inputMode);
		Display.getDisplay(this).setCurrent(textBox);
		textBox.setCommandListener(this);
		// Input modes other than ANY get a STOP-type command instead of an OK-type one.
		if (memo.inputMode == TextField.ANY) okCommand = new Command("OK", Command.OK, 1);
		else okCommand = new Command("OK", Command.STOP, 1);
		textBox.addCommand(okCommand);
		this.memo = memo;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	public void startApp() {
        try {
		Display.getDisplay(this).setCurrent(SuperClass.mainCanvas);
		SuperClass.resume();
        } 
        catch (Exception e) { SuperClass.bsod(e.toString()); }
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
        try {
		prepareToExit();
        } 
        catch (Exception e) { SuperClass.bsod(e.toString()); }
	}
	
	final public static void closeApp() {
        try {
		prepareToExit();
		instance.notifyDestroyed();
        } 
        catch (Exception e) { SuperClass.bsod(e.toString()); }
	}
	
	final public static void prepareToExit() {
		SuperClass.engine.stop();
		// Waits in 10 ms steps until Game.locked clears, then sets it itself.
		while (Game.locked) {
			try { Thread.sleep(10); } 
			catch (InterruptedException e) {}
		}
		Game.locked = true;
		
		SuperClass.engineRunning = false;
		// Each flag change is followed by a 200 ms pause before the next shutdown step.
		try { Thread.sleep(200); }
		catch (InterruptedException e) {}
		
		SuperClass.soundRunning = false;
		try { Thread.sleep(200); }
		catch (InterruptedException e) {}
		
		SuperClass.runtime.gc();
		SuperClass.releaseResources();
	}
	
	public synchronized void commandAction(Command c, Displayable d) {
        try {
		if (c == okCommand) {
			if (SuperClass.textBoxOpen) {
				// setData repaginates the memo, so its height may change; that is why the screen
				// is relaid out below.
				memo.setData(BitmapFont.stringToCodes(textBox.getString()));
				
				Display.getDisplay(this).setCurrent(SuperClass.mainCanvas);
				textBox = null;
				memo = null;
				
				SuperClass.engine.screen.relayout(true);
				SuperClass.engine.restoreKeys();
				SuperClass.handleKey(0, 4);
				// The flag is cleared last, after the canvas and keys have been restored.
				SuperClass.textBoxOpen = false;
			}
		}
        } 
        catch (Exception e) { SuperClass.bsod(e.toString()); }
	}
}

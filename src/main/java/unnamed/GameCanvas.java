/*
 * Runs the game's screen: an intro of timed pictures, then the engine's update and paint cycle,
 * driven by a loop on its own thread. Each pass of run claims the shared busy flag and advances
 * time. It then either moves the intro on by elapsed milliseconds or calls the engine update,
 * starts the link and SMS channels once, checks for a canvas resize and asks for a repaint. paint
 * holds SuperClass.paintLock and exposes the Graphics statically, so the drawing helpers work only
 * while it runs. Key events either go to handleKey or skip the intro, using the same busy flag.
 */
package unnamed;

import Main.Midlet;
import Main.SuperClass;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// ============================================
// КЛАСС: GameCanvas
//   Холст игры.
//   Отвечает за отрисовку, ввод и основной цикл
//   обновления экрана.
// ============================================
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Non-null only inside paint, so drawImageById, drawCachedImage and resetClip must be called
	 * from within paint.
	 */
	public static Graphics graphics;
	public static int width;
	public static int height;		
	public static int centerX;
	
	/**
	 * Indexed by stage. Entry 0 holds 0 and is never drawn, since stage 0 paints only a white
	 * fill; entries 1 and 2 are the intro pictures.
	 */
	public static int[] screenImageIds = {0, SuperClass.imageId(160, 0, 0), SuperClass.imageId(161, 0, 0)};
	
	/**
	 * Milliseconds each stage stays up, compared with elapsed: stage 1 ends once elapsed passes
	 * 7000, and stage 2 after 1500.
	 */
	public static int[] stepDurations = {1000, 7000, 1500};
	
	/**
	 * Values below screenImageIds.length (3) are intro screens; 3 means the game proper. Starting
	 * at 1 skips the blank stage 0.
	 */
	public static int stage = 1;
	
	public static int elapsed = 0;
	
	public boolean connectionsStarted = false;
	
	public static boolean needsRepaint = true;
	/**
	 * Number of coming paints that invalidate the engine before painting it; startup sets it to 5.
	 */
	public static int pendingFrames = 0;
	
	/**
	 * Held by the run loop for one pass, or briefly by a key handler skipping the intro; only
	 * claimBusy sets it.
	 */
	public static volatile boolean busy = false;

	
	public GameCanvas(Midlet midlet) {
		setFullScreenMode(true);
		updateSize();
	}
	
	@Override public final void paint(Graphics graph) {
		try {
			// Held for the whole frame, so checkResize, which takes the same lock, cannot rebuild
			// images mid-paint.
			SuperClass.paintLock.acquire();
			
			// Set on every paint, so the run loop requests another repaint on its next pass and
			// the screen keeps redrawing.
			needsRepaint =  true;			
			SuperClass.resizing = false;
			
			
			// Graphics доступен статически на время отрисовки
			GameCanvas.graphics =  graph;
			SuperClass.graphics = GameCanvas.graphics;
			
			if(stage < screenImageIds.length) {
				// Если экран заставки
				if(stage == 0) {
					GameCanvas.graphics.setColor(0xFFFFFF);					
					GameCanvas.graphics.fillRect(0, 0, width, height);					
				} else {
					int i = screenImageIds[stage];					
					GameCanvas.graphics.setColor(0xFFFFFF);					
					GameCanvas.graphics.fillRect(0, 0, width, height);				
					// Centres the picture: a 100-pixel-wide image on a 240-wide canvas lands at x
					// 70.
					drawImageById(i, (width - SuperClass.imageWidth(i)) / 2, (height - SuperClass.imageHeight(i)) / 2);					
				}
			} else {
				if(pendingFrames > 0) {
					SuperClass.engine.invalidate();					
					pendingFrames--;
				}				
				SuperClass.engine.paint();		
		       }			
			
			// Сбрасываем ссылку на Graphics
			
			GameCanvas.graphics = null;			
			SuperClass.graphics = null;		
			  
		} catch(Exception ex) {
			// Any exception is passed to bsod as text; the finally block still releases the lock.
			SuperClass.bsod(ex.toString());
		} finally {
			SuperClass.paintLock.release();
		}
	}
	
	
	/**
	 * Waits 300 ms, invalidates the engine if it exists, sends handleKey(0, 4) twice and queues
	 * five forced-invalidate paints. It runs at the start of run and on every showNotify.
	 */
	private static void startup() {
		try {
			Thread.sleep(300L);			
		} catch(InterruptedException e) {}		
		if(SuperClass.engine != null) {
			SuperClass.engine.invalidate();
		}		
		SuperClass.handleKey(0, 4);		
		SuperClass.handleKey(0, 4);		
		pendingFrames = 5;			
	}
	
	
	private void repaintIfNeeded() {		
		// The flag is cleared before repaint(), so a paint that sets it again triggers the next
		// request.
		if(needsRepaint) {
			needsRepaint = false;
			repaint();
		}		
	}
	
	
	private void startConnections() {
		// Runs its body once. A failed channel leaves its field null, and connectionsStarted is
		// still set, so failures are not retried.
		if(!connectionsStarted) {
			if(SuperClass.isLinkAvailable()) {
				try {
					SuperClass.link = new BluetoothLink((byte) 1, SuperClass.linkListener);
					SuperClass.link.startServer();
				} catch(Exception ex) {
					SuperClass.link = null;
				}
			}			
			try {
				if(SuperClass.isSmsAvailable()) {
					SuperClass.smsChannel = new SmsChannel();					
				}				
			} catch(Exception e) {
				SuperClass.smsChannel = null;
			}			
			connectionsStarted = true;			
			SuperClass.engine.invalidate();		
			SuperClass.handleKey(0, 4);
		}		
	}
	
	
	private void checkResize() {
		// Compares against the size cached by updateSize.
		if(getHeight() != height || getWidth() != width) {
			SuperClass.paintLock.acquire();				
			try {
			SuperClass.resizing = true;			
			// drawCachedImage locks the same array object, so it waits while the images are
			// dropped and rebuilt.
			synchronized(SuperClass.fixedImages) {
				SuperClass.fixedImages = null;
				SuperClass.imageCache.clear();
				SuperClass.runtime.gc();				
				updateSize();				
				SuperClass.initFixedImages();				
				Cache.reload();				
			}			
			SuperClass.engine.resize();			
			SuperClass.engine.invalidate();			
			if(SuperClass.engine.popup != null) {
				SuperClass.engine.popup.resetLayout();
			}			
			repaintIfNeeded();
			} finally {
			SuperClass.paintLock.release();
			}
			// Called only after paintLock is released.
			Game.onResize();			
		}		
	}
	
	
	public final void run() {
		try {
			startup();			
			SuperClass.running = true;			
			while(SuperClass.running) {
				// Polls every 10 ms until the flag is free, so a key handler's intro skip
				// completes first.
				while(!claimBusy()) {
					Thread.sleep(10L);			
				}
				SuperClass.timeTick();				
				// Заставки и интро
				if(stage < screenImageIds.length) {
					
					// Фоновая мелодия
					if(stage == 1 && elapsed == 0) {
						// elapsed is 0 only on the first pass of stage 1, so the tune starts once.
						SuperClass.playMusic("/Res/dc.mid");
					}
					
					// Проверка времени демонстрации
					if(elapsed > stepDurations[stage]) {
						// Frees the previous picture's cached images before the next stage draws.
						elapsed = 0;						
						SuperClass.imageCache.clear();
						SuperClass.runtime.gc();						
						// Переход на следующий экран
						stage++;
				            SuperClass.engine.invalidate();						
						
						// Заставки закончились
				            if(stage == screenImageIds.length) {
				            	// Reached once, when the last intro stage times out.
				            	SuperClass.finishIntro();				            	
				            }					
					}					
					// elapsed sums frameTime per pass; with 50 ms frames, stage 2 ends after about
					// 31 passes, once 1500 is exceeded.
					elapsed += SuperClass.frameTime;					
				} else {
					updateScreen();					
				}				
				// Однократная инициализация после заставок
				if(stage >= screenImageIds.length) {
					// Called every pass, but startConnections acts only the first time.
					startConnections();					
				}					
				// Анализ изменений размеров холста
				checkResize();				
				// Обновление экрана при необходимости
				repaintIfNeeded();				
				// Released before the 50 ms sleep, which gives key handlers a window to claim it.
				busy =  false;				
				try {
					Thread.sleep(50L);					
				} catch(Exception exc) {}				
			}					    
		} catch(Exception ex) {
			// The loop ends here, and running is cleared, so showNotify can start a new thread.
			SuperClass.bsod(ex.toString());
			SuperClass.running = false;			
		}		
	}
	
	
	@Override public final void keyPressed(int keyCode) {
		try {
			// While inputLocked is set, keys are dropped.
			if(SuperClass.inputLocked) {
				return;
			}
			
			// Игровые события
			if(stage >= screenImageIds.length) {
				// Action 0 marks a press; keyReleased passes 1.
				SuperClass.handleKey(keyCode, 0);				
				// заставки и интро
			} else if(stage > 0) {
				// If the loop holds the flag, the press is dropped rather than waited on.
				if(claimBusy()) {
					stage = screenImageIds.length;						
					busy = false;					
					SuperClass.finishIntro();				
				}				
			}					    
		} catch(Exception ex) {
			SuperClass.bsod(ex.toString());			
		}		
	}
	
	
	@Override public final void keyReleased(int keyCode) {
		try {
			if(SuperClass.inputLocked) {
				return;
			}
			// After a press has skipped the intro, stage equals the length, so that key's release
			// goes to handleKey with action 1.
			if(stage >= screenImageIds.length) {
				SuperClass.handleKey(keyCode, 1);
			} else if(stage > 0) {
				if(claimBusy()) {
					stage = screenImageIds.length;					
					busy= false;					
					SuperClass.finishIntro();				
				}				
			}					    
		} catch(Exception ex) {
			SuperClass.bsod(ex.toString());			
		}		
	}

    /**
     * Starts the canvas and engine threads only when their running flags are clear, so repeated
     * show events start no duplicates. startup then runs each time on the calling thread,
     * including its 300 ms sleep.
     */
    public final void showNotify() {
        try {          
            if (!SuperClass.running) {
                SuperClass.running = true;                
                SuperClass.canvasThread = new Thread(this); 
                SuperClass. canvasThread.start();                 
            }             
            if (!SuperClass.engineRunning) {
               SuperClass. engineRunning = true;                 
                SuperClass.engineThread = new Thread (SuperClass.engine);
               SuperClass. engineThread.start();                 
            }             
            startup();        
        } catch (Exception ex)
        {SuperClass.bsod(ex.toString());}
    }
	
	
	/**
	 * Nothing is stopped here; both threads keep running while the canvas is hidden.
	 */
	public final void hideNotify() {}	
	
	// the busy flag is tested and set in one step: the canvas loop and the key events take turns
	private static synchronized boolean claimBusy() {
		if(busy) {
			return false;
		}
		busy = true;
		return true;
	}
	
	
	public final void updateSize() {
		width = getWidth();		
		height = getHeight();		
		// For example, 240 x 320 gives centerX 120.
		centerX = width / 2;		
		// Режим для маленьких экранов
		if(width < 150 || height < 150) {
			// Set to 1 if either side is under 150, such as 128 x 160; it is never set back here.
			SuperClass.detailLevel = 1;			
		}		
	}
	
	
	public static void drawCachedImage(int index, int x, int y)  {
		synchronized(SuperClass.fixedImages) {
			// Рисование фиксированного изображения по индексу
			graphics.drawImage(SuperClass.fixedImages[index], x, y, 0);			
		}		
	}
	
	
	public static void drawImageById(int imageId, int x, int y) {
		// Рисование обьекта по идентификатору на Graphics
	       graphics.drawImage(SuperClass.getImage(imageId), x, y, 0);	      		
	}
	
	
	public static void drawImageOn(Graphics g, int imageId, int x, int y) {
		//Рисование обьекта по идентификатору на заданном Graphics
		g.drawImage(SuperClass.getImage(imageId), x, y, 0);		
	}
	
    
	
	public static void resetClip() {
		// Restores the clip to the whole canvas after a clipped draw.
		graphics.setClip(0, 0, width, height);		
	}
	
	
	private static void updateScreen() {
		SuperClass.engine.update();		
	}
	
	
	public static final void drawFrame(Graphics graphics, int x, int y, int w, int h) {
		// Draws an outline without its corner pixels, covering w+1 by h+1: for x 0 and w 10, the
		// top line runs 1 to 9, and the sides stand at 0 and 10.
		graphics.drawLine(x + 1, y, x + w - 1, y);	                
	        graphics.drawLine(x + 1, y+ h, x + w - 1, y + h);	               
	        graphics.drawLine(x, y + 1, x, y + h - 1);          
	        graphics.drawLine(x + w, y + 1, x + w, y + h - 1);		
	}
	
	
	
}

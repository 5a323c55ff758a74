/*
 * Runs a MIDP game canvas. A background thread, started by startGame, loops until stopGame sets
 * stopped. Each pass handles pause and resume requests, drains key events queued by the platform's
 * key callbacks, updates the GameController scene (created on the first unpaused pass) and draws
 * it through a Painter. Hide and show requests come from the platform's notify calls, the static
 * request methods, or the loop noticing the canvas is not shown; they only set flags that the loop
 * acts on. The lock serialises each frame's update and drawing with paint, and every static helper
 * goes through instance, so a MainCanvas must be built first.
 */
package cynolia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
	
	private static Display display;
	public static CTMIDlet midlet;
	private static int width;
	private static int height;
	public static MainCanvas instance;
	private static boolean paused;
	private static boolean hideRequested;
	private static boolean showRequested;
	private static boolean stopped;
	/**
	 * Held while a frame is updated and drawn and while paint flushes the buffer, so the screen
	 * never shows a half-drawn frame.
	 */
	private static Object lock;
	static Alert alert;
	private static Command continueCommand;
	private static Painter renderer;
	private static Graphics graphics;
	
	/**
	 * Ring buffer of encoded key events shared by the platform's key callbacks and the game
	 * thread; queueHead is the oldest slot and queueCount the number filled, both guarded by
	 * locking keyQueue itself.
	 */
	private static int[] keyQueue;
	private static int queueHead;
	private static int queueCount;
	
	public static int currentKey;
	
	private static boolean soundEnabled;
	private static GameController scene;
	private static boolean vibrationEnabled;
	private static int vibrateDuration;
	/**
	 * Elapsed-millisecond time a timed vibration began, or 0 when none is running; run switches
	 * the vibration off once vibrateDuration has passed.
	 */
	private static int vibrateStartTime;
	
	static {
		lock = new Object();
		
		renderer = null;
		graphics = null;
		
		keyQueue = new int[16];
		
		currentKey = 0;
		
		new Rect();
		
		soundEnabled = true;
		vibrationEnabled = true;
	}
	
	public MainCanvas(CTMIDlet owner, Display display) {
		// Passing false keeps key events flowing to keyPressed and keyReleased, which feed the
		// queue.
		super(false);
		
		MainCanvas.midlet = owner;
		MainCanvas.display = display;
		instance = this;
		
		setFullScreenMode(true);
		
		width = instance.getWidth();
		height = instance.getHeight();
	}
	
	public final void startGame() {
		try {
			// Any failure here is reported through the midlet, with code 2 for running out of
			// memory and 1 otherwise, and the game thread is not started.
			GameResources.loadTables(2816, 2817);
			MainCanvas.repaintRegion(null);
			(new Thread(this)).start();
		} catch (OutOfMemoryError oom) {
			midlet.setErrorText("onStart " + oom.getClass().getName());
			midlet.showError(2);
		} catch (Throwable error) {
			midlet.setErrorText("onStart " + error.getClass().getName());
			midlet.showError(1);
		}
	}
	
	/**
	 * The game thread leaves its loop only after finishing the pass it is in.
	 */
	public static void stopGame() {
		if (scene != null) {
			scene.saveSettings();
		}
		
		GameResources.releaseAllSounds();
		MainCanvas.vibrate(0);
		stopped = true;
	}
	
	public static void requestShow() {
		showRequested = true;
	}
	
	public static void requestHide() {
		hideRequested = true;
	}
	
	public final void hideNotify() {
		hideRequested = true;
	}
	
	public final void showNotify() {
		showRequested = true;
	}
	
	public final void run() {
		try {
			while (!stopped) {
				// While paused with nothing requested, poll every 10 ms instead of updating or
				// drawing.
				if (paused && !showRequested && !hideRequested) {
					GameResources.sleep(10L);
					continue;
				}
				
				// A canvas that stops being shown without a hideNotify is treated as hidden.
				if (!paused && !MainCanvas.instance.isShown()) {
					hideRequested = true;
				}
				
				synchronized (lock) {
					try {
						if (hideRequested) {
							hideRequested = false;
							if (!paused) {
								paused = true;
								
								if (scene != null) {
									scene.pauseGame();
								}
								
								GameResources.suspendSound();
							}
							// The continue releases the lock and skips updating and drawing, so a
							// hidden game draws nothing until it is shown again.
							continue;
						}
						
						if (showRequested) {
							showRequested = false;
							if (paused) {
								paused = false;
								
								GameResources.resumeSound();
								
								if (scene != null) {
									GameController.refreshDisplay();
								}
							}
						}
						
						GameResources.beginFrame();
						
						// Each queued event holds two 16-bit halves; the top bit marks a key release.
						for (int event; (event = this.dequeueKey()) != 0; ) {
							if ((event & 0x80000000) == 0) {
								int tempEvent = event;
								// Example: event 0x00030005 gives keyCode 3 and keyValue 5, and
								// currentKey stays 5 until a release clears it.
								int keyCode = tempEvent >> 16 & 0xffff;
								int keyValue;
								currentKey = keyValue = tempEvent & 0xffff;
								
								if (scene != null) {
									scene.keyPressed(keyCode, keyValue);
								}
							} else {
								int tempEvent = event;
								// Clearing the release bit leaves the same halves as the matching
								// press.
								tempEvent &= 0x7fffffff;
								int keyCode = tempEvent >> 16 & 0xffff;
								int keyValue = tempEvent & 0xffff;
								currentKey = 0;
								
								if (scene != null) {
									scene.keyReleased(keyCode, keyValue);
								}
							}
						}
						
						GameResources.elapsedMillis();
						
						if (scene != null) {
							scene.update(GameResources.getTicks());
						} else {
							// The scene is built on the first running pass and is started rather
							// than updated on that pass.
							scene = new GameController(MainCanvas.instance);
							scene.start();
						}
						
						// Example: vibrate(300) at elapsed time 1000 is switched off on the first
						// pass after 1300.
						if (vibrateStartTime > 0
								&& GameResources.elapsedMillis() - vibrateStartTime > vibrateDuration) {
							vibrate(0);
							vibrateStartTime = 0;
						}
						
						MainCanvas.repaintRegion(null);
					} catch (OutOfMemoryError oom) {
						// The error is shown in an alert and reported to the midlet, but the loop
						// keeps running.
						display.setCurrent(this.createErrorAlert(oom.toString()));
						midlet.setErrorText("run " + oom.getClass().getName());
						midlet.showError(2);
					} catch (Throwable error) {
						display.setCurrent(this.createErrorAlert(error.toString()));
						midlet.setErrorText("run " + error.getClass().getName());
						midlet.showError(1);
					}
				}
				
				Graphics graphics = MainCanvas.instance.getGraphics();
				
				synchronized (lock) {
					// A new Painter is needed when the canvas hands back a different Graphics or
					// its height changed, for example after sizeChanged.
					if (renderer == null || MainCanvas.graphics != graphics
							|| MainCanvas.instance.getHeight() != renderer.getHeight()) {
						renderer = null;
						MainCanvas.graphics = graphics;
						renderer = new Painter(graphics, MainCanvas.instance.getWidth(),
							MainCanvas.instance.getHeight());
					}
					
					renderer.clipTo(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
						graphics.getClipHeight());
					renderer.syncColor();
					
					if (scene != null) {
						scene.paint(renderer);
					}
				}
				
				// In scene states 100, 3 and 0 each pass sleeps 100 ms; in other states it only
				// yields and runs as fast as the device allows.
				if (GameController.getState() == 100 || GameController.getState() == 3
						|| GameController.getState() == 0) {
					GameResources.sleep(100L);
				} else {
					Thread.yield();
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
			display.setCurrent(this.createErrorAlert(error.toString()));
		}
	}
	
	private Alert createErrorAlert(String text) {
		// One alert is built once and reused with only its text changing; a timeout of -2 is
		// Alert.FOREVER, so it stays until its command is chosen.
		if (alert == null) {
			alert = new Alert(null, text, null, AlertType.ALARM);
			
			if (continueCommand == null) {
				continueCommand = new Command("继续", 4, 1);
			}
			
			alert.addCommand(continueCommand);
			alert.setCommandListener(new AlertCommandListener(this));
			alert.setTimeout(-2);
		}
		
		alert.setString(text);
		return alert;
	}
	
	public static void repaintRegion(Rect region) {
		if (region == null) {
			instance.repaint();
		} else {
			instance.repaint(region.x, region.y, region.width, region.height);
		}
	}
	
	// The part of the screen drawn over the game view; null is all of it.
	public static void setOverlay(Rect region) {
		repaintRegion(region);
	}
	
	public final void paint(Graphics g) {
		// Waiting on the lock keeps the flush of the off-screen buffer from overlapping a frame
		// that is being drawn.
		synchronized (lock) {
			super.paint(g);
		}
	}
	
	public final void sizeChanged(int w, int h) {
		width = w;
		height = h;
		// On its next pass run sees the new height and rebuilds its Painter.
		MainCanvas.repaintRegion(null);
	}
	
	public static int getScreenWidth() {
		return instance.getWidth();
	}
	
	public static int getScreenHeight() {
		return instance.getHeight();
	}
	
	protected final void keyPressed(int keyCode) {
		// Keys pressed or released while paused are dropped, not queued.
		if (paused) {
			return;
		}
		
		this.enqueueKey(GameResources.mapKeyCode(keyCode));
	}
	
	protected final void keyReleased(int keyCode) {
		if (paused) {
			return;
		}
		
		// Setting the top bit marks the event as a release for run.
		this.enqueueKey(GameResources.mapKeyCode(keyCode) | Integer.MIN_VALUE);
	}
	
	private void enqueueKey(int key) {
		synchronized (keyQueue) {
			// When all 16 slots are full the new event is dropped. Example: head 14 and count 3
			// write to slot (14 + 3) % 16 = 1.
			if (queueCount < 16) {
				keyQueue[(queueHead + queueCount) % 16] = key;
				queueCount++;
			}
		}
	}
	
	private int dequeueKey() {
		// Returning 0 when empty ends the draining loop in run.
		int key = 0;
		
		synchronized (keyQueue) {
			if (queueCount > 0) {
				key = keyQueue[queueHead];
				--queueCount;
				
				if (++queueHead == 16) {
					queueHead = 0;
				}
			}
			
			return key;
		}
	}
	
	public static void clearKeyQueue() {
		synchronized (keyQueue) {
			// The array contents are left in place and are overwritten by later events.
			queueHead = 0;
			queueCount = 0;
		}
	}
	
	public static int getCurrentKey() {
		return currentKey;
	}
	
	public final void exitGame() {
		midlet.setErrorText("exit No Error");
		// Code 0 reports a normal exit, unlike the 1 and 2 used for errors.
		midlet.showError(0);
	}
	
	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		GameResources.setSoundEnabled(enabled);
		// Turning sound off also stops whatever is playing.
		if (!soundEnabled) {
			GameResources.stopSound();
		}
	}
	
	public static void loadSound(int soundHandle, int soundId) {
		GameResources.loadSound(soundId, soundHandle, 0);
	}
	
	public static boolean isPlaying(int soundHandle) {
		return GameResources.isPlaying(soundHandle);
	}
	
	public static void unloadSound(int soundHandle) {
		GameResources.unloadSound(1);
	}
	
	public static void startSound(int soundHandle, int soundId) {
		GameResources.playSound(soundHandle, -1);
	}
	
	public static void stopSounds() {
		GameResources.stopSound();
	}
	
	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}
	
	public static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}
	
	public static void vibrate(int duration) {
		// With vibration disabled the call does nothing and records no timing.
		if (vibrationEnabled) {
			display.vibrate(duration);
			// A duration of 0 stops vibration and records no start time.
			if (duration > 0) {
				vibrateStartTime = GameResources.elapsedMillis();
			}
			
			vibrateDuration = duration;
		}
	}
}

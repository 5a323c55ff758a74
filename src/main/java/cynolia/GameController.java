/*
 * Runs the game as one state machine held in the static state field. update advances the current
 * state each frame, paint draws it, and keyPressed/keyReleased turn keys into menu, dialog or
 * driving actions. setState does the one-time work of entering a state, setScreen rebuilds the
 * shared menu for each page, and onCommand receives the ids that menus and dialogs send back.
 * Startup loads the settings and score tables, then builds the player, world and scene one
 * initState phase per frame behind a splash. While driving, updateCamera poses the taxi, shadow
 * and chase camera from the world's physics, and saveSettings and saveGame write record stores.
 */
package cynolia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.midlet.MIDlet;

import unnamed.CrashReporter;

public final class GameController {
   /**
    * Milliseconds from GameResources.elapsedMillis at the previous update. clockDelta is the
    * difference between updates and replaces frameStep while the splash (state 2) is shown.
    */
   private int lastClock;
   private int clockDelta;
   /**
    * Tick value passed to the latest update. frameStep is the gap since the update before it, and
    * every timer, camera rate and the 250 ms key guard is measured in these units.
    */
   private int frameTime;
   private int frameStep;
   /**
    * frameTime when setState last ran. Key presses and releases are dropped for 250 ms after it,
    * so the press that changed the state does not also act on the new one.
    */
   private int stateChangeTime;
   /**
    * Milliseconds left before the music started by the pause menu's volume slider is stopped
    * again.
    */
   private int musicPreviewTimer;
   /**
    * Current top-level state, kept static so getState needs no instance. 0 and 101 are startup
    * prompts, 1 and 2 are loading and the splash, 3 holds the front-end menus, 4 hands over to
    * them, 5 loads a game, 6 is the opening camera swing, 7 is driving, 8 is pause, 9 is a school
    * dialog, 10 and 11 are demo pages and 100 is the exit prompt.
    */
   private static int state;
   private int prevState;
   /**
    * Picks the splash image for state 2. It starts at 2, so the first entry loads image 272 and
    * leaves loadStep at 3; update re-enters state 2 only while loadStep is below 3, so that entry
    * is not repeated.
    */
   private int loadStep = 2;
   /**
    * Countdown of the splash in state 2. On the results page it holds the milliseconds spent in
    * the current reveal stage.
    */
   private int stateTimer;
   /**
    * Menu page last built by setScreen, or -1 for an unknown page. prevSubState keeps the page
    * before it, which the back action of the high-score page inspects.
    */
   private int subState = -1;
   private int prevSubState = -1;
   /**
    * Id of the last dialog opened by showConfirmDialog. On the pause menu, keys reach the dialog
    * only when this is 20000.
    */
   private int dialogId = -1;
   /**
    * Menu item that the main menu selects when rebuilt. It also remembers which new-game item was
    * chosen, so 19001 can resume that choice after the overwrite question; it becomes 9 whenever a
    * saved game exists.
    */
   private int selectedMode = 1;
   /**
    * Reveal stage of the results page, stepped from 0 to 6 every 1750 ms. Keys are ignored on that
    * page until it reaches 6.
    */
   private int stageIndex;
   /**
    * Milliseconds the camera keeps turning toward a boarding passenger before the player is moved
    * on regardless. onPickup sets it to 4000.
    */
   private int boardingTimeout;
   /**
    * Set when the back action is pressed while driving. keyReleased pauses only if this is set, so
    * a release whose press was not seen here does nothing.
    */
   private boolean pauseRequested;
   /**
    * Action and frameTime of the previous key press, compared to detect a repeat of the same
    * action within 500 ms.
    */
   private int lastAction;
   private int lastKeyTime;
   /**
    * Next initState phase while loading. Phase 0 runs on entering state 1, phases 1 to 10 run in
    * state 2, and phase 6 steps it back to retry. States 4 and 5 reuse it as their own step
    * counter.
    */
   private int introFrame;
   /**
    * Heights of the top bar sprite (animation 4) and the soft-key sprite (animation 9), measured
    * in initState phase 0. Text areas and menu positions are laid out around them.
    */
   private int topMargin;
   private int bottomMargin;
   private MenuLayout menu;
   private Dialog dialog;
   private Image splashImage;
   /**
    * String ids of the soft-key labels painted by paintOverlay, or -1 for none. softKeyCode turns
    * the label into the action a soft-key press performs.
    */
   private int leftSoftKey;
   private int rightSoftKey;
   private TaxiWorld world;
   public GameScene scene;
   private RideController player;
   private WrappedText infoPanel;
   private NameEntry nameEntry;
   // fare markers of waiting customers, by car index
   final Hashtable markers = new Hashtable();
   /**
    * Countdown before a deferred school message appears, and the message that is waiting.
    * showSchoolMessage treats a delayedMessage of -1 as nothing waiting.
    */
   private int messageDelay;
   private int delayedMessage;
   /**
    * Last school message shown. A resume from pause rebuilds it, and releasing action 15 while
    * driving shows it again.
    */
   private int lastSchoolMessage;
   private boolean stageDone;
   /**
    * Milliseconds since the last entry into state 6 or 7, advanced by every update.
    */
   private long elapsedTime = 0L;
   private int frameCount = 0;
   private Font2 fontTitle;
   private Font2 fontBody;
   private Font2 fontMedium;
   private AnimatedSprite mainSprites;
   private AnimatedSprite driverSprites;
   /**
    * Turned on in start when the Demomode property exists. Once demoTimerRunning is set,
    * demoTimeLeft (120000 ms) counts down. After that, demoOver makes every setState go to state
    * 11.
    */
   private boolean demoMode = false;
   private int demoTimeLeft = 120000;
   /**
    * Launch counter that is saved only in demo mode. initState phase 0 increments it and ends the
    * demo once it exceeds 3.
    */
   private int savedFlag = 0;
   private boolean demoTimerRunning = false;
   private boolean demoOver = false;
   /**
    * Becomes 1 when Demomode is wap and Demomode-Url supplies demoUrl. The demo page then offers a
    * soft key that opens that URL.
    */
   private int demoUrlFlag = 0;
   private String demoUrl = null;
   /**
    * Raised while the info panel of pages 5, 8, 9 and 11 paints, and lowered again afterwards.
    */
   public static boolean centerText = false;
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static boolean inGameMenu = false;
   /**
    * Music volume derived from settings[3] as (4 - value) * 33, so values 1, 2 and 3 give 99, 66
    * and 33.
    */
   public static int soundVolume = 66;
   /**
    * Makes playMusic restart its track even when that track is already playing; set after a volume
    * change.
    */
   private boolean forceSound = false;
   /**
    * Answer from the startup prompt in state 0. Once the saved settings are loaded, it overrides
    * both sound settings.
    */
   private boolean soundEnabled = false;
   /**
    * Track last requested from playMusic, or -1 after stopMusic.
    */
   private int currentSound = -1;
   /**
    * Counts initState calls, retries included. The splash's progress bar fills to loadTicks / 426
    * of its inner width.
    */
   private int loadTicks = 0;
   /**
    * Saved options. [0] sets the player's base time to value * 5000 + 35000 ms, [1] spawns value *
    * 5 + 5 taxis, [2] and [3] are the two sound sliders with music following [3], [4] switches
    * vibration, and [5] becomes 1 once school message 21 has been shown.
    */
   private int[] settings = new int[8];
   // four tables of ten 8-byte entries: little-endian score followed by a three-letter name
   private byte[] records = new byte[320];
   private MainCanvas host;
   /**
    * Scratch rectangle shared by layout and drawing. Each user sets it before use, and it is
    * handed to WrappedText and NameEntry as their area.
    */
   private Rect clipRect = new Rect();
   /**
    * Current chase-camera yaw and pitch in 16.16 fixed-point degrees. The pitch carries an offset
    * of 23265280 (355 × 65536) over the world's own pitch.
    */
   private int cameraYaw;
   private int cameraPitch;
   /**
    * Last computed view direction, and the eye position in physics coordinates; getViewDir and
    * getEyePos return these.
    */
   private Vec3 viewDir = new Vec3();
   private Vec3 eyePos = new Vec3();
   /**
    * Angles the camera moves toward. yawRate and pitchRate are the per-millisecond steps used
    * whenever cameraMode is not 0.
    */
   private int targetYaw;
   private int targetPitch;
   private int yawRate;
   private int pitchRate;
   /**
    * 0 chases the taxi with eased motion, 1 moves linearly to a set target, and 2 keeps the
    * current angles as the target.
    */
   private int cameraMode;

   public static int getState() {
      return state;
   }

   final RideController getPlayer() {
      return this.player;
   }

   final GameScene getScene() {
      return this.scene;
   }

   final TaxiWorld getWorld() {
      return this.world;
   }

   final int getScreenWidth() {
      return MainCanvas.getScreenWidth();
   }

   final int getScreenHeight() {
      return MainCanvas.getScreenHeight();
   }

   /**
    * Enters newState and does that state's one-time setup, recording the previous state in
    * prevState and the switch time in stateChangeTime. Once a demo has ended, every request is
    * turned into state 11, so no path leads off the demo page.
    */
   final void setState(int newState) {
      int prev = state;
      if(this.demoMode && this.demoOver) {
         newState = 11;
      }

      state = newState;
      this.prevState = prev;
      this.stateChangeTime = this.frameTime;
      // setState raises inGameMenu on entering state 8 and lowers it on entering any other state.
      // Direct assignments to state elsewhere do not touch it.
      if(state == 8) {
         inGameMenu = true;
      } else {
         inGameMenu = false;
      }

      switch(state) {
      case 0:
         this.introFrame = 0;
         return;
      case 1:
         // The strings are loaded first so that phase 0 can build its dialog with text. introFrame
         // moves from 0 to 1 here, so state 2 continues from phase 1.
         GameResources.loadStrings();
         this.initState(this.introFrame++);
         return;
      case 2:
         // loadStep 0 selects image 270, 1 selects 271, and anything else selects 272.
         switch(this.loadStep) {
         case 0:
            this.splashImage = GameResources.loadImage(270, false);
            break;
         case 1:
            this.splashImage = GameResources.loadImage(271, false);
            break;
         default:
            this.splashImage = GameResources.loadImage(272, false);
         }

         // Each splash image is held for 2000 ms before update may advance it.
         this.stateTimer = 2000;
         ++this.loadStep;
         return;
      case 3:
         // In demo mode, reaching the menus starts the 120-second countdown.
         if(this.demoMode) {
            this.demoTimerRunning = true;
         }

         this.dialog.clear();
         this.splashImage = GameResources.loadImage(273, false);
         // The pause menu switches the renderers to fontMedium, so every return to the front end
         // sets them back to fontBody.
         this.menu.setRenderers(this.fontBody, this.fontBody);
         this.setSoftKeys(127, 128);
         this.setScreen(0);
         this.playMusic(0);
         return;
      case 4:
         return;
      case 5:
         this.introFrame = 0;
         this.player.reset();
         this.world.resetCars();
         return;
      case 6:
         // A return from pause skips this setup so the swing resumes where it was. A fresh entry
         // puts the player in state 1 and starts the camera on the far side of its target.
         if(prev != 8) {
            this.player.setState(1);
            this.setCameraTarget(this.world.getCamera().getBaseAngle(), this.world.getCamera().getPitch() + 23265280);
            // The start yaw is the target plus 180 degrees plus one unit, normalized.
            // interpolateAngle therefore sees a gap of 11796479 and turns in the positive
            // direction. For example, a target of 90 degrees (5898240) starts the camera at
            // 17694721.
            int yaw = this.targetYaw + 11796480 + 1;
            int pitch = this.targetPitch;

            for(; yaw >= 23592960; yaw -= 23592960) {
               ;
            }

            for(; yaw < 0; yaw += 23592960) {
               ;
            }

            this.cameraYaw = yaw;

            for(; pitch >= 23592960; pitch -= 23592960) {
               ;
            }

            for(; pitch < 0; pitch += 23592960) {
               ;
            }

            this.cameraPitch = pitch;
            // Sets the initial view direction the way updateCamera does, so getViewDir is valid
            // before the first swing frame.
            this.viewDir.x = GameResources.sin(GameResources.fixedMul(this.cameraYaw, 1144));
            this.viewDir.y = 0;
            this.viewDir.z = GameResources.cos(GameResources.fixedMul(this.cameraYaw, 1144));
            int angle = GameResources.fixedMul(this.cameraPitch, 1144);
            int cos = GameResources.cos(angle);
            this.viewDir.x = GameResources.fixedMul(-this.viewDir.x, cos);
            this.viewDir.y = GameResources.sin(angle);
            this.viewDir.z = GameResources.fixedMul(-this.viewDir.z, cos);
            // Linear rates: yaw moves 4000 units per ms, so the half turn of 11796479 takes about
            // 2949 ms, and pitch moves 125 units per ms.
            this.setCameraRate(4000, 125);
            this.cameraMode = 1;
            this.world.getMap().reset();
            // Player mode 2 spawns no extra taxis and selects the car that findCarIndex(0)
            // returns. Other modes spawn settings[1] * 5 + 5 taxis, for example 10 for setting 1.
            if(this.player.getMode() == 2) {
               this.player.selectCar(this.world.findCarIndex(0));
               this.world.spawnTaxis(0);
            } else {
               this.world.spawnTaxis(this.settings[1] * 5 + 5);
            }

            this.playMusic(1);
            this.elapsedTime = 0L;
            return;
         }
         break;
      case 7:
         // Only mode 2 gets the left label 136, which softKeyCode maps to action 15 to repeat the
         // last school message.
         if(this.player.getMode() == 2) {
            this.setSoftKeys(136, 130);
         } else {
            this.setSoftKeys(-1, 130);
         }

         // Arriving from the swing hands the camera to chase mode and moves the player to state 2.
         // Returning from pause only clears the physics input that was held when play stopped.
         if(prev == 6) {
            this.cameraMode = 0;
            this.player.setState(2);
         } else if(prev == 8) {
            this.world.getCamera().clearInput();
         }

         this.elapsedTime = 0L;
         return;
      case 8:
         this.setSoftKeys(127, 131);
         this.stopMusic();
         this.menu.setRenderers(this.fontMedium, this.fontMedium);
         this.setScreen(4);
         this.dialog.clear();
         return;
      case 9:
         this.setSoftKeys(-1, 135);
         // A school dialog opened while the player waits in state 8 releases the player to state 2
         // under the chase camera.
         if(this.player.getState() == 8) {
            this.cameraMode = 0;
            this.player.setState(2);
            return;
         }
         break;
      case 10:
      case 11:
         // The demo page can be reached from initState phase 0, before phase 2 has built the menu,
         // so the menu is built here on demand.
         if(this.menu == null) {
            this.initState(2);
         }

         if(this.dialog != null) {
            this.dialog.clear();
         }

         this.setScreen(11);
         return;
      case 100:
         if(this.dialog != null) {
            this.dialog.clear();
         }

         // Clears the pending key so the prompt polled in this state does not read the key that
         // led here.
         MainCanvas.currentKey = 0;
         return;
      case 101:
         MainCanvas.currentKey = 0;
      }

   }

   /**
    * Plays sound 0 or 1 looped (loop count -1), used for the menus and for driving respectively,
    * unless settings[3] is 0. A track that is already playing is left alone unless forceSound asks
    * for a restart, and any other sound number stops all sounds.
    */
   private void playMusic(int sound) {
      if(this.currentSound != sound) {
         this.currentSound = sound;
      }

      if(sound >= 0 && sound < 2) {
         if(this.settings[3] == 0) {
            return;
         }

         if(!MainCanvas.isPlaying(sound) || this.forceSound) {
            MainCanvas.stopSounds();
            MainCanvas.startSound(sound, -1);
            this.forceSound = false;
         }
      } else {
         MainCanvas.stopSounds();
      }

   }

   /**
    * Stops every sound and forgets the current track, so the next playMusic call starts fresh.
    */
   private void stopMusic() {
      MainCanvas.stopSounds();
      this.currentSound = -1;
   }

   public GameController(MainCanvas canvas) {
      this.host = canvas;
   }

   /**
    * Must run once before the first update. It seeds frameTime from the tick source, loads the
    * fonts, opens the startup prompt (state 0) and reads the demo properties.
    */
   public final void start() {
      int now = this.frameTime;
      this.frameTime = GameResources.getTicks();
      this.frameStep = this.frameTime - now;
      // Fonts 256 and 258 are loaded without keeping the result; this class uses only the three
      // fonts it stores.
      GameResources.loadFont(256, -1, 257, true);
      this.fontBody = GameResources.loadFont(263, -1, 265, true);
      this.fontMedium = GameResources.loadFont(264, -1, 265, true);
      GameResources.loadFont(258, -1, 259, true);
      this.fontTitle = GameResources.loadFont(274, -1, 275, true);
      CrashReporter.init(240, 320);
      this.setState(0);
      String demo;
      if((demo = ((MIDlet)MainCanvas.midlet).getAppProperty("Upsell-Function")) != null) {
         demo.compareTo("static");
      }

      demo = ((MIDlet)MainCanvas.midlet).getAppProperty("Demomode");
      // Any value of Demomode turns demo mode on. The URL link additionally needs the value wap
      // and a Demomode-Url property.
      if(demo == null) {
         this.demoMode = false;
      } else {
         this.demoMode = true;
      }

      if(demo != null && demo.compareTo("wap") == 0) {
         this.demoUrl = ((MIDlet)MainCanvas.midlet).getAppProperty("Demomode-Url");
         if(this.demoUrl != null) {
            this.demoUrlFlag = 1;
         }
      }

   }

   /**
    * Runs one step of game set-up per call so the splash can repaint between steps. Phases must
    * run in order because later ones use objects made earlier: 3 makes the player, 4 the world
    * around it, 5 the scene, 7 and 8 wire them together, and 9 reads the world's camera. Phase 0
    * builds the shared dialog and phase 2 the menu.
    */
   private void initState(int phase) {
      ++this.loadTicks;
      switch(phase) {
      case 0:
         this.mainSprites = GameResources.loadFrameSet(266, -1, 267, false);
         this.driverSprites = GameResources.loadFrameSet(268, -1, 269, false);
         this.mainSprites.setAnimation(4);
         // Measures the top-bar and soft-key sprite heights once, for every later layout.
         this.topMargin = this.mainSprites.getHeight();
         this.mainSprites.setAnimation(9);
         this.bottomMargin = this.mainSprites.getHeight();
         this.dialog = new Dialog();
         this.dialog.setBackground(this, this.mainSprites, 1, 3, 3);
         this.dialog.setScroll(0, 0);
         // The dialog sits at 7/8 of the screen width and at the bottom edge; on a 240-pixel
         // screen, x = 240 - 30 = 210.
         this.dialog.setPosition(-(MainCanvas.getScreenWidth() >> 3) + MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
         this.dialog.setFocus(-1, -1);
         this.dialog.setSelection(11, -1, -1);
         this.dialog.setCornerIcons(23, 24);
         this.dialog.setFonts(this.fontBody, this.fontBody);
         this.dialog.setOpen(true);
         this.dialog.setPadding(5);
         this.dialog.setMargins(5, 14);
         this.dialog.setGap(2);
         this.dialog.setSpacing(2, 2);
         this.dialog.setWeights(1, 1);
         // Every demo launch counts, and from the fourth launch the demo page is shown at once.
         if(this.demoMode) {
            ++this.savedFlag;
         }

         if(this.demoMode && this.savedFlag > 3) {
            this.demoOver = true;
            this.setState(11);
         } else {
            this.showConfirmDialog(18000);
         }

         // Until school message 21 has set settings[5], the main menu opens with item 3 selected,
         // which starts player mode 2.
         if(this.settings[5] == 0) {
            this.selectedMode = 3;
            return;
         }
         break;
      case 1:
         return;
      case 2:
         this.menu = new MenuLayout();
         this.menu.allocateItems(11);
         this.menu.setIconSet(this.mainSprites);
         this.menu.setIconIds(0, 1);
         this.menu.setScrollIconIds(23, 24);
         this.menu.setListener(this);
         this.menu.setTitleIconIds(11, -1, -1);
         this.menu.setSpacing(2, 2, 5);
         this.menu.setWrapping(true, true);
         this.menu.setRenderers(this.fontBody, this.fontBody);
         return;
      case 3:
         this.player = new RideController();
         // Example: setting 3 gives 3 * 5000 + 35000 = 50000.
         this.player.setBaseTime(this.settings[0] * 5000 + 35000);
         return;
      case 4:
         this.world = new TaxiWorld();
         this.world.init(this, this.player);
         return;
      case 5:
         this.scene = new GameScene();
         this.scene.setGame(this);
         return;
      case 6:
         // initScene may need several calls. Stepping introFrame back makes state 2 run phase 6
         // again on the next frame, and each retry still adds to loadTicks.
         if(!this.scene.initScene(this.world)) {
            --this.introFrame;
            return;
         }
         break;
      case 7:
         this.scene.setPlayer(this.player);
         this.scene.setFont(this.fontTitle);
         return;
      case 8:
         this.player.bind(this.host, this, this.world, this.scene);
         this.player.setPhysics(this.world.getCamera());
         return;
      case 9:
         // The camera starts exactly at its chase target, so the first driving frame does not
         // swing.
         this.cameraYaw = this.world.getCamera().getBaseAngle();
         this.cameraPitch = this.world.getCamera().getPitch() + 23265280;
         this.cameraMode = 0;
         this.targetPitch = this.cameraPitch;
         this.targetYaw = this.cameraYaw;
         // Fills sound slots 0 and 1, which playMusic plays; state 5 may later replace slot 1.
         MainCanvas.loadSound(0, 770);
         MainCanvas.loadSound(1, 768);
      }

   }

   /**
    * Paints the framed background of the front-end pages. It tiles a top bar and a bottom bar
    * across the width, then, clipped to the band between them, a column of right-edge tiles and
    * fill tiles laid right to left. The do-while loops draw at least one tile even if one sprite
    * spans the whole width.
    */
   private void drawFrameLayout(Painter g) {
      this.mainSprites.setAnimation(4);
      int bh = this.mainSprites.getHeight();
      int x = 0;

      do {
         this.mainSprites.paint(g, x, 0);
         x += this.mainSprites.getWidth();
      } while(x < MainCanvas.getScreenWidth());

      this.mainSprites.setAnimation(5);
      int fh = this.mainSprites.getHeight();
      x = 0;
      int bottomY = MainCanvas.getScreenHeight() - fh;

      do {
         this.mainSprites.paint(g, x, bottomY);
         x += this.mainSprites.getWidth();
      } while(x < MainCanvas.getScreenWidth());

      // The clip keeps partial side and fill tiles from overdrawing the two bars.
      this.clipRect.set(0, bh, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight() - fh - bh);
      g.pushClip();
      g.setClip(this.clipRect);
      this.mainSprites.setAnimation(3);
      int rw = this.mainSprites.getWidth();
      int rightX = MainCanvas.getScreenWidth() - rw;
      int y = bh;

      do {
         this.mainSprites.paint(g, rightX, y);
         y += this.mainSprites.getHeight();
      } while(y < MainCanvas.getScreenHeight() - fh);

      this.mainSprites.setAnimation(2);
      // One extra column covers the partial tile at the left edge. With a 240-pixel screen, a
      // 16-pixel edge tile and 32-pixel fill tiles, cols = 1 + 224 / 32 = 8, starting at x = 192
      // and ending at x = -32.
      int cols = 1 + (MainCanvas.getScreenWidth() - rw) / this.mainSprites.getWidth();
      int cw = this.mainSprites.getWidth();
      y = bh;

      do {
         x = MainCanvas.getScreenWidth() - rw - cw;

         for(int col = 0; col < cols; ++col) {
            this.mainSprites.paint(g, x, y);
            x -= cw;
         }

         y += this.mainSprites.getHeight();
      } while(y < MainCanvas.getScreenHeight() - fh);

      g.popClip();
   }

   /**
    * Receives ids sent back by menus and dialogs. Type 4 carries option-slider values, type 2 help
    * items whose page text is swapped, and type 0 chosen items and dialog buttons. Each type 0 id
    * changes settings, rebuilds a page through setScreen, opens a confirmation dialog or changes
    * state.
    */
   final void onCommand(int type, int id, int value) {
      if(type == 4) {
         switch(id) {
         case 30:
            // Updates the player's base time together with the stored setting, so the change
            // applies to the next game.
            this.player.setBaseTime(value * 5000 + 35000);
            this.settings[0] = value;
            return;
         case 31:
            this.settings[1] = value;
            return;
         case 32:
            this.settings[3] = value;
            // Sound stays enabled while either sound slider is nonzero.
            MainCanvas.setSoundEnabled(this.settings[2] != 0 || this.settings[3] != 0);
            if(this.settings[3] == 0) {
               this.stopMusic();
               this.musicPreviewTimer = 0;
               return;
            }

            // Example: slider value 1 gives (4 - 1) * 33 = 99.
            soundVolume = (4 - this.settings[3]) * 33;
            this.forceSound = true;
            this.playMusic(0);
            // From the pause menu the new volume plays for 1500 ms and update's timer then stops
            // it. On the options page the music keeps playing.
            if(state == 8) {
               this.musicPreviewTimer = 1500;
               return;
            }

            this.musicPreviewTimer = 0;
            return;
         case 33:
            this.settings[2] = value;
            MainCanvas.setSoundEnabled(this.settings[2] != 0 || this.settings[3] != 0);
            return;
         case 34:
            this.settings[4] = value;
            // A 500 ms buzz confirms that vibration was switched on.
            MainCanvas.setVibrationEnabled(this.settings[4] != 0);
            if(MainCanvas.isVibrationEnabled()) {
               MainCanvas.vibrate(500);
            }
         }
      } else if(type == 2) {
         switch(id) {
         case 801:
         case 802:
         case 803:
         case 804:
         case 805:
         case 807:
         case 808:
         case 809:
         case 810:
         case 811:
            // Ids 807 to 811 are the pause-menu copies of 801 to 805. Subtracting 6 maps both sets
            // onto string ids 56 to 60; for example, 809 becomes 803, which gives 803 + 56 - 801 =
            // 58.
            if(id > 805) {
               id -= 6;
            }

            // Text area starting 48 pixels down and leaving 96 pixels for the title and menu; on
            // 240 × 320 it is 232 × 224.
            this.clipRect.set(4, 48, MainCanvas.getScreenWidth() - 8, MainCanvas.getScreenHeight() - 64 - 32);
            this.infoPanel = new WrappedText(this.fontBody, GameResources.getString(id + 56 - 801), this.clipRect, this.mainSprites, 23, 24, 0, 0);
         }
      } else {
         if(type != 0) {
            return;
         }

         // Ids 5120 to 5142 are school dialog buttons that chain to message id - 5120; for
         // example, 5127 opens message 7.
         if(id >= 5120 && id < 5143) {
            this.showSchoolMessage(id - 5120);
            return;
         }

         switch(id) {
         case -10:
            this.setScreen(11);
            return;
         case -9:
            this.setScreen(8);
            return;
         case 0:
            // Items 0 to 2 start new games. While a saved game exists (item 9 is on the menu),
            // they first ask whether to overwrite it, and 19001 resumes the choice kept in
            // selectedMode.
            this.selectedMode = 0;
            if(this.menu.containsId(9)) {
               this.showConfirmDialog(19000);
               return;
            }

            this.player.setMode(0);
            this.world.getCamera().setMode(0);
            this.setState(5);
            return;
         case 1:
            this.selectedMode = 1;
            if(this.menu.containsId(9)) {
               this.showConfirmDialog(19000);
               return;
            }

            this.player.setMode(0);
            this.setScreen(1);
            return;
         case 2:
            this.selectedMode = 2;
            if(this.menu.containsId(9)) {
               this.showConfirmDialog(19000);
               return;
            }

            this.setScreen(2);
            return;
         // Item 3 starts player mode 2 at once, with camera mode 0.
         case 3:
            this.player.setMode(2);
            this.world.getCamera().setMode(0);
            this.setState(5);
            return;
         case 4:
            this.setScreen(3);
            return;
         case 5:
            this.setScreen(6);
            return;
         case 6:
            // Saves the settings before exiting, so options and scores persist.
            CrashReporter.reset();
            CrashReporter.attach(MainCanvas.midlet);
            this.saveSettings();
            this.host.exitGame();
            return;
         case 7:
            this.setScreen(5);
            return;
         case 8:
            this.showConfirmDialog(16000);
            return;
         // Player mode 3 makes state 5 read the saved game before driving starts.
         case 9:
            this.player.setMode(3);
            this.setState(5);
            return;
         // Ids 10 to 13 become world camera modes 0 to 3, then loading starts.
         case 10:
         case 11:
         case 12:
         case 13:
            this.world.getCamera().setMode(id - 10);
            this.setState(5);
            return;
         // Back from the car page returns to the time-limit page in the timed mode and to the main
         // menu otherwise.
         case 14:
            if(this.player.getMode() == 1) {
               this.setScreen(2);
               return;
            }

            this.setScreen(0);
            return;
         // value is the time limit in ms given to addItem on page 2: 180000, 300000 or 600000.
         case 20:
         case 21:
         case 22:
            this.player.setMode(1);
            this.player.setTimeLimit(value);
            this.setScreen(1);
            return;
         case 23:
            this.setScreen(0);
            this.menu.selectItem(2);
            return;
         case 36:
            this.showConfirmDialog(17000);
            return;
         case 37:
            this.setScreen(0);
            this.menu.selectItem(4);
            return;
         case 40:
            this.playMusic(1);
            this.musicPreviewTimer = 0;
            // Resuming a pause that interrupted a school dialog rebuilds that dialog from
            // lastSchoolMessage, with the same strings and button as showSchoolMessage, and
            // returns to state 9 instead of driving.
            if(state == 8 && this.prevState == 9) {
               int r = this.lastSchoolMessage;
               this.dialog.clear();
               this.dialog.setPosition(-(MainCanvas.getScreenWidth() >> 3) + MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight() - (MainCanvas.getScreenHeight() >> 2));
               this.dialog.setTitle(GameResources.getString(r + 151));
               this.dialog.setSubtitle(GameResources.getString(r + 174));
               int cmd = 40;
               if(r == 6) {
                  cmd = 5127;
               } else if(r == 5) {
                  cmd = 5200;
               }

               this.dialog.addButton(0, cmd, -1);
               this.dialog.setDefaultId(cmd);
               this.dialog.layout();
               this.setState(9);
               return;
            }

            // A player still in state 1 paused during the swing, so the swing resumes; setState(6)
            // skips its setup because the previous state is 8.
            if(this.player.getState() == 1) {
               this.setState(6);
               return;
            }

            this.setState(7);
            return;
         case 41:
            // Opens help from the pause menu by assigning state directly, so none of setState's
            // entry work for state 3 runs and the 250 ms key guard is not restarted. Ids 806 to
            // 811 come back to state 8 the same way.
            this.setScreen(81);
            state = 3;
            return;
         case 42:
            this.showConfirmDialog(20000);
            return;
         case 50:
            this.infoPanel = null;
            this.setScreen(0);
            this.menu.setWrapping(true, true);
            this.menu.selectItem(7);
            return;
         case 60:
         case 61:
         case 62:
         case 63:
            return;
         case 64: {
            int select = 0;
            // Item 5 is selected again only when the high-score page was opened from the main
            // menu. Arrivals from results or name entry fall back to selectedMode.
            if(this.prevSubState == 0) {
               select = 1;
            }

            this.menu.setWrapping(true, true);
            this.setScreen(0);
            if(select != 0) {
               this.menu.selectItem(5);
            }

            return;
         }
         case 70:
            // A score that earns a row goes to name entry; otherwise the high-score page is shown
            // directly.
            if(this.getRank(this.player.getMoney()) >= 0) {
               this.setScreen(10);
               return;
            }

            this.setScreen(6);
            return;
         case 110:
            this.infoPanel = null;
            this.setScreen(0);
            this.menu.setWrapping(true, true);
            this.menu.selectItem(-10);
            return;
         case 112:
         case 16001:
            // Both ids lead to the exit prompt.
            this.setState(100);
            return;
         case 800:
         case 801:
         case 802:
         case 803:
         case 804:
         case 805:
            this.infoPanel = null;
            this.setScreen(0);
            this.menu.setWrapping(true, true);
            this.menu.selectItem(-9);
            return;
         case 806:
         case 807:
         case 808:
         case 809:
         case 810:
         case 811:
            this.infoPanel = null;
            this.setScreen(4);
            this.menu.setWrapping(true, true);
            this.menu.selectItem(41);
            state = 8;
            return;
         case 900:
            this.infoPanel = null;
            this.menu.setWrapping(true, true);
            this.setScreen(0);
            this.menu.selectItem(6);
            return;
         case 1000: {
            this.menu.setWrapping(true, true);
            this.setScreen(6);
            // Table 0 holds mode 0 scores and tables 1 to 3 hold the 180000, 300000 and 600000 ms
            // limits of mode 1. Other modes leave slot at -1, so nothing is stored.
            int slot = -1;
            if(this.player.getMode() == 1) {
               switch(this.player.getTimeLimit()) {
               case 180000:
                  slot = 1;
                  break;
               case 300000:
                  slot = 2;
                  break;
               case 600000:
                  slot = 3;
               }
            } else if(this.player.getMode() == 0) {
               slot = 0;
            }

            int score = this.player.getMoney();
            if(slot >= 0 && slot < 4) {
               int base = slot * 80;
               int index = -1;

               // The new score goes above the first row it strictly beats, so a tie stays below
               // the older entry.
               for(int i = 0; i < 10; ++i) {
                  if(score > this.getRecordScore(slot, i)) {
                     index = i;
                     break;
                  }
               }

               if(index > -1 && index < 10) {
                  // Moves rows index to 8 down one row, dropping row 9. For example, slot 2 with
                  // index 3 copies rows 8→9 down to 3→4 inside bytes 160 to 239, and the new entry
                  // starts at 160 + 24 = 184.
                  for(int i = 9; i > index; --i) {
                     for(int j = 0; j < 8; ++j) {
                        this.records[base + (i << 3) + j] = this.records[base + (i - 1 << 3) + j];
                     }
                  }

                  int entry = base + (index << 3);
                  // Stores the score little-endian, the byte order getRecordScore reads back.
                  this.records[entry] = (byte)score;
                  this.records[entry + 1] = (byte)(score >>> 8);
                  this.records[entry + 2] = (byte)(score >>> 16);
                  this.records[entry + 3] = (byte)(score >>> 24);
                  // Up to three bytes of the entered name follow the score. A shorter name has the
                  // remaining bytes zeroed from the end; a length of 1 clears offsets +6 and +5.
                  if(this.nameEntry.getName() != null) {
                     int length = this.nameEntry.getName().length();
                     if(length > 3) {
                        length = 3;
                     }

                     System.arraycopy(this.nameEntry.getName().getBytes(), 0, this.records, base + (index << 3) + 4, length);
                     if(length < 3) {
                        for(int i = 0; i < 3 - length; ++i) {
                           this.records[base + (index << 3) + 4 + 3 - 1 - i] = 0;
                        }
                     }
                  }
               }
            }

            // Drops the name entry so the next results screen builds a fresh one.
            this.nameEntry = null;
            return;
         }
         // Button of school message 5: it leaves to the main menu.
         case 5200:
            this.dialog.clear();
            this.setState(3);
            return;
         case 16002:
            this.dialog.clear();
            return;
         case 17001:
            // Zeroes all four score tables, then falls through to close the dialog. The tables
            // reach storage at the next saveSettings.
            for(int i = 0; i < 320; ++i) {
               this.records[i] = 0;
            }
         case 17002:
            this.dialog.clear();
            return;
         case 18001:
            return;
         case 18002:
         case 18003:
            return;
         case 19001:
            // Confirming the overwrite deletes the old save, then continues with the new-game
            // choice stored in selectedMode.
            GameResources.deleteRecordStore("cynolia_savegame.dat");
            if(this.selectedMode == 0) {
               this.player.setMode(0);
               this.world.getCamera().setMode(0);
               this.setState(5);
               this.dialog.clear();
               return;
            }

            if(this.selectedMode == 1) {
               this.player.setMode(0);
               this.setScreen(1);
               this.dialog.clear();
               return;
            }

            if(this.selectedMode == 2) {
               this.setScreen(2);
            }

            this.dialog.clear();
            return;
         case 19002:
            this.dialog.clear();
            return;
         case 20001:
            this.setState(3);
            return;
         case 20002:
            this.dialog.clear();
            return;
         default:
            return;
         }
      }

   }

   /**
    * Rebuilds the shared menu for one page and sets its soft-key labels. The ids given to addItem
    * come back to onCommand when chosen, and setBackId names the id the back action sends. The
    * previous page is kept in prevSubState.
    */
   final void setScreen(int screen) {
      this.prevSubState = this.subState;
      this.subState = screen;
      this.menu.setTransition(MenuLayout.TRANSITION_SLIDE, 1000, 250, true);
      switch(screen) {
      case 0:
         this.setSoftKeys(127, 129);
         this.menu.clearItems();
         this.menu.setMode(MenuLayout.MODE_HORIZONTAL_DISJOINT);
         // A saved game adds the continue item (9) and makes it the item selected below.
         if(GameResources.recordExists("cynolia_savegame.dat")) {
            this.menu.addItem(2, 9, 22, 0, 0, 0);
            this.selectedMode = 9;
         }

         this.menu.addItem(2, 1, 13, 0, 0, 0);
         // Item 2 is left out in demo mode, and the demo page item (-10) is added only in demo
         // mode.
         if(!this.demoMode) {
            this.menu.addItem(2, 2, 14, 0, 0, 0);
         }

         this.menu.addItem(2, 3, 15, 0, 0, 0);
         this.menu.addItem(2, 6, 18, 0, 0, 0);
         this.menu.addItem(2, 4, 16, 0, 0, 0);
         this.menu.addItem(2, 5, 17, 0, 0, 0);
         this.menu.addItem(2, -9, 19, 0, 0, 0);
         this.menu.addItem(2, 7, 20, 0, 0, 0);
         if(this.demoMode) {
            this.menu.addItem(2, -10, 23, 0, 0, 0);
         }

         this.menu.addItem(2, 8, 21, 0, 0, 0);
         this.menu.setBackId(8);
         // Horizontal pages put a 55-pixel-high strip, 32 pixels narrower than the screen, centred
         // 48 pixels above the bottom.
         this.menu.setPosition(MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() - 48);
         this.menu.setSize(MainCanvas.getScreenWidth() - 32, 55);
         this.menu.setOffset(0, 0);
         this.menu.setCompact(false);
         this.menu.layout();
         this.menu.selectItem(this.selectedMode);
         return;
      case 1:
         this.setSoftKeys(127, 128);
         this.menu.clearItems();
         this.menu.setMode(MenuLayout.MODE_HORIZONTAL_DISJOINT);
         this.menu.addItem(2, 10, 25, 0, 0, 0);
         this.menu.addItem(2, 11, 26, 0, 0, 0);
         this.menu.addItem(2, 12, 27, 0, 0, 0);
         this.menu.addItem(2, 13, 28, 0, 0, 0);
         this.menu.setBackId(14);
         this.menu.setPosition(MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() - 48);
         this.menu.setSize(MainCanvas.getScreenWidth() - 32, 55);
         this.menu.setOffset(0, 0);
         this.menu.setCompact(false);
         this.menu.layout();
         // In demo mode the car page calls handleAction(0) straight away, and any exception from
         // it is ignored.
         if(this.demoMode) {
            try {
               this.menu.handleAction(0);
               return;
            } catch (Exception e) {
               return;
            }
         }
         break;
      case 2:
         this.setSoftKeys(127, 128);
         this.menu.clearItems();
         this.menu.setMode(MenuLayout.MODE_VERTICAL);
         // The last addItem argument is the time limit in ms, which onCommand receives as value.
         this.menu.addItem(2, 20, 30, 0, 0, 180000);
         this.menu.addItem(2, 21, 31, 0, 0, 300000);
         this.menu.addItem(2, 22, 32, 0, 0, 600000);
         this.menu.addItem(2, 23, 33, 0, 0, 0);
         this.menu.setBackId(23);
         this.menu.setPosition(MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() >> 1);
         this.menu.setSize(MainCanvas.getScreenWidth() - 8, MainCanvas.getScreenHeight() - 64);
         this.menu.setOffset(0, 0);
         this.menu.setCompact(false);
         this.menu.layout();
         return;
      case 3:
         this.setSoftKeys(127, 128);
         this.menu.clearItems();
         this.menu.setMode(MenuLayout.MODE_VERTICAL);
         // The sliders show and change settings[0], [1], [3] and [4]; onCommand stores each new
         // value.
         this.menu.addItem(4, 30, 35, 99, 8, this.settings[0]);
         this.menu.addItem(4, 31, 36, 96, 3, this.settings[1]);
         this.menu.addItem(4, 32, 37, 225, 4, this.settings[3]);
         this.menu.addItem(4, 34, 39, 92, 2, this.settings[4]);
         this.menu.addItem(2, 36, 41, 0, 0, 0);
         this.menu.addItem(2, 37, 42, 0, 0, 0);
         this.menu.setBackId(37);
         this.menu.setPosition(MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() >> 1);
         this.menu.setSize(MainCanvas.getScreenWidth() - 8, MainCanvas.getScreenHeight() - 64);
         this.menu.setOffset(0, 0);
         this.menu.setCompact(false);
         this.menu.layout();
         return;
      case 4:
         this.setSoftKeys(127, 131);
         this.menu.setRenderers(this.fontMedium, this.fontMedium);
         this.menu.clearItems();
         this.menu.setMode(MenuLayout.MODE_VERTICAL);
         this.menu.addItem(2, 40, 44, 0, 0, 0);
         this.menu.addItem(4, 32, 37, 225, 4, this.settings[3]);
         this.menu.addItem(4, 34, 39, 92, 2, this.settings[4]);
         this.menu.addItem(2, 41, 45, 0, 0, 0);
         this.menu.addItem(2, 42, 46, 0, 0, 0);
         this.menu.setBackId(40);
         this.menu.setPosition(MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() >> 1);
         this.menu.setSize(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
         this.menu.setOffset(0, 0);
         this.menu.setCompact(false);
         this.menu.layout();
         return;
      case 5: {
         this.setSoftKeys(-1, 128);
         // Text runs from two lines below the top bar to four lines plus the taller bar above the
         // bottom. With topMargin 20, bottomMargin 30 and a 12-pixel font: y = 44 and height = 320
         // - 20 - 30 - 48 = 222.
         this.clipRect.set(4, this.topMargin + (this.fontBody.height << 1), MainCanvas.getScreenWidth() - 8, MainCanvas.getScreenHeight() - this.topMargin - Math.max(this.topMargin, this.bottomMargin) - (this.fontBody.height << 2));
         String s = GameResources.getString(63);
         int index;
         // the text may carry a "%s" placeholder for the application version
         if((index = s.indexOf("%s")) != -1) {
            s = s.substring(0, index) + MainCanvas.midlet.getAppProperty("MIDlet-Version") + s.substring(index + 2, s.length());
         }

         this.infoPanel = new WrappedText(this.fontBody, s, this.clipRect, this.mainSprites, 23, 24, 0, 0);
         this.menu.setWrapping(false, false);
         this.menu.clearItems();
         this.menu.setMode(MenuLayout.MODE_HORIZONTAL_DISJOINT);
         this.menu.setBackId(50);
         this.menu.setPosition(MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() - Math.max(this.topMargin, this.bottomMargin) - this.fontBody.height);
         this.menu.setSize(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
         this.menu.setOffset(0, 0);
         this.menu.setCompact(false);
         this.menu.layout();
         return;
      }
      case 6:
         this.setSoftKeys(-1, 128);
         this.menu.setWrapping(false, false);
         this.menu.clearItems();
         this.menu.setMode(MenuLayout.MODE_HORIZONTAL_DISJOINT);
         this.menu.addItem(2, 60, 107, 0, 0, 0);
         this.menu.addItem(2, 61, 108, 0, 0, 0);
         this.menu.addItem(2, 62, 109, 0, 0, 0);
         this.menu.addItem(2, 63, 110, 0, 0, 0);
         this.menu.setBackId(64);
         this.menu.setPosition(MainCanvas.getScreenWidth() >> 1, 24);
         this.menu.setSize(MainCanvas.getScreenWidth() - 32, 55);
         this.menu.setOffset(0, 0);
         this.menu.setCompact(false);
         this.menu.layout();
         return;
      case 7:
         this.setSoftKeys(-1, -1);
         this.menu.clearItems();
         this.menu.addItem(2, 70, 62, 0, 0, 0);
         this.menu.setBackId(70);
         this.menu.setCompact(false);
         this.menu.layout();
         // Restarts the results animation at stage 0 with an empty timer.
         this.stateTimer = 0;
         this.stageIndex = 0;
         return;
      case 8:
      case 81:
         this.setSoftKeys(-1, 128);
         this.clipRect.set(4, this.topMargin + (this.fontBody.height << 1), MainCanvas.getScreenWidth() - 8, MainCanvas.getScreenHeight() - this.topMargin - Math.max(this.topMargin, this.bottomMargin) - (this.fontBody.height << 2));
         this.infoPanel = new WrappedText(this.fontBody, GameResources.getString(56), this.clipRect, this.mainSprites, 23, 24, 0, 0);
         this.menu.clearItems();
         this.menu.setMode(MenuLayout.MODE_HORIZONTAL_DISJOINT);
         // Page 8 comes from the main menu and page 81 from pause; only the item ids and back id
         // differ.
         if(screen == 8) {
            this.menu.addItem(2, 801, 51, 0, 0, 0);
            this.menu.addItem(2, 802, 52, 0, 0, 0);
            this.menu.addItem(2, 803, 53, 0, 0, 0);
            this.menu.addItem(2, 804, 54, 0, 0, 0);
            this.menu.addItem(2, 805, 55, 0, 0, 0);
            this.menu.setBackId(800);
         } else {
            this.menu.setRenderers(this.fontBody, this.fontBody);
            this.menu.addItem(2, 807, 51, 0, 0, 0);
            this.menu.addItem(2, 808, 52, 0, 0, 0);
            this.menu.addItem(2, 809, 53, 0, 0, 0);
            this.menu.addItem(2, 810, 54, 0, 0, 0);
            this.menu.addItem(2, 811, 55, 0, 0, 0);
            this.menu.setBackId(806);
         }

         this.menu.setPosition(MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() - Math.max(this.topMargin, this.bottomMargin) - this.fontBody.height);
         this.menu.setSize(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
         this.menu.setOffset(0, 0);
         this.menu.setCompact(false);
         this.menu.layout();
         // Both help pages report subState 8, so painting and key handling treat them alike.
         this.subState = 8;
         return;
      case 9:
         this.setSoftKeys(-1, 128);
         this.clipRect.set(4, this.topMargin + (this.fontBody.height << 1), MainCanvas.getScreenWidth() - 8, MainCanvas.getScreenHeight() - this.topMargin - Math.max(this.topMargin, this.bottomMargin) - (this.fontBody.height << 2));
         this.infoPanel = new WrappedText(this.fontBody, GameResources.getString(48), this.clipRect, this.mainSprites, 23, 24, 0, 0);
         this.menu.setWrapping(false, false);
         this.menu.clearItems();
         this.menu.setMode(MenuLayout.MODE_HORIZONTAL_DISJOINT);
         this.menu.setBackId(900);
         this.menu.setPosition(MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() - Math.max(this.topMargin, this.bottomMargin) - this.fontBody.height);
         this.menu.setSize(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
         this.menu.setOffset(0, 0);
         this.menu.setCompact(false);
         this.menu.layout();
         return;
      case 10:
         this.setSoftKeys(135, -1);
         this.nameEntry = null;
         this.clipRect.set(0, MainCanvas.getScreenHeight() - this.fontBody.height >> 1, MainCanvas.getScreenWidth(), this.fontBody.height);
         // Name entry starts as AAA with three characters; keyPressed confirms only a
         // three-character name.
         this.nameEntry = new NameEntry(this.fontBody, "AAA", this.clipRect, 3, 0, 1);
         this.menu.setWrapping(false, false);
         this.menu.clearItems();
         this.menu.setMode(MenuLayout.MODE_HORIZONTAL_DISJOINT);
         this.menu.addItem(2, 1000, 2, 0, 0, 0);
         this.menu.setBackId(1000);
         this.menu.setPosition(MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() - 24 - 10);
         this.menu.setSize(MainCanvas.getScreenWidth() - 32, 55);
         this.menu.setOffset(0, 0);
         this.menu.setCompact(false);
         this.menu.layout();
         return;
      case 11: {
         this.clipRect.set(4, this.topMargin + (this.fontBody.height << 1), MainCanvas.getScreenWidth() - 8, MainCanvas.getScreenHeight() - this.topMargin - Math.max(this.topMargin, this.bottomMargin) - (this.fontBody.height << 2));
         String prefix;
         // Reached through states 10 or 11, the text gets string 5 in front; from the main menu it
         // does not.
         if(state != 10 && state != 11) {
            prefix = "";
         } else {
            prefix = GameResources.getString(5);
         }

         String text;
         int action;
         // Without a URL the page offers only back. With one, the left label 137 (action 15) opens
         // it. The page's item sends 112 (exit prompt), except from state 3, where it sends 110
         // back to the main menu.
         if(this.demoUrlFlag == 0) {
            text = prefix + GameResources.getString(6);
            if(state != 3) {
               this.setSoftKeys(-1, 129);
               action = 112;
            } else {
               this.setSoftKeys(-1, 128);
               action = 110;
            }
         } else {
            text = prefix + GameResources.getString(7);
            if(state != 3) {
               this.setSoftKeys(137, 129);
               action = 112;
            } else {
               this.setSoftKeys(137, 128);
               action = 110;
            }
         }

         this.infoPanel = new WrappedText(this.fontBody, text, this.clipRect, this.mainSprites, 23, 24, 0, 0);
         this.menu.setWrapping(false, false);
         this.menu.clearItems();
         this.menu.setMode(2);
         // Once the demo is over, back also leads to the exit prompt instead of the main menu.
         if(this.demoOver) {
            this.menu.addItem(2, action, 62, 0, 0, 0);
            this.menu.setBackId(112);
         } else {
            this.menu.addItem(2, action, 62, 0, 0, 0);
            this.menu.setBackId(110);
         }

         this.menu.setPosition(MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() - Math.max(this.topMargin, this.bottomMargin) - this.fontBody.height);
         this.menu.setSize(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
         this.menu.setOffset(0, 0);
         this.menu.setCompact(false);
         this.menu.layout();
         return;
      }
      default:
         // Unknown page numbers leave the menu as it was and mark no page.
         this.subState = -1;
      }

   }

   /**
    * Opens one of five two-button dialogs. id + 1 and id + 2 are the button ids returned to
    * onCommand, and id + 2 is the default each time. For 16000, 17000, 19000 and 20000 the default
    * only closes the dialog, while 18000 does nothing on either answer.
    */
   private void showConfirmDialog(int id) {
      this.dialogId = id;
      this.dialog.clear();
      // The dialog sits at 7/8 of the screen width and 3/4 of its height.
      this.dialog.setPosition(-(MainCanvas.getScreenWidth() >> 3) + MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight() - (MainCanvas.getScreenHeight() >> 2));
      int textId;
      switch(id) {
      case 16000:
         textId = 114;
         this.dialog.setTitle(GameResources.getString(textId));
         textId = 115;
         this.dialog.setSubtitle(GameResources.getString(textId));
         this.dialog.addButton(0, 16002, 125);
         this.dialog.addButton(0, 16001, 124);
         this.dialog.setDefaultId(16002);
         break;
      case 17000:
         textId = 116;
         this.dialog.setTitle(GameResources.getString(textId));
         textId = 117;
         this.dialog.setSubtitle(GameResources.getString(textId));
         this.dialog.addButton(0, 17002, 125);
         this.dialog.addButton(0, 17001, 124);
         this.dialog.setDefaultId(17002);
         break;
      case 18000:
         textId = 118;
         this.dialog.setTitle(GameResources.getString(textId));
         textId = 119;
         this.dialog.setSubtitle(GameResources.getString(textId));
         this.dialog.addButton(0, 18001, 124);
         this.dialog.addButton(0, 18002, 125);
         this.dialog.setDefaultId(18002);
         break;
      case 19000:
         textId = 120;
         this.dialog.setTitle(GameResources.getString(textId));
         textId = 121;
         this.dialog.setSubtitle(GameResources.getString(textId));
         this.dialog.addButton(0, 19002, 125);
         this.dialog.addButton(0, 19001, 124);
         this.dialog.setDefaultId(19002);
         break;
      case 20000:
         textId = 122;
         this.dialog.setTitle(GameResources.getString(textId));
         textId = 123;
         this.dialog.setSubtitle(GameResources.getString(textId));
         this.dialog.addButton(0, 20002, 125);
         this.dialog.addButton(0, 20001, 124);
         this.dialog.setDefaultId(20002);
      }

      this.dialog.layout();
   }

   /**
    * Shows school message 0 to 22 as a one-button dialog and enters state 9; outside player mode 2
    * it does nothing. Messages above 7, other than 21, are first held back 1000 ms with the player
    * in state 8, and update calls again when the delay ends.
    */
   final void showSchoolMessage(int message) {
      if(this.player.getMode() != 2) {
         return;
      }

      if(message >= 0 && message < 23) {
         try {
            // delayedMessage starts at 0, so the first message shown only resets it to -1. A
            // held-back message passes straight through on its second call because delayedMessage
            // is no longer -1.
            if(this.delayedMessage == -1 && message > 7 && message != 21) {
               this.player.setState(8);
               this.messageDelay = 1000;
               this.delayedMessage = message;
               return;
            }

            if(this.delayedMessage != -1) {
               this.delayedMessage = -1;
            }

            if(message == 21) {
               this.settings[5] = 1;
            }

            this.dialog.clear();
            this.dialog.setPosition(-(MainCanvas.getScreenWidth() >> 3) + MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight() - (MainCanvas.getScreenHeight() >> 2));
            // Titles are strings 151 onward and bodies strings 174 onward, one of each per
            // message.
            this.dialog.setTitle(GameResources.getString(message + 151));
            this.dialog.setSubtitle(GameResources.getString(message + 174));
            // The button normally sends 40, which resumes play. Message 6 chains to message 7
            // (5127), and message 5 returns to the main menu (5200).
            int cmd = 40;
            if(message == 6) {
               cmd = 5127;
            } else if(message == 5) {
               cmd = 5200;
            }

            this.dialog.addButton(0, cmd, -1);
            this.dialog.setDefaultId(cmd);
            this.dialog.layout();
            // Message 4 places the taxi at a fixed spot facing heading 0. Messages 12, 15 and 18
            // start player stages 1, 0 and 2, and other messages from 6 up clear the player's
            // message and call startStage(-1).
            switch(message) {
            case 4:
               this.world.getCamera().setPosition(2785280, 1212416);
               this.world.getCamera().setHeading(0);
               this.world.getCamera().stopMotion();
               this.cameraYaw = 0;
               break;
            case 12:
               this.player.startStage(1);
               break;
            case 15:
               this.player.startStage(0);
               break;
            case 18:
               this.player.startStage(2);
               break;
            default:
               if(message >= 6) {
                  this.player.message = null;
                  this.player.startStage(-1);
               }
            }

            this.lastSchoolMessage = message;
            this.setState(9);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Maps the current key to what the startup and exit prompts poll with: actions 1 and 14 give
    * 16, 17 gives 32, 18 gives 64, and anything else gives 0.
    */
   private static int promptKeyState() {
      int keyState;
      switch(MainCanvas.getCurrentKey()) {
      case 1:
      case 14:
         keyState = 16;
         break;
      case 17:
         keyState = 32;
         break;
      case 18:
         keyState = 64;
         break;
      default:
         keyState = 0;
      }

      return keyState;
   }

   /**
    * Advances one frame. It computes frameStep from the given tick, runs the demo countdown,
    * animates an open dialog, then does the current state's work. States 3 and 8 leave the switch
    * to update the menu and the pause music timer, and every other state returns early.
    */
   public final void update(int now) {
      this.frameStep = now - this.frameTime;
      this.frameTime = now;
      int clock = GameResources.elapsedMillis();
      this.clockDelta = clock - this.lastClock;
      this.lastClock = clock;
      // When the demo time runs out, the demo page opens and setState keeps the game there.
      if(this.demoMode && this.demoTimerRunning) {
         this.demoTimeLeft -= this.frameStep;
         if(this.demoTimeLeft < 0) {
            this.demoOver = true;
            this.demoTimerRunning = false;
            this.setState(11);
         }
      }

      // The splash times its images with elapsedMillis rather than the tick value passed in.
      if(state == 2) {
         this.frameStep = this.clockDelta;
      }

      this.elapsedTime += (long)this.frameStep;
      // The dialog animates only while dirty, which it is between layout and clear.
      if(this.dialog != null && this.dialog.dirty) {
         this.dialog.update(this.frameStep);
      }

      switch(state) {
      case 0:
         // Prompt answers 1 and 2 set soundEnabled. Answer 3 loads the saved settings and moves to
         // the start prompt, state 101.
         switch(CrashReporter.poll(promptKeyState())) {
         case 1:
            this.soundEnabled = true;
            return;
         case 2:
            this.soundEnabled = false;
            return;
         case 3: {
            int loaded = 0;
            int magic = 0;
            int version = 0;
            DataInputStream in = null;

            try {
               byte[] data;
               // The settings.dat layout is the one saveSettings writes: magic 21074, version 6,
               // eight ints, 320 score bytes and one launch byte, 361 bytes in all.
               if((data = GameResources.readRecord("settings.dat", 1)) != null) {
                  ByteArrayInputStream bais = new ByteArrayInputStream(data);
                  in = new DataInputStream(bais);
                  magic = in.readInt();
                  version = in.readInt();

                  int i;
                  for(i = 0; i < 8; ++i) {
                     this.settings[i] = in.readInt();
                  }

                  for(i = 0; i < 320; ++i) {
                     this.records[i] = in.readByte();
                  }

                  this.savedFlag = in.readByte();
                  loaded = 1;
               }
            } catch (Exception e) {
               loaded = 0;
            } finally {
               GameResources.closeQuietly(in);
            }

            // A missing, failed or mismatched record resets only the settings to defaults. The
            // score bytes and launch counter keep whatever was read before the failure.
            if(loaded == 0 || magic != 21074 || version != 6) {
               this.settings[0] = 3;
               this.settings[1] = 1;
               this.settings[2] = 2;
               this.settings[3] = 2;
               this.settings[4] = 1;
               this.settings[5] = 0;
               this.settings[6] = 0;
               this.settings[7] = 0;
            }

            MainCanvas.setSoundEnabled(this.settings[2] != 0 || this.settings[3] != 0);
            // The prompt answer wins over the saved values: yes sets both sound settings to 2 and
            // the volume to 66, and no sets both to 0.
            if(this.soundEnabled) {
               this.settings[3] = 2;
               this.settings[2] = 2;
               soundVolume = 66;
               MainCanvas.setSoundEnabled(this.settings[2] != 0 || this.settings[3] != 0);
            } else {
               this.settings[3] = 0;
               this.settings[2] = 0;
               MainCanvas.setSoundEnabled(this.settings[2] != 0 || this.settings[3] != 0);
            }

            this.setState(101);
         }
         }

         return;
      case 1:
         // Saves the settings just loaded or reset, then moves on to the splash.
         this.dialog.clear();
         this.saveSettings();
         this.setState(2);
         return;
      case 2:
         this.stateTimer -= this.frameStep;
         // A new splash image is loaded only while loadStep is below 3; otherwise one loading
         // phase runs per frame.
         if(this.stateTimer <= 0 && this.loadStep < 3) {
            this.setState(2);
         } else if(this.introFrame <= 10) {
            this.initState(this.introFrame);
            ++this.introFrame;
         }

         // In demo mode the countdown starts once the splash and loading are done.
         if(this.demoMode && this.loadStep == 3 && this.stateTimer <= 0 && this.introFrame >= 10) {
            this.demoTimerRunning = true;
         }

         return;
      case 3:
         // Results page: every 1750 ms reveals the next line. stateTimer climbs from 0, and paint
         // uses its first 1250 ms to count numbers up.
         if(this.subState == 7) {
            if(this.stageIndex < 6) {
               if(this.stateTimer < 1750) {
                  this.stateTimer += this.frameStep;
               }

               if(this.stateTimer >= 1750) {
                  this.stateTimer = 0;
                  ++this.stageIndex;
               }
            }
         } else if(this.subState == 10) {
            // The name entry runs its own per-frame update while page 10 is shown.
            this.nameEntry.update();
         } else if(this.subState == 3 && this.musicPreviewTimer > 0) {
            this.musicPreviewTimer -= this.frameStep;
            if(this.musicPreviewTimer <= 0) {
               this.stopMusic();
            }
         }
         break;
      case 4:
         // Loading has already left introFrame at 10 or more, so state 4 hands over to state 3 on
         // its first frame.
         if(this.introFrame < 10) {
            this.initState(this.introFrame);
            ++this.introFrame;
         }

         if(this.introFrame >= 1) {
            this.setState(3);
            return;
         }

         return;
      case 5:
         // State 5 has a single step: read a save if continuing, reload sound slot 1, load the
         // taxi model, then start the swing.
         if(this.introFrame < 1) {
            int phase = this.introFrame;
            if(phase >= 0 && phase < 1) {
               if(this.player.getMode() == 3) {
                  int loaded = 0;
                  int magic = 0;
                  int version = 0;
                  DataInputStream in = null;

                  try {
                     byte[] data;
                     // Fields come in saveGame's order: version 8, magic 4387, mode, time limit,
                     // remaining time, money, ride count, completed count, camera mode, taxi
                     // index, then the removed-car count and indices. Each value is applied as
                     // soon as it is read.
                     if((data = GameResources.readRecord("cynolia_savegame.dat", 1)) != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        in = new DataInputStream(bais);
                        System.out.println("inside load block");
                        version = in.readInt();
                        magic = in.readInt();
                        int mode = in.readInt();
                        this.player.setMode(mode);
                        System.out.println("loaded game mode " + mode);
                        int timeLimit = in.readInt();
                        this.player.setTimeLimit(timeLimit);
                        System.out.println("total time " + timeLimit);
                        int remaining = in.readInt();
                        this.player.setRemainingTime(remaining);
                        System.out.println("total time left " + remaining);
                        int cash = in.readInt();
                        this.player.setMoney(cash);
                        System.out.println("total cash left " + cash);
                        this.player.setRideCount(in.readInt());
                        this.player.setCompletedCount(in.readInt());
                        this.world.getCamera().setMode(in.readInt());
                        int taxiIndex = in.readInt();
                        Taxi taxi = this.world.getCar(taxiIndex);
                        // The taxi is placed at the stored car's x and y.
                        this.world.getCamera().setPosition(taxi.getX(), taxi.getY());
                        int removeCount = in.readInt();

                        // Cars whose type was -1 at save time are removed again by index.
                        for(int i = 0; i < removeCount; ++i) {
                           this.world.removeCar(in.readInt());
                        }

                        loaded = 1;
                     }
                  } catch (Exception e) {
                     loaded = 0;
                     System.out.println("LOAD GAME EXCEPTION");
                  } finally {
                     GameResources.closeQuietly(in);
                  }

                  // The version and magic check decides only the log line; the values have already
                  // been applied.
                  if(loaded != 0 && magic == 4387 && version == 8) {
                     System.out.println("Load finished ok");
                  }
               }

               // Slot 1 is reloaded from 768 plus randomInt(2), so the track that playMusic(1)
               // plays can differ between games.
               MainCanvas.unloadSound(1);
               MainCanvas.loadSound(1, 768 + GameResources.randomInt(2));
               this.scene.loadTaxiModel();
            }

            ++this.introFrame;
         }

         if(this.introFrame >= 1) {
            this.setState(6);
            return;
         }

         return;
      case 6:
         // Moves the camera each frame of the swing, and driving starts once it reaches its
         // target.
         this.updateCamera();
         if(this.isAtTarget()) {
            this.setState(7);
            // Mode 2 opens school message 6. The call with 0 returns at once in every other mode.
            if(this.player.getMode() == 2) {
               this.showSchoolMessage(6);
               return;
            }

            this.showSchoolMessage(0);
         }

         return;
      case 7:
         // While a school message waits, messageDelay counts down and the message appears when it
         // reaches 0.
         if(this.messageDelay > 0) {
            this.messageDelay -= this.frameStep;
            if(this.messageDelay <= 0) {
               this.showSchoolMessage(this.delayedMessage);
               this.messageDelay = 0;
            }

            // The delay starts at 1000, so each frame of the wait clears the taxi's input and
            // holds its physics in state 4.
            if(this.messageDelay <= 1000) {
               this.world.getCamera().clearInput();
               this.world.getCamera().setState(4);
            }
         }

         this.updateCamera();
         return;
      case 8:
         break;
      case 9:
         // In a school dialog only the dialog animates; the world is frozen.
         this.dialog.update(this.frameStep);
         return;
      case 100:
         // Exit prompt: answer 0 saves and exits, and answer 1 also sets CTMIDlet.debugMode first.
         switch(CrashReporter.pollExit(promptKeyState())) {
         case 0:
            this.saveSettings();
            this.host.exitGame();
            break;
         case 1:
            CTMIDlet.debugMode = true;
            this.saveSettings();
            this.host.exitGame();
            return;
         }

         return;
      case 101:
         // Start prompt: 0 clears the key and waits, 1 goes to the exit prompt, and 2 begins
         // loading.
         switch(CrashReporter.pollStart(promptKeyState())) {
         case 0:
            MainCanvas.currentKey = 0;
            return;
         case 1:
            this.setState(100);
            return;
         case 2:
            this.setState(1);
            return;
         default:
            return;
         }
      default:
         return;
      }

      // Menu transitions and the pause-menu music preview advance only in states 3 and 8.
      this.menu.update(this.frameStep);
      if(this.musicPreviewTimer > 0) {
         this.musicPreviewTimer -= this.frameStep;
         if(this.musicPreviewTimer <= 0) {
            this.stopMusic();
         }
      }

   }

   /**
    * Hatches rect with diagonal lines two pixels apart that run down and right at 45 degrees. The
    * first loop starts them on the top edge and the second on the left edge below the corner, each
    * clipped to the shorter of the remaining width and height. It is drawn over the scene behind
    * the pause menu and school dialogs.
    */
   private static void drawBorder(Painter g, Rect rect) {
      for(int x = rect.x; x < rect.x + rect.width - 1; x += 2) {
         // Example: in a 240 × 320 rect at the origin, the line starting at x = 200 gets length
         // min(39, 319) = 39.
         int len = rect.x + rect.width - 1 - x > rect.height - 1?rect.height - 1:rect.x + rect.width - 1 - x;
         g.drawLine(x, rect.y, x + len, rect.y + len, -16777216);
      }

      for(int y = rect.y + 2; y < rect.y + rect.height - 1; y += 2) {
         int len = rect.y + rect.height - 1 - y > rect.width - 1?rect.width - 1:rect.y + rect.height - 1 - y;
         g.drawLine(rect.x, y, rect.x + len, y + len, -16777216);
      }

   }

   /**
    * Draws the current state. States 2, and 4 when a splash image exists, leave the switch to draw
    * the splash at the end; every other case returns inside the switch.
    */
   public final void paint(Painter g) {
      switch(state) {
      case 0:
         CrashReporter.paint(g.graphics);
         return;
      case 1:
         return;
      case 2:
         break;
      case 3:
      case 10:
      case 11:
         if(this.subState == 1) {
            this.drawFrameLayout(g);
            // Car page: a heading, four driver icons between two arrows with the chosen one
            // highlighted, the chosen name, and a large picture below.
            int row = this.topMargin + 4;
            int car = this.menu.getSelectedId() - 10;
            String s = GameResources.getString(24);
            Font2.drawText(g, s, MainCanvas.getScreenWidth() - this.fontBody.stringWidth(s) >> 1, row, 0);
            row += this.fontBody.height + 4;
            this.driverSprites.setAnimation(0);
            this.mainSprites.setAnimation(0);
            // Spaces the four icons and two arrows across the width. Example: 240 - 4 × 40 - 2 ×
            // 16 - 16 = 32, so gap = 10.
            int free = MainCanvas.getScreenWidth() - (this.driverSprites.getWidth() << 2) - (this.mainSprites.getWidth() << 1) - 16;
            int gap = free / 3;
            // Arrows are centred vertically against the taller driver icons.
            int skip = this.driverSprites.getHeight() - this.mainSprites.getHeight() >> 1;
            this.mainSprites.paint(g, 4, row + skip);
            this.mainSprites.setAnimation(1);
            this.mainSprites.paint(g, MainCanvas.getScreenWidth() - 4 - this.mainSprites.getWidth(), row + skip);
            int x = this.mainSprites.getWidth() + 8;

            for(int col = 0; col < 4; ++col) {
               this.driverSprites.setAnimation(col);
               // The chosen car's icon uses its highlighted animation, col + 4.
               if(col == car) {
                  this.driverSprites.setAnimation(col + 4);
               }

               this.driverSprites.paint(g, x, row);
               x += this.driverSprites.getWidth() + gap;
            }

            row += this.driverSprites.getHeight() + 4;
            s = GameResources.getString(car + 25);
            Font2.drawText(g, s, MainCanvas.getScreenWidth() - this.fontBody.stringWidth(s) >> 1, row, 0);
            row += this.fontBody.height + 4;
            this.driverSprites.setAnimation(car + 8);
            // The picture is centred in the space between the name line and 12 pixels above the
            // bottom.
            this.driverSprites.paint(g, MainCanvas.getScreenWidth() - this.driverSprites.getWidth() >> 1, row + (MainCanvas.getScreenHeight() - row - 12 >> 1) - (this.driverSprites.getHeight() >> 1));
            this.paintOverlay(g);
            return;
         }

         // Results page: the panel reveals completed rides, money, time and rank one line per
         // stage, then slides the driver icon right to make room for a rank badge.
         if(this.subState == 7) {
            this.drawFrameLayout(g);
            int lineH = this.fontMedium.height;
            this.clipRect.set(0, this.topMargin, MainCanvas.getScreenWidth(), lineH);
            g.fillRect(this.clipRect, -16777216);
            this.clipRect.y += lineH;
            this.clipRect.height = MainCanvas.getScreenHeight() - lineH - (this.topMargin << 1);
            g.fillRect(this.clipRect, -1);
            int shakeX = 0;
            int shakeY = 0;
            // During stage 5, after 1250 ms, the panel jitters by randomInt(8) - 4 pixels on each
            // axis; the offset is undone after drawing.
            if(this.stageIndex == 5 && this.stateTimer > 1250) {
               shakeX = GameResources.randomInt(8) - 4;
               shakeY = GameResources.randomInt(8) - 4;
               g.translate(shakeX, shakeY);
            }

            this.driverSprites.setAnimation(this.world.getCamera().getMode() + 4);
            // The white area is split into seven equal gaps around six text lines and one icon.
            int textH = lineH * 6 + this.driverSprites.getHeight();
            int cellH = (this.clipRect.height - textH) / 7;
            String s = GameResources.getString(66);
            Font2.drawText(g, s, MainCanvas.getScreenWidth() - this.fontMedium.stringWidth(s) >> 1, this.topMargin, 16777215);
            int slide = 0;
            // During the first 1250 ms of stage 5 the driver icon slides right by up to a quarter
            // of the width, 60 pixels on a 240 screen, and it stays there afterwards.
            if(this.stageIndex == 5 && this.stateTimer <= 1250) {
               slide = (MainCanvas.getScreenWidth() >> 2) * this.stateTimer / 1250;
            } else if(this.stageIndex >= 5) {
               slide = MainCanvas.getScreenWidth() >> 2;
            }

            int x = (MainCanvas.getScreenWidth() >> 1) + slide;
            this.driverSprites.paint(g, x - (this.driverSprites.getWidth() >> 1), this.clipRect.y + cellH);
            s = GameResources.getString(25 + this.world.getCamera().getMode());
            Font2.drawText(g, s, x - (this.fontBody.stringWidth(s) >> 1), this.clipRect.y + cellH + this.driverSprites.getHeight(), 0);
            if(this.stageIndex >= 5) {
               // The badge moves at twice the slide rate, from -W/4 to W/4, so it enters from the
               // left; it appears after 1250 ms of stage 5 or at stage 6.
               int rankX = -(MainCanvas.getScreenWidth() >> 2) + (slide << 1);
               this.driverSprites.setAnimation(12 + RideController.tierFor(this.player.getMoney()));
               if(this.stageIndex == 6 || this.stateTimer > 1250) {
                  this.driverSprites.paint(g, rankX - (this.driverSprites.getWidth() >> 1), this.clipRect.y + cellH);
               }

               s = GameResources.getString(71);
               Font2.drawText(g, s, rankX - (this.fontBody.stringWidth(s) >> 1), this.clipRect.y + cellH + this.driverSprites.getHeight(), 0);
            }

            this.driverSprites.setAnimation(this.world.getCamera().getMode() + 4);
            this.clipRect.y += cellH + this.driverSprites.getHeight() + lineH + cellH;
            if(this.stageIndex >= 1) {
               Font2.drawText(g, GameResources.getString(67), 8, this.clipRect.y, 0);
               int value = this.player.getCompletedCount();
               // During the first 1250 ms of its stage a number counts up from 0; for example, 20
               // rides at 625 ms shows 10.
               if(this.stageIndex == 1 && this.stateTimer <= 1250) {
                  value = value * this.stateTimer / 1250;
               }

               Font2.drawTextAligned(g, "" + value, MainCanvas.getScreenWidth() - 8, this.clipRect.y, 0, 24);
               this.clipRect.y += cellH + lineH;
               if(this.stageIndex >= 2) {
                  Font2.drawText(g, GameResources.getString(68), 8, this.clipRect.y, 0);
                  value = this.player.getMoney();
                  if(this.stageIndex == 2 && this.stateTimer <= 1250) {
                     value = value * this.stateTimer / 1250;
                  }

                  Font2.drawTextAligned(g, GameResources.formatMoney(value), MainCanvas.getScreenWidth() - 8, this.clipRect.y, 0, 24);
                  this.clipRect.y += cellH + lineH;
                  if(this.stageIndex >= 3) {
                     Font2.drawText(g, GameResources.getString(69), 8, this.clipRect.y, 0);
                     // The time limit is shown as m:ss from seconds; 185 gives 3:05 and 45 gives
                     // 0:45.
                     value = this.player.getTimeLimit() / 1000;
                     if(this.stageIndex == 3 && this.stateTimer <= 1250) {
                        value = value * this.stateTimer / 1250;
                     }

                     s = "";
                     if(value >= 60) {
                        s = s + value / 60 + ":";
                        value %= 60;
                     } else {
                        s = s + "0:";
                     }

                     if(value < 10) {
                        s = s + "0";
                     }

                     s = s + value;
                     Font2.drawTextAligned(g, s, MainCanvas.getScreenWidth() - 8, this.clipRect.y, 0, 24);
                     this.clipRect.y += cellH + lineH;
                     if(this.stageIndex >= 4) {
                        Font2.drawText(g, GameResources.getString(70), 8, this.clipRect.y, 0);
                        int rank;
                        // Rank is shown from 1, or as string 88 when the money earns no table row.
                        if((rank = this.getRank(this.player.getMoney())) < 0) {
                           s = GameResources.getString(88);
                        } else {
                           s = "" + (rank + 1);
                        }

                        Font2.drawTextAligned(g, s, MainCanvas.getScreenWidth() - 8, this.clipRect.y, 0, 24);
                        this.clipRect.y += cellH + lineH;
                     }
                  }
               }
            }

            // Removes the jitter before the final prompt so the prompt stays still.
            g.translate(-shakeX, -shakeY);
            // Stage 6 shows the prompt; keyPressed accepts input on this page only from this
            // stage.
            if(this.stageIndex == 6) {
               s = GameResources.getString(1);
               Font2.drawText(g, s, MainCanvas.getScreenWidth() - this.fontBody.stringWidth(s) >> 1, this.clipRect.y, 0);
            }

            return;
         }

         this.drawFrameLayout(g);
         this.menu.paint(g);
         switch(this.subState) {
         case 0:
            centerText = false;
            // The main menu shows its splash picture behind horizontal menus only.
            if(this.menu.getMode() == MenuLayout.MODE_HORIZONTAL_DISJOINT) {
               g.drawImage(this.splashImage, MainCanvas.getScreenWidth() - this.splashImage.getWidth() >> 1, MainCanvas.getScreenHeight() - this.splashImage.getHeight() >> 1);
            }

            if(this.demoMode) {
               String s = GameResources.getString(4);
               Font2.drawText(g, s, MainCanvas.getScreenWidth() - this.fontBody.stringWidth(s) >> 1, this.topMargin + (this.fontBody.height >> 1), 0);
            }
            break;
         case 2: {
            centerText = false;
            String s = GameResources.getString(29);
            Font2.drawText(g, s, MainCanvas.getScreenWidth() - this.fontBody.stringWidth(s) >> 1, this.topMargin + (this.fontBody.height >> 1), 0);
            break;
         }
         case 3: {
            centerText = false;
            String s = GameResources.getString(34);
            Font2.drawText(g, s, MainCanvas.getScreenWidth() - this.fontBody.stringWidth(s) >> 1, this.topMargin + (this.fontBody.height >> 1), 0);
            break;
         }
         case 5:
         case 8:
         case 9:
         case 11: {
            centerText = true;
            String s;
            if(this.subState == 5) {
               s = GameResources.getString(61);
            } else if(this.subState == 9) {
               s = GameResources.getString(47);
            } else if(this.subState == 11) {
               s = GameResources.getString(23);
            } else {
               s = GameResources.getString(50);
            }

            Font2.drawText(g, s, MainCanvas.getScreenWidth() - this.fontBody.stringWidth(s) >> 1, this.topMargin + (this.fontBody.height >> 1), 0);
            this.infoPanel.paint(g);
            centerText = false;
            break;
         }
         case 6: {
            centerText = false;
            // The high-score tab follows the selected item: ids 60 to 63 give tables 0 to 3.
            this.drawRankTable(g, this.menu.getSelectedId() - 60, 0, this.topMargin + (this.fontBody.height << 1), MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight() - (this.topMargin << 1) - this.fontBody.height * 3);
            // Garbage collection runs only on frames whose millisecond clock is an exact multiple
            // of 1000.
            if(System.currentTimeMillis() % 1000L == 0L) {
               System.gc();
            }
            break;
         }
         case 10: {
            centerText = false;
            String s = GameResources.getString(89);
            Font2.drawText(g, s, MainCanvas.getScreenWidth() - this.fontBody.stringWidth(s) >> 1, (MainCanvas.getScreenHeight() - this.fontBody.height >> 1) - this.fontBody.height, 0);
            this.nameEntry.paint(g);
            break;
         }
         default:
            break;
         }

         this.paintOverlay(g);
         if(this.dialog != null && this.dialog.dirty) {
            this.dialog.paint(g);
         }

         return;
      case 4:
         // State 4 draws the splash only when an image is loaded.
         if(this.splashImage != null) {
            break;
         }

         return;
      case 5:
         return;
      case 6:
      case 7:
         // While driving or swinging, the scene draws everything and frameCount counts the frames.
         this.scene.render(g);
         ++this.frameCount;
         return;
      case 8: {
         this.scene.render(g);
         // Pause: the scene is drawn first and hatched, then the menu and a title placed above the
         // menu's content.
         this.clipRect.set(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
         drawBorder(g, this.clipRect);
         this.menu.paint(g);
         String s = GameResources.getString(43);
         int x = MainCanvas.getScreenWidth() - this.fontTitle.stringWidth(s) >> 1;
         Font2.drawText(g, s, x, (MainCanvas.getScreenHeight() - this.menu.getContentHeight() >> 1) - (this.fontTitle.height << 1), 16776960);
         // The pause dialog is drawn only on the pause page itself, not on help pages opened from
         // it.
         if(this.dialog.dirty && this.subState == 4) {
            this.dialog.paint(g);
         }

         this.paintOverlay(g);
         return;
      }
      case 9:
         this.scene.render(g);
         this.clipRect.set(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
         drawBorder(g, this.clipRect);
         this.dialog.paint(g);
         this.paintOverlay(g);
         return;
      case 100:
         CrashReporter.paintExit(g.graphics);
         return;
      case 101:
         CrashReporter.paintStart(g.graphics);
         return;
      default:
         return;
      }

      // Splash: a white screen with the image centred. After the last image's timer ends, it adds
      // a loading bar until phase 10 is done, then a prompt.
      g.fillRect(null, -1);
      g.drawImage(this.splashImage, MainCanvas.getScreenWidth() - this.splashImage.getWidth() >> 1, MainCanvas.getScreenHeight() - this.splashImage.getHeight() >> 1);
      // Nothing but the image shows until the last image's 2000 ms have passed.
      if(this.loadStep == 3 && this.stateTimer <= 0) {
         long cs = System.currentTimeMillis();
         if(this.introFrame < 10) {
            String s = GameResources.getString(3);
            Font2.drawText(g, s, MainCanvas.getScreenWidth() - this.fontBody.stringWidth(GameResources.getString(3)) >> 1, MainCanvas.getScreenHeight() - this.topMargin - (this.fontBody.height << 1), 0);
            this.clipRect.set(4, MainCanvas.getScreenHeight() - this.topMargin - (this.fontBody.height << 1), MainCanvas.getScreenWidth() - 8, this.fontBody.height);
            g.outlineRect(this.clipRect, -6291456, -1);
            this.clipRect.set(this.clipRect.x + 2, this.clipRect.y + 2, this.clipRect.width - 4, this.clipRect.height - 4);
            // Bar width scales with loadTicks; a 228-pixel inner width with 11 ticks gives 228 ×
            // 11 / 426 = 5 pixels.
            this.clipRect.width = this.clipRect.width * this.loadTicks / 426;
            g.fillRect(this.clipRect, -65536);
            return;
         }

         String s = GameResources.getString(1);
         Font2.drawText(g, s, MainCanvas.getScreenWidth() - this.fontBody.stringWidth(GameResources.getString(1)) >> 1, MainCanvas.getScreenHeight() - this.topMargin - (this.fontBody.height << 1), 1);
         if(cs % 1000L == 0L) {
            System.gc();
         }
      }

   }

   /**
    * Returns the table row a score would take, 0 being the best, or -1 when the score is not
    * positive or beats no row. The table is picked from the player's mode and time limit as in the
    * score insertion for id 1000.
    */
   private int getRank(int score) {
      if(score <= 0) {
         return -1;
      } else {
         int slot = -1;
         if(this.player.getMode() == 1) {
            switch(this.player.getTimeLimit()) {
            case 180000:
               slot = 1;
               break;
            case 300000:
               slot = 2;
               break;
            case 600000:
               slot = 3;
            }
         } else if(this.player.getMode() == 0) {
            slot = 0;
         }

         // Only a strictly higher score takes a row, matching the insertion rule.
         for(int i = 0; i < 10; ++i) {
            if(score > this.getRecordScore(slot, i)) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Reads a row's little-endian score. The offset is slot * 80 + row * 8, so slot 1, row 2 starts
    * at byte 96.
    */
   private int getRecordScore(int slot, int row) {
      int offset = slot * 80 + (row << 3);
      return this.records[offset] & 255 | (this.records[offset + 1] & 255) << 8 | (this.records[offset + 2] & 255) << 16 | (this.records[offset + 3] & 255) << 24;
   }

   /**
    * Draws one score table as a red heading row followed by ten rows in alternating greys, all of
    * equal height. Name, money and tier columns are centred on positions that leave four equal
    * gaps around the three heading widths.
    */
   private void drawRankTable(Painter g, int table, int x, int y, int w, int h) {
      if(table >= 0 && table < 4) {
         // h is split into 11 rows, one heading and ten entries, and skip centres the text
         // vertically in a row.
         int rowH = h / 11;
         int skip = rowH - this.fontMedium.height >> 1;
         int baseIndex = table * 80;
         int centerX = w >> 1;
         int centerY = y + (h >> 1);
         int nameW = this.fontMedium.stringWidth(GameResources.getString(111));
         int cashW = this.fontMedium.stringWidth(GameResources.getString(112));
         int tierW = this.fontMedium.stringWidth(GameResources.getString(113));
         int pad;
         // Example: w = 240 with heading widths 40, 50 and 30 gives pad = 30, placing the centres
         // at 50, 125 and 195.
         int col2 = (pad = w - (nameW + cashW + tierW) >> 2) + (nameW >> 1);
         int col3 = (pad << 1) + nameW + (cashW >> 1);
         int col4 = (pad << 1) + pad + nameW + cashW + (tierW >> 1);
         this.clipRect.set(centerX - (w >> 1), centerY - (h >> 1), w, rowH);
         g.fillRect(this.clipRect, -65536);
         String s = GameResources.getString(111);
         Font2.drawText(g, s, col2 - (this.fontMedium.stringWidth(GameResources.getString(111)) >> 1), this.clipRect.y + skip, 16777215);
         s = GameResources.getString(112);
         Font2.drawText(g, s, col3 - (this.fontMedium.stringWidth(GameResources.getString(112)) >> 1), this.clipRect.y + skip, 16777215);
         s = GameResources.getString(113);
         Font2.drawText(g, s, col4 - (this.fontMedium.stringWidth(GameResources.getString(113)) >> 1), this.clipRect.y + skip, 16777215);
         this.clipRect.y += rowH;

         for(int row = 0; row < 10; ++row) {
            // Odd and even rows alternate between two fill colours.
            g.fillRect(this.clipRect, (row & 1) != 0?-6908266:-8947849);
            int offset = baseIndex + (row << 3);
            int score = this.getRecordScore(table, row);
            // Rows without a positive score show placeholders instead of money and a name.
            if(score > 0) {
               s = GameResources.formatMoney(score);
            } else {
               s = "-.--";
            }

            Font2.drawText(g, s, col3 - (this.fontMedium.stringWidth(s) >> 1), this.clipRect.y + skip, 16777215);

            try {
               if(score > 0) {
                  // The name is the three bytes after the score, read as US-ASCII; zero padding
                  // from a short name stays in the string.
                  s = new String(this.records, offset + 4, 3, "US-ASCII");
               } else {
                  s = "---";
               }
            } catch (Exception e) {
            }

            Font2.drawText(g, s, col2 - (this.fontMedium.stringWidth(s) >> 1), this.clipRect.y + skip, 16777215);
            // The tier label is string 80 plus RideController.tierFor of the score.
            s = GameResources.getString(80 + RideController.tierFor(score));
            Font2.drawText(g, s, col4 - (this.fontMedium.stringWidth(s) >> 1), this.clipRect.y + skip, 16777215);
            this.clipRect.y += rowH;
         }

      }
   }

   /**
    * Paints the soft-key labels in the bottom corners, the left on animation 9 and the right on
    * animation 10. A label is drawn only when its id is not negative.
    */
   private void paintOverlay(Painter g) {
      this.mainSprites.setAnimation(9);
      int h = this.mainSprites.getHeight();
      // The label area is the sprite width minus its height, and each label is centred within that
      // area.
      int labelW = this.mainSprites.getWidth() - h;
      if(this.leftSoftKey >= 0) {
         this.mainSprites.paint(g, 0, MainCanvas.getScreenHeight() - h);
         String s = GameResources.getString(this.leftSoftKey);
         Font2.drawText(g, s, labelW - this.fontMedium.stringWidth(s) >> 1, MainCanvas.getScreenHeight() - (h >> 1) - (this.fontMedium.height >> 1), 16777215);
      }

      if(this.rightSoftKey >= 0) {
         this.mainSprites.setAnimation(10);
         this.mainSprites.paint(g, MainCanvas.getScreenWidth() - labelW - h, MainCanvas.getScreenHeight() - h);
         String s = GameResources.getString(this.rightSoftKey);
         Font2.drawText(g, s, MainCanvas.getScreenWidth() - (labelW + this.fontMedium.stringWidth(s) >> 1), MainCanvas.getScreenHeight() - (h >> 1) - (this.fontMedium.height >> 1), 16777215);
      }

   }

   private void setSoftKeys(int left, int right) {
      this.leftSoftKey = left;
      this.rightSoftKey = right;
   }

   /**
    * Turns a soft-key label id into an action. Labels 127, 132, 134 and 135 act as select (14),
    * labels 128 to 131 as back (13), and labels 136 and 137 as 15; any other label gives 0.
    */
   private static int softKeyCode(int label) {
      switch(label) {
      case 127:
      case 132:
      case 134:
      case 135:
         return 14;
      case 128:
      case 129:
      case 130:
      case 131:
         return 13;
      case 136:
      case 137:
         return 15;
      default:
         return 0;
      }
   }

   /**
    * Dispatches a key press by state and reports every press as handled. Presses within 250 ms of
    * a state change are dropped, and soft keys 17 and 18 first take the action of their current
    * label.
    */
   public final boolean keyPressed(int keyCode, int action) {
      if(this.frameTime < this.stateChangeTime + 250) {
         return true;
      } else {
         if(action == 17) {
            action = softKeyCode(this.leftSoftKey);
         }

         if(action == 18) {
            action = softKeyCode(this.rightSoftKey);
         }

         switch(state) {
         case 0:
         case 1:
         case 2:
         case 4:
            // During startup and loading, back saves the settings and exits.
            if(action == 13) {
               this.saveSettings();
               this.host.exitGame();
               break;
            }

            // An open dialog takes the keys: select picks choice 0, up picks 2, down picks 1 and
            // back picks 5.
            if(this.dialog != null && this.dialog.dirty) {
               switch(action) {
               case 1:
               case 14:
                  this.dialog.choose(0);
                  break;
               case 2:
                  this.dialog.choose(2);
                  break;
               case 3:
                  this.dialog.choose(1);
                  break;
               case 13:
                  this.dialog.choose(5);
               }
               break;
            }

            // Select leaves the splash for the menus once the last image's timer has run out and
            // loading phases reached 10.
            if((action == 14 || action == 1) && state == 2 && this.loadStep == 3 && this.stateTimer <= 0 && this.introFrame >= 10) {
               this.setState(4);
            }
            break;
         case 3:
         case 8:
         case 10:
         case 11:
            // Keys wait until the results animation has finished.
            if(state == 3 && this.subState == 7 && this.stageIndex != 6) {
               break;
            }

            // On name entry, NameEntry sees the key first. Select or back confirms only a
            // three-character name that NameEntry did not consume.
            if(state == 3 && this.subState == 10) {
               if(!this.nameEntry.handleKey(keyCode, action) && (action == 14 || action == 1 || action == 13) && this.nameEntry.name.length() == 3) {
                  this.menu.handleAction(MenuLayout.HANDLE_ACTION_SELECT);
               }
               break;
            }

            // On the demo page, action 15 opens demoUrl. The game exits only when platformRequest
            // returns true, meaning the platform needs the MIDlet to close first. Security and
            // connection errors leave the page as it is.
            if(this.subState == 11 && action == 15) {
               try {
                  if(((MIDlet)MainCanvas.midlet).platformRequest(this.demoUrl)) {
                     GameResources.stopSound();
                     this.host.exitGame();
                  }
               } catch (SecurityException e) {
               } catch (ConnectionNotFoundException e) {
               }
               break;
            }

            // On the pause menu, keys reach a dialog only for the quit confirmation, dialogId
            // 20000.
            if(this.dialog != null && this.dialog.dirty && (state == 3 || state == 8 && this.dialogId == 20000)) {
               switch(action) {
               case 1:
               case 14:
                  this.dialog.choose(0);
                  break;
               case 2:
                  this.dialog.choose(2);
                  break;
               case 3:
                  this.dialog.choose(1);
                  break;
               case 13:
                  this.dialog.choose(5);
               }
               break;
            }

            // Vertical menus move with up and down and receive 4 or 3 for left and right.
            // Horizontal menus move with left and right and ignore up and down. On text pages 5, 8
            // and 9, up and down scroll the info panel.
            switch(action) {
            case 1:
            case 14:
               this.menu.handleAction(MenuLayout.HANDLE_ACTION_SELECT);
               break;
            case 2:
               if(this.subState != 8 && this.subState != 5 && this.subState != 9) {
                  if(this.menu.getMode() != MenuLayout.MODE_HORIZONTAL_DISJOINT) {
                     this.menu.handleAction(MenuLayout.HANDLE_ACTION_PREV);
                  }
                  break;
               }

               this.infoPanel.movePrev();
               break;
            case 3:
               if(this.subState != 8 && this.subState != 5 && this.subState != 9) {
                  if(this.menu.getMode() != MenuLayout.MODE_HORIZONTAL_DISJOINT) {
                     this.menu.handleAction(MenuLayout.HANDLE_ACTION_NEXT);
                  }
                  break;
               }

               this.infoPanel.moveNext();
               break;
            case 4:
               if(this.menu.getMode() == MenuLayout.MODE_HORIZONTAL_DISJOINT) {
                  this.menu.handleAction(MenuLayout.HANDLE_ACTION_PREV);
               } else {
                  this.menu.handleAction(4);
               }
               break;
            case 5:
               if(this.menu.getMode() == MenuLayout.MODE_HORIZONTAL_DISJOINT) {
                  this.menu.handleAction(MenuLayout.HANDLE_ACTION_NEXT);
               } else {
                  this.menu.handleAction(3);
               }
               break;
            // Back sends the menu its pending-select action, which triggers the page's back id.
            case 13:
               this.menu.handleAction(MenuLayout.HANDLE_ACTION_SELECT_PENDING);
            }
            break;
         case 6:
         case 7:
            // Driving keys act only while the player is on a trip, except back (13), which always
            // arms the pause.
            if(this.player.isOnTrip() || action == 13) {
               // a second press of the same key within 500 ms triggers the stronger move
               switch(action) {
               // Select sets physics state 4, or 6 on a quick repeat. Down sets 1 or 3 and up sets
               // -1 or 6. Left steers 1 or 2, and right steers -1 or -2.
               case 1:
               case 14:
                  if((this.lastAction == 14 || this.lastAction == 1) && this.frameTime - this.lastKeyTime < 500) {
                     this.world.getCamera().setState(6);
                  } else {
                     this.world.getCamera().setState(4);
                  }
                  break;
               case 2:
                  if(this.lastAction == 2 && this.frameTime - this.lastKeyTime < 500) {
                     this.world.getCamera().setState(3);
                  } else {
                     this.world.getCamera().setState(1);
                  }
                  break;
               case 3:
                  if(this.lastAction == 3 && this.frameTime - this.lastKeyTime < 500) {
                     this.world.getCamera().setState(6);
                  } else {
                     this.world.getCamera().setState(-1);
                  }
                  break;
               case 4:
                  if(this.lastAction == 4 && this.frameTime - this.lastKeyTime < 500) {
                     this.world.getCamera().steer(2);
                  } else {
                     this.world.getCamera().steer(1);
                  }
                  break;
               case 5:
                  if(this.lastAction == 5 && this.frameTime - this.lastKeyTime < 500) {
                     this.world.getCamera().steer(-2);
                  } else {
                     this.world.getCamera().steer(-1);
                  }
                  break;
               case 13:
                  this.pauseRequested = true;
               }
            }
            break;
         case 9:
            switch(action) {
            case 1:
            case 14:
               this.dialog.choose(0);
               break;
            case 2:
               this.dialog.choose(4);
               break;
            case 3:
               this.dialog.choose(3);
               break;
            case 13:
               this.dialog.choose(5);
            }
         }

         // Every press handled past the guard is recorded for repeat detection, whatever the
         // state.
         this.lastAction = action;
         this.lastKeyTime = this.frameTime;
         return true;
      }
   }

   /**
    * Releasing a driving key returns the physics to state 0 or stops steering. Back pauses here,
    * and action 15 repeats the last school message.
    */
   public final boolean keyReleased(int keyCode, int action) {
      if(this.frameTime < this.stateChangeTime + 250) {
         return true;
      } else {
         if(action == 17) {
            action = softKeyCode(this.leftSoftKey);
         }

         if(action == 18) {
            action = softKeyCode(this.rightSoftKey);
         }

         switch(state) {
         case 6:
         case 7:
            // The same gate as on press: without a trip, only back is handled.
            if(this.player.isOnTrip() || action == 13) {
               switch(action) {
               case 1:
               case 14:
                  this.world.getCamera().setState(0);
                  break;
               case 2:
                  this.world.getCamera().setState(0);
                  break;
               case 3:
                  this.world.getCamera().setState(0);
                  break;
               case 4:
                  this.world.getCamera().steer(0);
                  break;
               case 5:
                  this.world.getCamera().steer(0);
                  break;
               case 13:
                  // Pause happens on release and only if the press armed it.
                  if(this.pauseRequested) {
                     this.pauseRequested = false;
                     System.out.println("trying to pause game!");
                     this.setState(8);
                  }
                  break;
               case 15:
                  // Action 15 comes from soft label 136, which mode 2 shows while driving.
                  if(this.lastSchoolMessage != -1) {
                     this.showSchoolMessage(this.lastSchoolMessage);
                  }
               }
            }
         }

         return true;
      }
   }

   public static int getScreenWidthStatic() {
      return MainCanvas.getScreenWidth();
   }

   public static int getScreenHeightStatic() {
      return MainCanvas.getScreenHeight();
   }

   /**
    * Clears queued keys and saves the settings. From the swing, driving or a school dialog it
    * switches to the pause menu; other states are left as they are.
    */
   public final void pauseGame() {
      MainCanvas.clearKeyQueue();
      this.saveSettings();
      if(state == 7 || state == 6 || state == 9) {
         this.setState(8);
      }

   }

   public static void refreshDisplay() {
      MainCanvas.clearKeyQueue();
   }

   /**
    * Converts physics coordinates to scene coordinates. x and z are scaled by 8 and shifted by
    * -262144 (4.0 in 16.16), and y is only scaled; x = 65536 becomes 262144. updateCamera applies
    * the inverse for eyePos.
    */
   private static void scaleToWorld(Vec3 source, Vec3 target) {
      target.x = (source.x << 3) - 262144;
      target.y = source.y << 3;
      target.z = (source.z << 3) - 262144;
   }

   /**
    * Returns the heading of an offset as 16.16 degrees in [0, 360). The fixed-point atan is scaled
    * by 3754936, and a zero dx is set directly to 90 degrees when dz >= 0 or 270 degrees
    * otherwise; (0, -5) gives 17694720.
    */
   public static int headingAngle(int dx, int dz) {
      int angle = GameResources.fixedMul(GameResources.fixedAtan(dz, dx), 3754936);
      if(dx == 0) {
         if(dz >= 0) {
            angle = 5898240;
         } else {
            angle = 17694720;
         }
      }

      // Wraps the angle into [0, 360) in steps of 23592960 (360 × 65536).
      for(; angle >= 23592960; angle -= 23592960) {
         ;
      }

      for(; angle < 0; angle += 23592960) {
         ;
      }

      return angle;
   }

   /**
    * One frame of driving or swinging. It steps the world, scene and player, poses the taxi body,
    * brake lights, shadow and any passenger from the world's physics, then places the chase camera
    * behind the taxi and keeps its eye above solid ground. Boarding and get-out sequences then
    * advance the player once the camera has done its part.
    */
   private void updateCamera() {
      this.scene.getCamera();
      Transformable body = this.scene.getTaxiNode();
      Node shadow = this.scene.getShadowNode();
      Node brakeLights = this.scene.getBrakeLightsNode();
      // The world and scene advance first so the poses below use this frame's physics.
      this.world.update(this.frameStep);
      this.scene.advance(this.frameStep);
      // During the swing (state 6) the player logic is held while the world keeps moving.
      if(state != 6) {
         this.player.update(this.frameStep);
      }

      // The body turns by yaw, then pitch about x, then roll about z, all in degrees from the
      // fixed-point values.
      body.setOrientation(GameResources.fixedToFloat(this.world.getCamera().getBaseAngle()), 0.0F, 1.0F, 0.0F);
      body.postRotate(GameResources.fixedToFloat(this.world.getCamera().getPitch()), 1.0F, 0.0F, 0.0F);
      body.postRotate(GameResources.fixedToFloat(this.world.getCamera().getRoll()), 0.0F, 0.0F, 1.0F);
      Vec3 pos = new Vec3();
      scaleToWorld(this.world.getCamera().getPosition(), pos);
      body.setTranslation(GameResources.fixedToFloat(pos.x), GameResources.fixedToFloat(pos.y), GameResources.fixedToFloat(pos.z));
      // Brake lights copy the body's pose while braking and are hidden otherwise.
      if(this.world.getCamera().isBraking()) {
         brakeLights.setRenderingEnable(true);
         brakeLights.setOrientation(GameResources.fixedToFloat(this.world.getCamera().getBaseAngle()), 0.0F, 1.0F, 0.0F);
         brakeLights.postRotate(GameResources.fixedToFloat(this.world.getCamera().getPitch()), 1.0F, 0.0F, 0.0F);
         brakeLights.postRotate(GameResources.fixedToFloat(this.world.getCamera().getRoll()), 0.0F, 0.0F, 1.0F);
         brakeLights.setTranslation(GameResources.fixedToFloat(pos.x), GameResources.fixedToFloat(pos.y), GameResources.fixedToFloat(pos.z));
      } else {
         brakeLights.setRenderingEnable(false);
      }

      shadow.setRenderingEnable(true);
      shadow.setOrientation(GameResources.fixedToFloat(this.world.getCamera().getBaseAngle()), 0.0F, 1.0F, 0.0F);
      shadow.postRotate(GameResources.fixedToFloat(this.world.getCamera().getShadowPitch()), 1.0F, 0.0F, 0.0F);
      shadow.postRotate(GameResources.fixedToFloat(this.world.getCamera().getShadowRoll()), 0.0F, 0.0F, 1.0F);
      // heightAt takes z before x, as does the tile index below. The height is scaled by 8 like
      // scaleToWorld's y and raised by 4096, and the shadow is shifted 8192 along x.
      int groundY = (this.world.getMap().heightAt(this.world.getCamera().getPosZ(), this.world.getCamera().getPosX()) << 3) + 4096;
      shadow.setTranslation(GameResources.fixedToFloat(pos.x + 8192), GameResources.fixedToFloat(groundY), GameResources.fixedToFloat(pos.z));
      // The passenger model follows the taxi while carried or while the player is in state 4.
      if(this.player.isCarrying() || this.player.getState() == 4) {
         this.scene.getPassengerNode().setTranslation(GameResources.fixedToFloat(pos.x), GameResources.fixedToFloat(pos.y), GameResources.fixedToFloat(pos.z));
         this.scene.getPassengerNode().setOrientation(GameResources.fixedToFloat(this.world.getCamera().getBaseAngle()), 0.0F, 1.0F, 0.0F);
      }

      Camera camera = this.scene.getCamera();
      Vec3 eye = new Vec3();
      scaleToWorld(this.world.getCamera().getPosition(), eye);
      // Chase mode targets the taxi's own yaw and pitch plus the 355-degree pitch offset. Mode 2
      // keeps the current angles, and mode 1 keeps the target set elsewhere.
      if(this.cameraMode == 0) {
         this.targetYaw = this.world.getCamera().getBaseAngle();
         this.targetPitch = this.world.getCamera().getPitch() + 23265280;
      } else if(this.cameraMode == 2) {
         this.targetYaw = this.cameraYaw;
         this.targetPitch = this.cameraPitch;
      }

      int yaw;
      // Chase mode eases with fixed speeds; the other modes turn linearly at yawRate and
      // pitchRate.
      if(this.cameraMode == 0) {
         yaw = this.interpolateAngle(this.cameraYaw, this.targetYaw, 4587520, false);
      } else {
         yaw = this.interpolateAngle(this.cameraYaw, this.targetYaw, this.yawRate, true);
      }

      Vec3 dir = new Vec3();
      dir.x = GameResources.sin(GameResources.fixedMul(yaw, 1144));
      dir.z = GameResources.cos(GameResources.fixedMul(yaw, 1144));
      this.cameraYaw = yaw;
      int pitch;
      if(this.cameraMode == 0) {
         pitch = this.interpolateAngle(this.cameraPitch, this.targetPitch, 6553600, false);
      } else {
         pitch = this.interpolateAngle(this.cameraPitch, this.targetPitch, this.pitchRate, true);
      }

      this.cameraPitch = pitch;
      int speed = this.world.getCamera().getSpeed();
      // While jumping, the bounce speed adds to the speed that sets the pull-back distance.
      if(this.world.getCamera().isJumping()) {
         speed += this.world.getCamera().getBounceSpeed();
      }

      // the camera pulls back further the faster the taxi moves
      int distance;
      // Example: forward at half the top speed gives (128 << 8) = 32768 on top of 229376 (3.5
      // units), a pull-back of 4 units; standing still leaves 3.5.
      if(this.world.getCamera().getSpeed() >= 0) {
         distance = ((speed << 8) / this.world.getCamera().getMaxSpeed() << 8) + 196608 + 32768;
      } else {
         distance = ((speed << 8) / this.world.getCamera().getMaxReverseSpeed() << 8) + 196608 + 32768;
      }

      // A fixed rise of 73728 (1.125 units) and the pull-back distance are rotated by the pitch
      // measured from its 355-degree base. offsetY is the vertical part, and offsetH is the
      // horizontal part applied along the yaw direction.
      int height = 73728;
      int angle = GameResources.fixedMul(this.cameraPitch - 23265280, 1144);
      int offsetY = GameResources.fixedMul(height, GameResources.cos(angle)) - GameResources.fixedMul(distance, GameResources.sin(angle));
      int offsetH = GameResources.fixedMul(height, GameResources.sin(angle)) + GameResources.fixedMul(distance, GameResources.cos(angle));
      eye.x += GameResources.fixedMul(dir.x, offsetH);
      eye.y += offsetY;
      eye.z += GameResources.fixedMul(dir.z, offsetH);
      // Converts the eye back to physics coordinates, the inverse of scaleToWorld, for the ground
      // check and for getEyePos.
      this.eyePos.x = eye.x + 262144 >> 3;
      this.eyePos.y = eye.y >> 3;
      this.eyePos.z = eye.z + 262144 >> 3;
      int ground = this.world.getMap().heightAt(this.eyePos.z, this.eyePos.x);
      // An eye less than 8192 below the ground over a solid tile is lifted to 2048 above it and
      // converted back to scene coordinates; a deeper dip is left alone.
      if(this.eyePos.y < ground && this.eyePos.y + 8192 > ground) {
         int tileZ = this.eyePos.z;
         int tileX = this.eyePos.x;
         // Tiles exist for 0 to 8388608 (128 units) on both axes. The index is whole z plus whole
         // x times 128, so z = 3.5 and x = 2 units give 3 + 256 = 259.
         if(tileZ >= 0 && tileX >= 0 && tileZ <= 8388608 && tileX <= 8388608 ? this.world.getMap().isSolid((tileZ >> 16) + (tileX >> 16 << 7)) : false) {
            this.eyePos.y = ground + 2048;
            scaleToWorld(this.eyePos, eye);
         }
      }

      // The view direction points opposite the yaw direction, tilted by the pitch, matching
      // setState's start value.
      int pitchAngle = GameResources.fixedMul(this.cameraPitch, 1144);
      int cos = GameResources.cos(pitchAngle);
      this.viewDir.x = GameResources.fixedMul(-dir.x, cos);
      this.viewDir.y = GameResources.sin(pitchAngle);
      this.viewDir.z = GameResources.fixedMul(-dir.z, cos);
      camera.setOrientation(GameResources.fixedToFloat(this.cameraYaw), 0.0F, 1.0F, 0.0F);
      camera.postRotate(GameResources.fixedToFloat(this.cameraPitch), 1.0F, 0.0F, 0.0F);
      camera.setTranslation(GameResources.fixedToFloat(eye.x), GameResources.fixedToFloat(eye.y), GameResources.fixedToFloat(eye.z));
      // The scene receives the yaw in whole degrees, with the 16 fraction bits shifted away.
      this.scene.setCamera(camera, this.cameraYaw >> 16);
      // While a passenger boards (player state 3 in mode 1), the camera keeps turning to face that
      // car and computes route distances once they are pending. When the car arrives or
      // boardingTimeout has run out, the player steps on.
      if(state == 7 && this.cameraMode == 1 && this.player.getState() == 3) {
         if(!this.world.getCar(this.player.getBoardIndex()).atTarget() && this.boardingTimeout >= 0) {
            Taxi taxi = this.world.getCar(this.player.getBoardIndex());
            int heading = headingAngle(this.world.getCamera().getPosZ() - taxi.getX(), this.world.getCamera().getPosX() - taxi.getY());
            this.setCameraTarget(heading, this.cameraPitch);
            this.setCameraRate(8000, 250);
            this.cameraMode = 1;
            if(this.world.getMap().isPending()) {
               this.world.getMap().computeDistances(this.world.getMap().getTarget(), 1);
            }

            this.boardingTimeout -= this.frameStep;
         } else {
            this.player.stepState();
         }
      } else if(state == 7 && this.cameraMode == 1 && this.player.getState() == 7 && this.isAtTarget()) {
         // Player state 7 steps on once the linear camera turn has reached its target.
         this.player.stepState();
      }

      MainCanvas.setOverlay(null);
   }

   public final void clearStageDone() {
      this.stageDone = false;
   }

   public final boolean isStageDone() {
      return this.stageDone;
   }

   public final void setStageDone() {
      this.stageDone = true;
   }

   final void startGetOutBad() {
      this.scene.setAnimState(5);
   }

   /**
    * The camera turns to the taxi's heading plus 90 degrees in linear mode while the passenger
    * gets out.
    */
   final void startGetOutGood() {
      this.scene.setAnimState(4);
      this.setCameraTarget(this.world.getCamera().getBaseAngle() + 5898240, this.cameraPitch);
      this.setCameraRate(4000, 125);
      this.cameraMode = 1;
   }

   /**
    * Starts boarding for the car at selectedIndex. It sends the car to the point beside the taxi
    * on the nearer side over 700, re-registers the car with world and scene, turns the camera
    * toward it and arms a 4000 ms boarding timeout.
    */
   final void onPickup(int selectedIndex) {
      Taxi selectedCar = this.world.getCar(selectedIndex);
      int targetAngle = headingAngle(this.world.getCamera().getPosZ() - selectedCar.getX(), this.world.getCamera().getPosX() - selectedCar.getY());
      // The two candidate points lie 8126 units either side of the taxi, along the base angle
      // shifted by 102944 before sin and cos are taken.
      int angle = GameResources.fixedMul(this.world.getCamera().getBaseAngle(), 1144) + 102944;
      int dx = GameResources.fixedMul(GameResources.cos(angle), 8126);
      int dz = GameResources.fixedMul(GameResources.sin(angle), 8126);
      int cx1 = this.world.getCamera().getPosZ() + dx;
      int cy1 = this.world.getCamera().getPosX() + dz;
      int cx2 = this.world.getCamera().getPosZ() - dx;
      int cy2 = this.world.getCamera().getPosX() - dz;
      // Squared distances are enough to compare the two sides, so no square root is taken.
      int d1 = GameResources.fixedMul(selectedCar.getX() - cx1, selectedCar.getX() - cx1) + GameResources.fixedMul(selectedCar.getY() - cy1, selectedCar.getY() - cy1);
      int d2 = GameResources.fixedMul(selectedCar.getX() - cx2, selectedCar.getX() - cx2) + GameResources.fixedMul(selectedCar.getY() - cy2, selectedCar.getY() - cy2);
      // walk to the nearer side of the taxi
      if(d1 < d2) {
         selectedCar.moveTo(cx1, cy1, 700);
         // packed[1] records which side was chosen, 0 or 1.
         selectedCar.packed[1] = 0;
      } else {
         selectedCar.moveTo(cx2, cy2, 700);
         selectedCar.packed[1] = 1;
      }

      this.world.deactivate(selectedIndex);
      this.scene.refresh();
      this.world.activate(selectedIndex);
      this.setCameraTarget(targetAngle, this.cameraPitch);
      this.setCameraRate(4000, 125);
      this.cameraMode = 1;
      this.scene.bindPassengerModel(selectedIndex);
      // updateCamera counts this down while the car walks over.
      this.boardingTimeout = 4000;
   }

   /**
    * Swings the camera to the opposite yaw and to a pitch made from the negated world pitch, in
    * linear mode. The target yaw is 180 degrees less one unit away, so the turn goes the positive
    * way.
    */
   public final void resetCamera() {
      int pitch = -this.world.getCamera().getPitch();
      pitch = pitch + 23265280;
      int diff;

      // Brings the pitch gap into [-180, 180] degrees before sizing the rate.
      for(diff = pitch - this.cameraPitch; diff > 11796480; diff -= 23592960) {
         ;
      }

      for(; diff < -11796480; diff += 23592960) {
         ;
      }

      // The pitch rate is |diff| × 4000 / 11796480, at least 1; a 10-degree gap (655360) gives
      // 222. The long multiply matters because 180 degrees times 4000 exceeds the int range.
      int duration = (int)Math.abs(diff * 4000L / 11796480L);
      if(duration == 0) {
         duration = 1;
      }

      this.setCameraTarget(this.cameraYaw + 11796480 - 1, pitch);
      this.setCameraRate(4000, duration);
      this.cameraMode = 1;
   }

   /**
    * Moves current toward target the short way round and returns the result within [0, 360). Equal
    * angles return target unchanged.
    */
   final int interpolateAngle(int current, int target, int speed, boolean linear) {
      int result = target;
      if(target != current) {
         int diff = target - current;

         // Limits the gap to [-180, 180] degrees so the turn never goes the long way.
         while(diff > 11796480) {
            diff -= 23592960;
         }

         while(diff < -11796480) {
            diff += 23592960;
         }

         int step;
         if(!linear) {
            // Eased mode moves a share of the gap that grows with frame length. With speed 4587520
            // (70 degrees) and a 30 ms frame, the divisor is 100 degrees and the share is 1 - 0.7
            // = 0.3, assuming 16.16 helpers.
            step = speed + (this.frameStep << 16);
            step = GameResources.fixedDiv(speed, step);
            step = 65536 - step;
            step = GameResources.fixedMul(diff, step);
         } else {
            // Linear mode moves speed units per millisecond, capped at the gap: 4000 × 30 = 120000
            // per 30 ms frame, about 1.8 degrees.
            step = speed * this.frameStep;
            if(step > Math.abs(diff)) {
               step = Math.abs(diff);
            }

            if(diff < 0) {
               step = -step;
            }
         }

         result = current + step;

         // The result is wrapped back into [0, 360).
         while(result >= 23592960) {
            result -= 23592960;
         }

         while(result < 0) {
            result += 23592960;
         }
      }

      return result;
   }

   // angles are 16.16 fixed-point degrees, kept within [0, 360)
   private void setCameraTarget(int yaw, int pitch) {
      // Example: -90 degrees (-5898240) is stored as 270 degrees (17694720).
      while(yaw >= 23592960) {
         yaw -= 23592960;
      }

      while(yaw < 0) {
         yaw += 23592960;
      }

      this.targetYaw = yaw;

      // Pitch is wrapped the same way, so the 355-degree offset stays in range.
      while(pitch >= 23592960) {
         pitch -= 23592960;
      }

      while(pitch < 0) {
         pitch += 23592960;
      }

      this.targetPitch = pitch;
   }

   private void setCameraRate(int yawRate, int pitchRate) {
      this.yawRate = yawRate;
      this.pitchRate = pitchRate;
   }

   /**
    * Exact equality is reliable for callers in mode 1, where the linear step is capped at the gap
    * and so lands on the target.
    */
   private boolean isAtTarget() {
      if(this.targetPitch == this.cameraPitch && this.targetYaw == this.cameraYaw) {
         return true;
      } else {
         return false;
      }
   }

   final void setCameraMode(int mode) {
      this.cameraMode = mode;
   }

   final Vec3 getViewDir() {
      return this.viewDir;
   }

   final Vec3 getEyePos() {
      return this.eyePos;
   }

   final int getCameraPitch() {
      return this.cameraPitch;
   }

   /**
    * Draws a framed box from sprite animations 12 to 22: a top cap row (12 left, 13 tiled, 14
    * right), corners 15 to 18, edge tiles 19 and 21 along the top and bottom, 22 and 20 down the
    * sides, and a flat fill. The caller's rect is moved and resized along the way and does not
    * hold its old values on return.
    */
   final void drawMenuBox(Painter g, Rect rect) {
      this.clipRect.width = rect.width;
      this.mainSprites.setAnimation(12);
      this.mainSprites.paint(g, rect.x, rect.y);
      // clipRect spans the gap between the two cap ends, so tiles of animation 13 stop at the
      // right cap.
      this.clipRect.width -= this.mainSprites.getWidth();
      this.clipRect.x = rect.x + this.mainSprites.getWidth();
      this.mainSprites.setAnimation(14);
      this.mainSprites.paint(g, rect.x + rect.width - this.mainSprites.getWidth(), rect.y);
      this.clipRect.width -= this.mainSprites.getWidth();
      this.clipRect.y = rect.y;
      this.clipRect.height = this.mainSprites.getHeight();
      g.pushClipRect(this.clipRect);
      this.mainSprites.setAnimation(13);

      int col;
      for(col = this.clipRect.x; col < this.clipRect.x + this.clipRect.width; col += this.mainSprites.getWidth()) {
         this.mainSprites.paint(g, col, rect.y);
      }

      g.popClip();
      rect.y += this.mainSprites.getHeight();
      rect.height -= this.mainSprites.getHeight();
      this.mainSprites.setAnimation(15);
      int leftW = this.mainSprites.getWidth();
      int topH = this.mainSprites.getHeight();
      rect.y += topH;
      rect.height -= topH;
      // The fill starts below both the cap row and the corner height, and the corners are placed
      // just outside it.
      g.fillRect(rect, -3618616);
      this.mainSprites.paint(g, rect.x - leftW, rect.y - topH);
      this.mainSprites.setAnimation(16);
      this.mainSprites.paint(g, rect.x + rect.width, rect.y - topH);
      this.mainSprites.setAnimation(17);
      this.mainSprites.paint(g, rect.x + rect.width, rect.y + rect.height);
      this.mainSprites.setAnimation(18);
      this.mainSprites.paint(g, rect.x - leftW, rect.y + rect.height);
      this.mainSprites.setAnimation(19);
      int tileW = this.mainSprites.getWidth();
      int tileH = this.mainSprites.getHeight();
      // The clip grows by one tile above and below so the top and bottom edge tiles land around
      // the fill.
      rect.height += tileH << 1;
      rect.y -= tileH;
      g.pushClipRect(rect);
      col = rect.x;
      int bottomY = rect.y + rect.height - tileH;

      while(col < rect.x + rect.width) {
         this.mainSprites.setAnimation(19);
         this.mainSprites.paint(g, col, rect.y);
         this.mainSprites.setAnimation(21);
         this.mainSprites.paint(g, col, bottomY);
         col += tileW;
      }

      g.popClip();
      this.mainSprites.setAnimation(22);
      int sideTileW = this.mainSprites.getWidth();
      int sideTileH = this.mainSprites.getHeight();
      rect.height -= sideTileH;
      // The clip widens by one side tile each way and the side tiles start one tile down, beneath
      // the top corners.
      rect.width += sideTileW << 1;
      rect.x -= sideTileW;
      g.pushClipRect(rect);
      int rightX = rect.x + rect.width - sideTileW;

      for(int y = rect.y + sideTileH; y < rect.y + rect.height; y += sideTileH) {
         this.mainSprites.setAnimation(22);
         this.mainSprites.paint(g, rect.x, y);
         this.mainSprites.setAnimation(20);
         this.mainSprites.paint(g, rightX, y);
      }

      g.popClip();
   }

   /**
    * Writes record 1 of settings.dat: magic 21074, version 6, the eight settings, the 320 score
    * bytes and one launch byte (the counter in demo mode, 0 otherwise). Any failure is ignored and
    * the stream closed.
    */
   public final void saveSettings() {
      DataOutputStream dos = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         dos = new DataOutputStream(bytes);
         // The magic and version must match the values state 0 checks, or the settings are reset
         // to defaults on the next start.
         dos.writeInt(21074);
         dos.writeInt(6);

         int i;
         for(i = 0; i < 8; ++i) {
            dos.writeInt(this.settings[i]);
         }

         for(i = 0; i < 320; ++i) {
            dos.writeByte(this.records[i]);
         }

         // Outside demo mode the stored launch count is 0.
         if(this.demoMode) {
            dos.writeByte(this.savedFlag);
         } else {
            dos.writeByte(0);
         }

         // The whole 361-byte buffer replaces record 1.
         GameResources.writeRecord("settings.dat", 1, bytes.toByteArray());
      } catch (Exception e) {
      } finally {
         GameResources.closeQuietly(dos);
      }

   }

   /**
    * Writes record 1 of cynolia_savegame.dat for the running game, except in demo mode. The order
    * is version 8, magic 4387, the player's mode, time values, money and counters, the camera
    * mode, taxiIndex, then the count and indices of cars whose type is -1. State 5 reads the
    * fields back in this order.
    */
   final void saveGame(int taxiIndex) {
      if(!this.demoMode) {
         DataOutputStream dos = null;

         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            dos = new DataOutputStream(bytes);
            // Version comes before magic here, and the loader reads them in the same order.
            dos.writeInt(8);
            dos.writeInt(4387);
            dos.writeInt(this.player.getMode());
            dos.writeInt(this.player.getTimeLimit());
            dos.writeInt(this.player.getRemainingTime());
            dos.writeInt(this.player.getMoney());
            dos.writeInt(this.player.getRideCount());
            dos.writeInt(this.player.getCompletedCount());
            dos.writeInt(this.world.getCamera().getMode());
            dos.writeInt(taxiIndex);

            // The cars are scanned twice: the first pass counts type -1 entries so the count can
            // be written before their indices.
            int removed = 0;
            int i;
            for(i = 0; i < this.world.getMap().getEntryCount(); ++i) {
               if(this.world.getCar(i).getType() == -1) {
                  ++removed;
               }
            }

            dos.writeInt(removed);

            for(i = 0; i < this.world.getMap().getEntryCount(); ++i) {
               if(this.world.getCar(i).getType() == -1) {
                  dos.writeInt(i);
               }
            }

            // Any failure is ignored, which leaves the previous save in place.
            GameResources.writeRecord("cynolia_savegame.dat", 1, bytes.toByteArray());
         } catch (Exception e) {
         } finally {
            GameResources.closeQuietly(dos);
         }

      }
   }
}

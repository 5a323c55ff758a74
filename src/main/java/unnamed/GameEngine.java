/*
 * Turns MIDP key presses and releases into a bitmask read by the game loop, and holds fonts, the
 * current screen id and the game thread. onKeyPressed sets bits in keyState at once, but
 * onKeyReleased only collects the bits to clear in releaseMask. commitKeys, run once per loop
 * tick, applies them, so a key pressed and released between two ticks is still seen for one tick.
 * keyLock guards all key fields, presses are ignored unless listening is true, and releases are
 * ignored unless state is 5.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GameEngine extends AbstractScene implements Runnable{

    /**
     * Order is keys 1-9, *, 0, #: index 4 (key 5) is select, indices 1, 7, 3, 5 are the directions
     * and 0, 2, 6, 8 the diagonals.
     */
    private static int[] keyCodes = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND};

    // 初始化按键状态变量
    public static int keyState = 0;    // 当前按键状态（位掩码）
    /**
     * Set to 1 by any accepted press; commitKeys overwrites it with latchedState.
     */
    public static int keyDirty = 0;    // 脏标记，表示按键状态是否被修改
    protected static Thread thread;           // 游戏主线程引用

    protected static int tickInterval;
    protected static int frameCount;

    public static int screenId = 0;          // 当前屏幕ID
    private static int fontsLoaded = 0;   // 字体是否已加载

    // 字体指针（内部使用）
    private static Font largeFont;
    protected static int largeFontHeight;
    private static Font mediumFont;
    protected static int mediumFontHeight;
    private static Font smallFont;
    protected static int smallFontHeight;
    private static Font savedFont; // 保存的字体设置

    // 双击检测
    public static boolean diagonalKey = false;  // 是否触发了对角键
    public static final Object keyLock = new Object();
    private static long lastUpPress;    // 上一次按下上方向键的时间
    private static long lastDownPress;  // 上一次按下下方向键的时间
    public static boolean doubleTapUp;  // 是否双击上方向键
    public static boolean doubleTapDown;// 是否双击下方向键

    public static boolean listening;        // 是否正在监听按键事件

    public static volatile int state;
    /**
     * Bits still held; each release clears bits here, and commitKeys ANDs the mask into keyState
     * and resets it to all 16 bits set.
     */
    private static int releaseMask = 65535;  // 释放掩码
    /**
     * keyDirty as it stood at the last release, or 0 if that release cleared the whole mask.
     */
    private static int latchedState;

    static{
        String[] keyLabels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
    }
    // 构造函数
    public GameEngine(){
        thread = null;    // 主线程初始化为NULL
        keyState = 0;         // 按键状态初始化为0
        keyDirty = 0;         // 脏标记初始化为0
    }

    public void run(){
        
    }

    // 绘制虚函数（由子类实现）
    protected void paint(Graphics graphics){

    }

    // 启动游戏主线程
    public final void startThread(){
        // Starts a new thread on this object's run, which is empty here.
        thread = new Thread(this);

        thread.start();
    }

    // 清理线程引用
    public static void clearThread(){
        thread = null;
    }

    // 虚函数：开始前调用
    protected void onStart(){

    }

    // 虚函数：进入时调用
    protected void onEnter(){
        onStart();
    }

    // 虚函数：退出时调用
    protected void onExit(){

    }

    // 获取按键状态
    public final int getKeyState(){
        return readKeyState();
    }

    // 读取当前按键状态（位掩码）
    public static int readKeyState(){
        synchronized (keyLock) {
            return keyState;
        }
    }

    // 按键按下事件处理
    public final void onKeyPressed(int keyCode){
        // 使用互斥锁保护
        synchronized (keyLock) {
            if(!listening){
                return;
            }

            String tag = new StringBuffer().append("Pr ").append(keyCode).toString();

            long curTime = System.currentTimeMillis();

            // 检测对角键
            diagonalKey = keyCode == keyCodes[0] || keyCode == keyCodes[2] || keyCode == keyCodes[6] || keyCode == keyCodes[8];

            // Bits are 0x01 up, 0x02 down, 0x04 left, 0x08 right and 0x10 select, plus 0x20, 0x40
            // and 0x80 for *, 0 and #. Each direction also clears its opposite; for example, up
            // masks with 0xFFFD to drop down.
            if (keyCode == keyCodes[4] || keyCode == -5) {
                keyState |= 0x0010; // KEY_SELECT
            }else if(keyCode == keyCodes[9]){
                keyState |= 0x0020; //KEY_L
            }else if(keyCode == keyCodes[10]){
                keyState |= 0x0040; // KEY_R
            }else if(keyCode == keyCodes[11]){
                keyState |= 0x0080; // KEY_T
            }else if (keyCode == keyCodes[1] || keyCode == -1) {
                keyState = (keyState & 0xFFFD) | 0x0001;// KEY_UP
                // A second up press within 800 ms of the previous one sets doubleTapUp; commitKeys
                // clears it once the last press is 800 ms old.
                if (curTime - lastUpPress < 800L) {// 双击检测（800ms内）
                    doubleTapUp = true;
                }
                lastUpPress = curTime;// 更新最后上击时间
            } else if (keyCode == keyCodes[7] || keyCode == -2) {
                keyState = (keyState & 0xFFFE) | 0x0002; // KEY_DOWN
                if (curTime - lastDownPress < 800L) {// 双击检测（800ms内）
                    doubleTapDown = true;
                }
                lastDownPress = curTime; // 更新最后下击时间
            }else if (keyCode == keyCodes[3] || keyCode == -3) {
                keyState = (keyState & 0xFFF7) | 0x0004; // KEY_LEFT
            }else if (keyCode == keyCodes[5] || keyCode == -4) {
                keyState = (keyState & 0xFFFB) | 0x0008; // KEY_RIGHT
            } else if (keyCode == keyCodes[0]) {
                // Key 1 sets up and left (0x05) and clears down and right; keys 3, 7 and 9 below
                // do the same for up+right, down+left and down+right.
                keyState = (keyState & 0xFFF5) | 0x0005;
            } else if (keyCode == keyCodes[2]) {
                keyState = (keyState & 0xFFF9) | 0x0009;
            } else if (keyCode == keyCodes[6]) {
                keyState = (keyState & 0xFFF6) | 0x0006;
            } else if (keyCode == keyCodes[8]) {
                keyState = (keyState & 0xFFFA) | 0x000a;
            }else if (keyCode == -6) {
                // The soft keys replace the whole state instead of OR-ing into it, which drops
                // every other held bit.
                keyState = 0x0100;
            } else if (keyCode == -7) {
                keyState = 0x0200;
            }
            // 设置脏标记
            keyDirty = 1;
        }
    }

    // 释放所有按键 (code 0 is no key: it releases every key)
    public final void releaseAll(){
        onKeyReleased(0);
    }

    // 按键释放事件处理
    public final void onKeyReleased(int keyCode){
        // A release outside state 5 is dropped, so its bits stay set until a later release in
        // state 5 or releaseAll.
        if (state != 5) {
            return;
        }

        int k = keyCode;

        // 使用互斥锁保护
        synchronized (keyLock) {

            String s = new StringBuffer().append("Rl ").append(k).toString();

            // 清除对应的按键位
            if (k == keyCodes[4] || k == -5) {    // 选择键
                releaseMask &= 0xFFEF;
            }else if(k == keyCodes[9]){
                releaseMask &= 0xFFDF;
            }else if(k == keyCodes[10]){
                releaseMask &= 0xFFBF;
            }else if(k == keyCodes[11]){
                releaseMask &= 0xFF7F;
            }else if (k == keyCodes[1] || k == -1) {     // 上键
                releaseMask &= 0xFFFE;
            } else if (k == keyCodes[7] || k == -2) {    // 下键
                releaseMask &= 0xFFFD;
            }else if (k == keyCodes[3] || k == -3) { // 左键
                releaseMask &= 0xFFFB;
            }else if (k == keyCodes[5] || k == -4) {  // 右键
                releaseMask &= 0xFFF7;
            } else if (k == keyCodes[0]) {              // 方向组合键
                // Each release clears exactly the bits its press set, so key 1 masks with 0xFFFA
                // to drop both up and left.
                releaseMask &= 0xFFFA;
            } else if (k == keyCodes[2]) {
                releaseMask &= 0xFFF6;
            } else if (k == keyCodes[6]) {
                releaseMask &= 0xFFF9;
            } else if (k == keyCodes[8]) {
                releaseMask &= 0xFFF5;
            }else if (k == -6) {                          // 特殊键
                releaseMask &= 0xFEFF;
            } else if (k == -7) {
                releaseMask &= 0xFDFF;
            } else if (k == 0) {                          // releaseAll
                // Code 0, sent by releaseAll, empties the mask so the next commit clears keyState.
                releaseMask = 0;
            }

            if (releaseMask == 0){                    // 如果所有按键都已释放
                latchedState = 0;
            }else{
                // 保存当前状态到latchedState（等待刷新）
                latchedState = keyDirty;
            }
        }
    }

    // 提交按键状态（游戏循环中调用）
    public static void commitKeys(){
        // Example: up held (keyState 0x01) and then released makes releaseMask 0xFFFE, so this
        // commit leaves keyState 0 and sets the mask back to 0xFFFF.
        synchronized (keyLock) {
            // 应用释放掩码
            keyState &= releaseMask;

            // 更新键状态
            keyDirty = latchedState;

            // 重置释放掩码
            releaseMask = 65535;

            // A double-tap flag survives only while its last press is under 800 ms old.
            long curTime = System.currentTimeMillis();

            // 双击超时重置
            doubleTapUp &= curTime - lastUpPress < 800L;
            doubleTapDown &= curTime - lastDownPress < 800L;
        }
    }
    

    // 初始化字体
    public static void initFonts(int index){
        fontsLoaded = 0;

        // Proportional face (64) and plain style (0) in large (16), medium (0) and small (8)
        // sizes, with each height cached for layout.
        largeFont = Font.getFont(64, 0, 16);
        largeFontHeight = largeFont.getHeight();

        mediumFont = Font.getFont(64, 0, 0);
        mediumFontHeight = mediumFont.getHeight();

        smallFont = Font.getFont(64, 0, 8);
        smallFontHeight = smallFont.getHeight();
        
    }


    // 设置屏幕
    public static void setScreen(int screenIndex ){
        screenId = screenIndex;
    }

 
    // 获取当前屏幕
    public static int getScreen(){
        return screenId;
    }

    // 设置小字体
    public static void setSmallFont(Graphics graphics) {
        graphics.setFont(smallFont);
    }

    // 保存字体
    public static void saveFont(Graphics graphics) {
        // restoreFont reapplies whatever this last captured, so the two calls are paired around a
        // temporary font change.
        savedFont = graphics.getFont();
    }

    // 恢复字体
    public static void restoreFont(Graphics graphics) {
        graphics.setFont(savedFont);
    }
}

/*
 * Keeps up to 64 loaded tunes as raw bytes in static tables, with each MidiPlayer instance holding
 * only its slot index. One tune plays at a time through a background thread started when the class
 * loads. play, pauseAll, resumeAll and device events only set shared fields. run polls every 20
 * ms, and when a request is waiting and the device is available it closes the current Player and
 * builds a new one from the stored bytes. pendingIndex remembers the looping tune so it can
 * restart after a pause or when the device returns.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable, PlayerListener{
   

    private int currentIndex;               // 当前MidiPlayer对应的ID (index of this tune in midiData)
    private static int count;               // 所有创建的MidiPlayer
    private static final byte[][] midiData = new byte[64][];
    private static final String[] mimeTypes = new String[64];

    private static int volume = 100;  // 当前音量

    /**
     * Slot of the looping tune to restart on resume or device return; -1 means nothing to restart.
     */
    private static int pendingIndex = -1; // 挂起的MidiPlayer ID

    private static volatile boolean active = true;  // 是否处于活动状态
    private static volatile boolean deviceAvailable = true;  // MIDI设备是否可用
    /**
     * Incremented per request; several requests before the next poll collapse into the latest
     * playingIndex and looping.
     */
    private static volatile int pendingRequests = 0;  // 待处理请求数

    private static Player player = null;
    private static int playingIndex = -1;
    private static boolean looping;

    private static MidiPlayer instance = new MidiPlayer();

    static{
        // 启动后台线程
        new Thread(instance).start();
    }

 
  
    /**
     * Reads the resource at "/" + resourcePath (resolved from the root) into memory in 255-byte
     * chunks and registers it in the next slot. Any Throwable, including a missing resource or a
     * full table, makes it return null.
     */
    public static MidiPlayer load(String resourcePath, String mimeType) {
        try {
            // 检查播放器数量限制
            if (MidiPlayer.count > MidiPlayer.midiData.length) {
                throw new RuntimeException("Too many players!");
            }

            // 读取资源文件
            InputStream inputStream = GameApp.out.getClass().getResourceAsStream(new StringBuffer().append("/").append(resourcePath).toString());

            // 读取整个流
            byte[] midiBytes;
            try{
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[255];         // 缓冲区大小255

                int readLen = inputStream.read(buffer);
                while (readLen != -1) {
                    byteArrayOutputStream.write(buffer, 0, readLen);
                    readLen = inputStream.read(buffer);
                }

                midiBytes = byteArrayOutputStream.toByteArray();

            } finally {
                inputStream.close();
            }

            return new MidiPlayer(midiBytes, mimeType);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Claims slot count for the bytes, uses audio/midi when no type is given, then advances count.
     */
    private MidiPlayer(byte[] rawBytes, String mimeType){
        currentIndex = count;
        midiData[count] = rawBytes;

        if(mimeType == null){
            mimeType = "audio/midi";
        }

        mimeTypes[count] = mimeType;
        count = currentIndex + 1;
    }

    /**
     * Builds the shared instance used as thread body and listener; it claims no slot.
     */
    protected MidiPlayer(){
        
    }

    // 暂停所有播放器
    public static final void pauseAll(){
        // Stops playback but keeps pendingIndex, so resumeAll can restart the looping tune.
        if (active) {
            active = false;
            stopPlayer(true);
        }
    }

    // 恢复所有播放器
    public static final void resumeAll(){
        if(!active){
            active = true;

            // A looped tune restarts here only if the device is available; otherwise playerUpdate
            // restarts it on DEVICE_AVAILABLE.
            if (pendingIndex != -1 && deviceAvailable) {
                queue(pendingIndex, true);
            }
        }
    }

    // 停止所有播放器
    public static final void stopAll(){
        stopPlayer(false);
    }

    public static void halt(){
        stopPlayer(false);  
    }

    /**
     * While active, null stops playback and a tune is queued with its loop flag. While paused
     * nothing plays; a looping request is remembered for resume, and a one-shot request or null
     * clears what was remembered.
     */
    public static void play(MidiPlayer player, boolean loop){
        if (active) {
            if(player == null){
                stopPlayer(false);
            }else{
                int index = player.currentIndex;
                if (active) {
                    if (!loop) {
                        queue(index, false);
                    } else {
                        queue(index, true);
                    }
                }
            }
        }else{
            pendingIndex = player == null || !loop ? -1 : player.currentIndex;
        }
    }

    private static void queue(int index, boolean loop) {
        looping = loop;
        playingIndex = index;
        pendingRequests++;
    }

    public final void run(){
        while(true){
            try {
                // Requests stay queued while the device is unavailable, and the thread polls
                // instead of blocking.
                if (pendingRequests >= 1) {
                    if (deviceAvailable) {
                        pendingRequests = 0;
                        stopPlayer(false);

                        try{
                            byte[] midiBytes = midiData[playingIndex];

                            player = Manager.createPlayer(new ByteArrayInputStream(midiBytes, 0, midiBytes.length), mimeTypes[playingIndex]);
                            player.addPlayerListener(instance);

                            if(looping){
                                // 设置当前索引为挂起索引
                                pendingIndex = playingIndex;
                                // A loop count of -1 repeats without end, and the slot is saved in
                                // pendingIndex for restart.
                                player.setLoopCount(-1);
                            }
                        } catch (Exception ex) {
                            
                        }
                        
                        // If creation failed, player is still null from stopPlayer and nothing
                        // starts; a failure to realize or set volume does not stop start being
                        // tried.
                        try{
                            if (player != null) {
                                try{
                                    player.realize();
                                }catch (Throwable localThrowable) {
                                
                                }

                                try{
                                    ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
                                }catch (Throwable localThrowable1) {
                                
                                }

                                player.start();
                            }
                        } catch (Exception ex) {
                            
                        }
                    } else {
                        Thread.sleep(20L);
                    }
                }
                else {
                    Thread.sleep(20L);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * With saveIndex false the tune to restart is also forgotten. While the device is unavailable
     * the current Player is left untouched.
     */
    private static void stopPlayer(boolean saveIndex){
        pendingRequests = 0;
        if (!saveIndex) {
            pendingIndex = -1;
        }

        if(!deviceAvailable){
            return;
        }

        try{
            if(player != null){
                // 停止并关闭播放器
                player.stop();
                player.close();
            }
        } catch (Exception localException) {
            // ignore
        }

        player = null;
    }
    // 设置音量
    public static void setVolume(int newVolume){
        volume = newVolume;
    }

    /**
     * DEVICE_AVAILABLE restarts the looping tune unless paused. VOLUME_CHANGED keeps the new level
     * for the next Player and falls back to 100 if the control cannot be read.
     */
    public final void playerUpdate(Player player, String event, Object eventData){
        if(event == null){
            return;
        }

        if (event.equals(DEVICE_AVAILABLE)) {
            deviceAvailable = true;
            if (active && pendingIndex != -1) {
                queue(pendingIndex, true);
            }
        } else if (event.equals(DEVICE_UNAVAILABLE)) {
            deviceAvailable = false;
        } else if (deviceAvailable && event.equals(VOLUME_CHANGED)) {
            try {
                VolumeControl vc = (VolumeControl) eventData;
                if (vc == null) {
                    return;
                }
                volume = vc.getLevel();
            } catch (Throwable t) {
                volume = 100;
            }
        }
    }
}

// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

// Keeps no keyframes: only the duration is read back.
public class KeyframeSequence extends Object3D {

    public static final int SLERP = 177;

    private int duration;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}

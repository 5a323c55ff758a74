// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {

    public static final int ORIENTATION = 268;

    private KeyframeSequence sequence;
    private AnimationController controller;

    /**
     * Ignores property and checks nothing; JSR-184 rejects null sequences and invalid properties.
     */
    public AnimationTrack(KeyframeSequence sequence, int property) {
        this.sequence = sequence;
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }
}

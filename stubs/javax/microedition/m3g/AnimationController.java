// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

public class AnimationController extends Object3D {

    private float weight = 1.0f;

    public void setWeight(float weight) {
        this.weight = weight;
    }
}

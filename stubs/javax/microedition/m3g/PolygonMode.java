// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    private boolean perspectiveCorrection;

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}

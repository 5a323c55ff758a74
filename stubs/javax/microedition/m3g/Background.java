// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {

    private boolean colorClear = true;
    private boolean depthClear = true;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }
}

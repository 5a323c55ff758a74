// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int projection = GENERIC;
    private float fovy, aspectRatio, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        projection = PERSPECTIVE;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    // Copies fovy, aspect ratio, near and far unless the projection is GENERIC.
    public int getProjection(float[] params) {
        if (params != null && projection != GENERIC) {
            params[0] = fovy;
            params[1] = aspectRatio;
            params[2] = near;
            params[3] = far;
        }
        return projection;
    }
}

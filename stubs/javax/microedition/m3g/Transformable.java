// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float tx, ty, tz;
    private float sx = 1.0f, sy = 1.0f, sz = 1.0f;
    // Orientation as a unit quaternion w + (x, y, z).
    private double qw = 1.0, qx, qy, qz;

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void translate(float x, float y, float z) {
        tx += x;
        ty += y;
        tz += z;
    }

    public void getTranslation(float[] xyz) {
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    public void setScale(float x, float y, float z) {
        sx = x;
        sy = y;
        sz = z;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        qw = 1.0;
        qx = qy = qz = 0.0;
        postRotate(angle, ax, ay, az);
    }

    // R <- R * Rnew
    public void postRotate(float angle, float ax, float ay, float az) {
        double[] r = rotation(angle, ax, ay, az);
        setProduct(qw, qx, qy, qz, r[0], r[1], r[2], r[3]);
    }

    // R <- Rnew * R
    public void preRotate(float angle, float ax, float ay, float az) {
        double[] r = rotation(angle, ax, ay, az);
        setProduct(r[0], r[1], r[2], r[3], qw, qx, qy, qz);
    }

    // Angle in degrees, then the unit axis; a zero rotation reports the z axis.
    public void getOrientation(float[] angleAxis) {
        double s = Math.sqrt(qx * qx + qy * qy + qz * qz);
        if (s == 0.0) {
            angleAxis[0] = 0.0f;
            angleAxis[1] = 0.0f;
            angleAxis[2] = 0.0f;
            angleAxis[3] = 1.0f;
            return;
        }
        angleAxis[0] = (float) Math.toDegrees(2.0 * Math.atan2(s, qw));
        angleAxis[1] = (float) (qx / s);
        angleAxis[2] = (float) (qy / s);
        angleAxis[3] = (float) (qz / s);
    }

    // Quaternion {w, x, y, z} of a rotation in degrees; a zero axis gives no rotation.
    private static double[] rotation(float angle, float ax, float ay, float az) {
        double length = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        if (length == 0.0) {
            return new double[] {1.0, 0.0, 0.0, 0.0};
        }
        double half = Math.toRadians(angle) / 2.0;
        double s = Math.sin(half) / length;
        return new double[] {Math.cos(half), ax * s, ay * s, az * s};
    }

    // Sets the orientation to a * b, renormalized.
    private void setProduct(double aw, double ax, double ay, double az, double bw, double bx, double by, double bz) {
        double w = aw * bw - ax * bx - ay * by - az * bz;
        double x = aw * bx + ax * bw + ay * bz - az * by;
        double y = aw * by - ax * bz + ay * bw + az * bx;
        double z = aw * bz + ax * by - ay * bx + az * bw;
        double norm = Math.sqrt(w * w + x * x + y * y + z * z);
        qw = w / norm;
        qx = x / norm;
        qy = y / norm;
        qz = z / norm;
    }
}

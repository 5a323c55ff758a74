/*
 * Mutable integer 3-vector changed in place by setters and arithmetic; dot product, length and
 * normalization pass every product, root and quotient through GameResources.fixedMul, fixedSqrt
 * and fixedDiv.
 */
package cynolia;

public final class Vec3 {

    public int x;
    public int y;
    public int z;

    /**
     * x and y also keep Java's default zero, so this starts at the origin.
     */
    Vec3() { z = 0; }
    Vec3(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    final void set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    final void copyFrom(Vec3 v) { x = v.x; y = v.y; z = v.z; }
    final void add(Vec3 v) { x += v.x; y += v.y; z += v.z; }
    final void setDifference(Vec3 a, Vec3 b) {
        x = a.x - b.x;
        y = a.y - b.y;
        z = a.z - b.z;
    }
    static int dot(Vec3 a, Vec3 b) {
        return GameResources.fixedMul(a.x, b.x) + GameResources.fixedMul(a.y, b.y) + GameResources.fixedMul(a.z, b.z);
    }
    final int length() {
        return GameResources.fixedSqrt(GameResources.fixedMul(x, x) + GameResources.fixedMul(y, y) + GameResources.fixedMul(z, z));
    }
    /**
     * The same sum that length() takes the root of.
     */
    final int lengthSquared() {
        return GameResources.fixedMul(x, x) + GameResources.fixedMul(y, y) + GameResources.fixedMul(z, z);
    }
    /**
     * Divides each component by the prior length and returns that length; a zero vector hands
     * fixedDiv a zero divisor.
     */
    final int normalize() {
        int l = length();
        x = GameResources.fixedDiv(x, l);
        y = GameResources.fixedDiv(y, l);
        z = GameResources.fixedDiv(z, l);
        return l;
    }
}

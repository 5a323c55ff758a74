// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

// Keeps no indices: only the Loader builds one, to give its Mesh a submesh.
public class TriangleStripArray extends IndexBuffer {

    /**
     * Checks nothing here; JSR-184 rejects null stripLengths or strips under three.
     */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
    }
}

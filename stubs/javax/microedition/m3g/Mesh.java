// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {

    private VertexBuffer vertices;
    private IndexBuffer[] submeshes;
    private Appearance[] appearances;

    /**
     * No null checks here; JSR-184 throws NullPointerException for these.
     */
    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        submeshes = new IndexBuffer[] {submesh};
        appearances = new Appearance[] {appearance};
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submeshes[index];
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    /**
     * Skips the vertex and index buffers, which JSR-184 find also searches.
     */
    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < appearances.length; i++) {
            if (appearances[i] != null) {
                found = appearances[i].find(userID);
            }
        }
        return found;
    }
}

// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private PolygonMode polygonMode;
    /**
     * Only one texture unit here; JSR-184 allows as many as the device reports.
     */
    private Texture2D[] textures = new Texture2D[1];

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        if (found == null && polygonMode != null) {
            found = polygonMode.find(userID);
        }
        if (found == null && textures[0] != null) {
            found = textures[0].find(userID);
        }
        return found;
    }
}

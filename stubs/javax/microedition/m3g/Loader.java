// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

// Does not parse .m3g files: every existing resource loads as the same small scene.
public final class Loader {

    private Loader() {
    }

    // Returns a fresh { AnimationTrack, World } for any resource that exists.
    // The World (user ID 1) holds one Mesh; the track lasts 1000 ms and its user
    // object maps 0x07FFFFFF to the little-endian target ID 1.
    public static Object3D[] load(String name) throws IOException {
        // javax.microedition classes come from MicroEmulator's own loader, which
        // does not see the MIDlet jar: look the resource up through the MIDlet.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Class<?> owner = midlet != null ? midlet.getClass() : Loader.class;
        InputStream in = owner.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " could not be found.");
        }
        in.close();

        Appearance appearance = new Appearance();
        appearance.setPolygonMode(new PolygonMode());
        World world = new World();
        world.setUserID(1);
        world.addChild(new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] {3}), appearance));

        KeyframeSequence sequence = new KeyframeSequence(1, 4, KeyframeSequence.SLERP);
        sequence.setDuration(1000);
        AnimationTrack track = new AnimationTrack(sequence, AnimationTrack.ORIENTATION);
        Hashtable<Integer, byte[]> userObject = new Hashtable<Integer, byte[]>();
        userObject.put(new Integer(0x07FFFFFF), new byte[] {1, 0, 0, 0});
        track.setUserObject(userObject);
        return new Object3D[] {track, world};
    }
}

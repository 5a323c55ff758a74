// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {

    private int userID;
    private Object userObject;
    private Vector<AnimationTrack> animationTracks = new Vector<AnimationTrack>();

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public void addAnimationTrack(AnimationTrack track) {
        animationTracks.addElement(track);
    }

    // Nothing is animated: the stand-in keeps the tracks but never applies them.
    public int animate(int time) {
        return 0;
    }

    // Subclasses search the objects they refer to when this one does not match.
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }
}

// Stand-in for the JSR-184 (javax.microedition.m3g) API: plain stand-in, draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private Vector<Node> children = new Vector<Node>();

    // A node has one parent: adding it here takes it out of its current group.
    public void addChild(Node child) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.addElement(child);
        child.parent = this;
    }

    // Ignores null and nodes that are not children of this group.
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return children.elementAt(index);
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = children.elementAt(i).find(userID);
        }
        return found;
    }
}

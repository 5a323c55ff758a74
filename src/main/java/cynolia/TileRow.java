package cynolia;

import javax.microedition.m3g.Node;

// The map cells in view this frame, sorted, with the tile node shown for each.
final class TileRow {
    int count;
    int[] cells = new int[1024];
    Node[] nodes = new Node[1024];
}

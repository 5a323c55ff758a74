/*
 * Plain mutable holder for position, type, slot, link, label and marker color.
 */
package cynolia;

public final class ItemInfo {
    public int x;
    public int y;
    public int type;
    public int slot;
    public int link;
    public String label;
    public int markerColor;

}

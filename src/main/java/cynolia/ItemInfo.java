package cynolia;

public final class ItemInfo {
    public int kindId;
    public int posX;
    public int posY;
    public int sizeW;
    public int sizeH;
    public String label;
    public int flagBits;

}

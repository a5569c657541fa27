package teldaria;

final public class GameConstants {
    public static KeyMapper charMapper = new DefaultKeyMapper();
    public static int height = 320;
    public static int width = 240;

    public static char mapChar(int i) {
        return charMapper.mapKey(i);
    }
}

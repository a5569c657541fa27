/*
 * Holds the shared screen dimensions and the key mapper that keyAction hands every key code to.
 */
package teldaria;

final public class GameConstants {
    public static KeyMapper charMapper = new DefaultKeyMapper();
    public static int screenHeight = 320;
    public static int screenWidth = 240;

    public static char keyAction(int i) {
        return charMapper.mapKey(i);
    }
}

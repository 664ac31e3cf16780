package egr.eai.basket.export;

/** Rendering modes.
  *
  * @param fillStyle fill style flags used for this render mode.
  *
  * @param colorMode color mode parameter used for this render mode.
  *
  */
public enum RenderMode {
    /**
     * Textures and Color share color mode "0" and differ only in fill style: 0x00107 | 0x0108 =
     * 0x0010F for Textures against 0x00107 for Color.
     */
    Textures(fsTextures(), "0"),         /* 0 */
    Color(fsColor(), "0"),               /* 1 */
    GrayScale(fsNoLighting(), "1"),      /* 2 */
    BlackWhite(fsNoLighting(), "2"),     /* 3 */
    PBR(fsPBR(), "0");                   /* 4 */

    public final int fillStyle;
    public final String colorMode;

    /**
     * These are methods rather than static fields because the constants above are built first
     * during class initialization, so a later static field could not serve their arguments.
     */
    private static int fsColor() { return 0x00107; }
    private static int fsTextures() { return fsColor() | 0x0108; }
    private static int fsNoLighting() { return 0x00185; }

    // texture flags plus additional PBR flags
    private static int fsPBR() { return 0x04840 | fsTextures(); }


    private RenderMode(int fillstyle, String colorMode) {
        this.fillStyle= fillstyle;
        this.colorMode= colorMode;
    }
}

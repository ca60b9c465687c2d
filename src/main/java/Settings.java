/**
 * Drawing switches read by GameState.paint: the scrolled background image and the sprite overlay.
 */
public final class Settings {

	/**
	 * Both switches start on and are static, so one setting holds for the whole program.
	 */
	public static boolean backgroundOn = true;
	public static boolean overlayOn = true;
}

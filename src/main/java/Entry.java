import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. Creates GameScreen, kicks off config load and game loop.
 */
public class Entry extends MIDlet {

    /** singleton style reference grabbed by other classes */
    public static Entry instance;

    private static boolean started;

    public static String appName;
    public static String appVersion;

    public Entry() {
        System.out.println("Entry Constructor.");
        instance = this;

        started = false;
        // Both descriptor properties must be present, since getAppProperty returns null for a
        // missing key and toUpperCase is then called on it.
        appName = getAppProperty("MIDlet-Name").toUpperCase();
        appVersion = getAppProperty("MIDlet-Version").toUpperCase();

        String codeUrl = getAppProperty("UNITYGAMECATALOGURL");
        if (codeUrl != null) GameConfig.catalogUrl = codeUrl.trim();
        // Set only when a catalog URL exists after the descriptor value, if any, has been applied.
        if (GameConfig.catalogUrl != null) GameConfig.configured = true;
    }

    public void startApp() {
        System.out.println("startApp initiated...");
        // startApp runs again on resume after pauseApp; this guard keeps a second GameScreen from
        // being created, and the canvas is painted again so that the pause screen shows.
        if (started) {
            GameScreen.instance.repaint();
            return;
        }
        new GameScreen();
        GameConfig.loadConfig();
        GameScreen.startGame();
        started = true;
    }

    public void pauseApp() {
        GameScreen.pauseGame();
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
    }
}

package WelbeTec;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless mode, inside the test's JVM. */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() {
        // The system class loader puts the MIDlet in the test's own loader, so tests read its
        // static fields directly.
        Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "target/MIDlet.jad", "WelbeTec.MIDP_Main" });
        waitFor("the title", () -> MIDP_Main.gameScreen != null && onScene(0));
    }

    static boolean onScene(int scene) {
        // nextScene at -1 means no switch is pending, so a scene that is still changing does not
        // count as reached.
        return GameCanvas.gameState == 2 && GameRenderer.state == scene && GameRenderer.nextScene == -1;
    }

    static void waitScene(int scene) {
        waitFor("scene " + scene, () -> onScene(scene));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 60 seconds, with a failing assertion that names what was awaited.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    /** The screen the game runs now. */
    static GameRenderer stage() {
        try {
            java.lang.reflect.Field current = GameCanvas.class.getDeclaredField("currentStage");
            current.setAccessible(true);
            return (GameRenderer) current.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Level menu() {
        return stage() instanceof FightScreen ? ((FightScreen) stage()).menu : ((GameScreen) stage()).menu;
    }

    /** The highlighted item of the menu's open cell. */
    static int highlighted(Level menu) {
        return menu.getCell(menu.cursor, 11);
    }

    /** Moves the highlight to the item and fires it. */
    static void choose(int item) {
        Level menu = menu();
        while (highlighted(menu) != item) {
            pressAction(highlighted(menu) < item ? DOWN : UP);
        }
        pressAction(FIRE);
    }

    /** From the title: the main menu, then the given items in turn. */
    static void openFromTitle(int... items) {
        pressAction(FIRE);
        waitScene(1);
        for (int item : items) {
            choose(item);
        }
    }

    /** From the title: Play, the mode's item, and the select grid's first slot. */
    static void pickFighter(int playItem) {
        openFromTitle(0, playItem);
        waitScene(20);
        select(key(FIRE));
    }

    static FightScreen fight() {
        return (FightScreen) stage();
    }

    /** Waits for the fight to be in the mode, with its ticks shortened to keep the tests short. */
    static FightScreen waitMode(int mode) {
        waitFor("fight mode " + mode, () -> GameRenderer.state == 30 && GameCanvas.gameState == 2 && FightScreen.mode == mode);
        // Uses 40 ms ticks on both the fight and the canvas; min keeps a canvas delay that is
        // already shorter.
        fight().frameDelay = 40;
        GameCanvas.frameDelay = Math.min(GameCanvas.frameDelay, 40);
        return fight();
    }

    /** Holds the computer fighter still once it stands. */
    static Fighter still() {
        Fighter opponent = waitMode(0).fighters[1];
        // 1 << 20 ticks is far longer than any test runs.
        opponent.holdTimer = 1 << 20;
        // Both fighters must be standing in action 20, and the linked fighter must be at -1.
        waitFor("the opponent to stand", () -> opponent.currentAction == 20 && opponent.linked.currentAction == -1
                && opponent.opponent.currentAction == 20);
        return opponent;
    }

    /** Knocks the computer fighter out with a punch from close by, and skips the bonus count. */
    static void winRound() {
        Fighter opponent = still(), player = fight().fighters[0];
        // With health at 1, a single punch knocks the opponent out.
        opponent.health = 1;
        // 40 apart is within reach of a punch, as the hit tests show.
        player.posX = opponent.posX - 40;
        pressUntil(key(FIRE), () -> FightScreen.mode != 0);
        waitFor("the bonus count", () -> FightScreen.mode == 8);
        // Fire skips the bonus count.
        press(key(FIRE));
    }

    /** Lets the time run out with the player behind. */
    static void loseRound() {
        still();
        // Health 10 leaves the player behind when the last tick of time runs out.
        fight().fighters[0].health = 10;
        fight().timer = 1;
        waitFor("the time up", () -> FightScreen.mode != 0);
    }

    /** Presses a key, holds it while the game runs two updates, and releases it. */
    static void press(int keyCode) {
        MIDP_Main.gameScreen.keyPressed(keyCode);
        ticks(2);
        MIDP_Main.gameScreen.keyReleased(keyCode);
        ticks(2);
    }

    static void pressAction(int gameAction) {
        press(key(gameAction));
    }

    /** Holds a key until the game shows that it took it (the select grid reads keys every other update). */
    static void pressUntil(int keyCode, BooleanSupplier taken) {
        MIDP_Main.gameScreen.keyPressed(keyCode);
        waitFor("the key " + keyCode + " to be taken on scene " + GameRenderer.state, taken);
        MIDP_Main.gameScreen.keyReleased(keyCode);
        ticks(2);
    }

    /** Moves the select grid's cursor, picks its slot or leaves it. */
    static void select(int keyCode) {
        GameScreen select = (GameScreen) stage();
        int cursor = select.cursor, retried = select.retried;
        pressUntil(keyCode, () -> select.cursor != cursor || select.retried != retried || GameRenderer.nextScene != -1);
    }

    static int key(int gameAction) {
        return MIDP_Main.gameScreen.getKeyCode(gameAction);
    }

    static void hold(int keyCode, int ticks) {
        MIDP_Main.gameScreen.keyPressed(keyCode);
        ticks(ticks);
        MIDP_Main.gameScreen.keyReleased(keyCode);
    }

    static void ticks(int n) {
        int from = GameRenderer.animFrame;
        // Allows 20 ticks' time per tick, at least 50 ms each, in case the loop stalls. For
        // example, n = 2 with a 40 ms delay gives 2000 ms.
        long end = System.currentTimeMillis() + 20L * n * Math.max(GameCanvas.frameDelay, 50);
        // An animFrame below its starting value ends the wait instead of spinning until the
        // deadline.
        while (GameRenderer.animFrame - from < n && GameRenderer.animFrame >= from && System.currentTimeMillis() < end) {
            sleep(2);
        }
    }

    /** Paints the current screen into an image the size of the phone's, as the phone would,
     *  with the game loop held so that its own painting does not run at the same time. */
    static Image paint() {
        GameCanvas.running = false;
        // Three ticks' time, at least 150 ms, for the loop to finish any paint in progress.
        sleep(3L * Math.max(GameCanvas.frameDelay, 50));
        try {
            Image screen = Image.createImage(GameRenderer.screenWidth, GameRenderer.screenHeight);
            MIDP_Main.gameScreen.paint(screen.getGraphics());
            return screen;
        } finally {
            // Restarts the loop even if painting throws.
            GameCanvas.running = true;
        }
    }

    static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so that the result compares with RRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}

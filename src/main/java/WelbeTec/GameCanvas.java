/*
 * Runs the game from one background thread. Each frame it advances a small state machine,
 * repaints, and waits for the paint to finish before sleeping out the rest of the frame. State 0
 * builds a stage from sceneId, and state 1 keeps calling prepare while the stage reports loading.
 * State 2 runs the stage and routes keys and commands to it, and states 3 and 4 release the stage
 * and return to 0. The stage, state and scene id are static and shared by the loop thread and the
 * platform's event callbacks.
 */
package WelbeTec;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

    static int frameDelay;
    private static GameRenderer currentStage;
    static MIDlet midlet;
    private static int sceneId;
    static int gameState;
    static boolean running = true;
    Thread gameThread;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        initGame();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public void commandAction(Command c, Displayable d) {
        currentStage.handleKey(c.getCommandType());
    }

    protected void sizeChanged(int w, int h) {
        GameRenderer.screenWidth = w;
        GameRenderer.screenHeight = h;
    }

    public void run() {
        // Any exception thrown by a frame, an interrupted sleep included, leaves this loop and
        // ends the thread.
        try {
            while (true) {
                if (!running) {
                    Thread.yield();
                } else {
                    // Example: with frameDelay 50 and a 20 ms update the thread sleeps 30 ms,
                    // while an update slower than frameDelay starts the next frame at once.
                    long t0 = System.currentTimeMillis();
                    update();
                    long elapsed = System.currentTimeMillis() - t0;
                    if (elapsed < frameDelay) {
                        Thread.sleep(frameDelay - elapsed);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * When a fight is paused in mode 0 or 15 it is switched to mode 20, and any fight has its
     * pending key cleared before the loop is paused.
     */
    protected void hideNotify() {
        if (currentStage instanceof FightScreen) {
            if (((FightScreen) currentStage).mode == 15 || ((FightScreen) currentStage).mode == 0) {
                ((FightScreen) currentStage).mode = 20;
            }
            ((FightScreen) currentStage).pendingKey = 0;
        }
        running = false;
    }

    protected void showNotify() {
        running = true;
    }

    public void update() {
        GameRenderer.animFrame++;
        switch (gameState) {
            case 0:
            case 1:
                runStage();
                break;
            case 2:
                currentStage.update();
                // Any nextScene other than -1 ends the stage; the id stays in sceneId for the next
                // build in state 0.
                sceneId = GameRenderer.nextScene;
                if (sceneId != -1) {
                    gameState = 3;
                }
                break;
            case 3:
                endStage();
                break;
            case 4:
                gameState = 0;
                break;
        }
        // serviceRepaints blocks until paint has run, so the frame is drawn before the loop
        // measures its time.
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        switch (gameState) {
            case 1:
                currentStage.paintOverlay(g);
                break;
            case 2:
                currentStage.paintLayer(g);
                currentStage.drawButtons(g);
                break;
        }
    }

    /**
     * Soft keys and the star and pound keys pass through unchanged, and number keys 1, 3, 7 and 9
     * become GAME_A to GAME_D. A key the platform maps to no action (0) is returned as its raw key
     * code.
     */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case -8:
                return -8;
            case -6:
                return -6;
            case -7:
                return -7;
            case -11:
                return -11;
            case KEY_NUM1:
                return GAME_A;
            case KEY_NUM3:
                return GAME_B;
            case KEY_NUM7:
                return GAME_C;
            case KEY_NUM9:
                return GAME_D;
            case KEY_STAR:
                return KEY_STAR;
            case KEY_POUND:
                return KEY_POUND;
        }
        int i = super.getGameAction(keyCode);
        return i == 0 ? keyCode : i;
    }

    protected void keyPressed(int keyCode) {
        if (gameState == 2) {
            int action = getGameAction(keyCode);
            currentStage.handleKey(action);
        }
    }

    protected void keyReleased(int keyCode) {
        if (gameState == 2) {
            currentStage.releaseKey();
        }
    }

    /**
     * The pack index must be read before any resource is loaded. Save fields 1 and 299 are reset
     * to 0 on every start. When field 60 reads 0, fields 60 to 62 and three 4-byte fields are
     * seeded and the first scene becomes 54 instead of 0.
     */
    public void initGame() {
        ResourceLoader.folder = "WelbeTec";
        ResourceLoader.readIndex();
        setFullScreenMode(true);
        GameRenderer.initScreen(getWidth(), getHeight());
        GameRenderer.writeSaveField(1, 1, 0);
        GameRenderer.writeSaveField(299, 1, 0);
        gameState = 0;
        sceneId = 0;
        if (GameRenderer.readSaveField(60, 1) == 0) {
            GameRenderer.writeSaveField(60, 1, 2);
            GameRenderer.writeSaveField(61, 1, 2);
            GameRenderer.writeSaveField(62, 1, 1);
            GameRenderer.writeSaveField(136, 4, 3600);
            GameRenderer.writeSaveField(142, 4, 3600);
            GameRenderer.writeSaveField(148, 4, 3600);
            sceneId = 54;
        }
        setCommandListener(this);
    }

    /**
     * Only state 0 builds a new stage; in state 1 the same stage's prepare runs again each frame.
     * Scene 8 or 99 exits the MIDlet, 30 builds a FightScreen and any other id a GameScreen.
     */
    private void runStage() {
        int result;
        if (gameState == 0) {
            switch (sceneId) {
                case 8:
                case 99:
                    midlet.notifyDestroyed();
                    return;
                case 30:
                    currentStage = new FightScreen();
                    break;
                default:
                    currentStage = new GameScreen();
                    break;
            }
            currentStage.setState(sceneId);
        }
        // prepare returns -1 when ready, -2 while still loading, or another scene id, which ends
        // this stage at once.
        switch (result = currentStage.prepare()) {
            case -1:
                gameState = 2;
                sceneId = -1;
                GameRenderer.clearNextScene();
                System.gc();
                break;
            case -2:
                gameState = 1;
                break;
            default:
                sceneId = result;
                endStage();
                break;
        }
    }

    private static void endStage() {
        currentStage.releaseImages();
        System.gc();
        gameState = 4;
    }
}

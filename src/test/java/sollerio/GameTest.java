/*
 * Tests that start MainMidlet in MicroEmulator's headless host, drive it with key presses and soft
 * commands, and check the fields of its BlockCanvas and its record stores. start() or restart()
 * must run before the other helpers, because they reassign the shared canvas field, and press()
 * needs it to map game actions to key codes. Each input is followed by paint(), which runs on the
 * host's event thread behind the queued events, so by the time an assertion runs, the MIDlet has
 * handled the keys. Boards are indexed [column][row], with row 13 at the bottom.
 */
package sollerio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

/** Each test runs the real MainMidlet in MicroEmulator's headless host and presses its keys. */
public class GameTest {

    /**
     * Error messages from the host, collected for the whole JVM run; only the expired-trial test
     * clears and checks this list.
     */
    static final Vector<String> hostErrors = new Vector<String>();

    static {
        // Runs when the class loads, before any test, so that AWT classes used by the host, such
        // as Image, work without a display.
        System.setProperty("java.awt.headless", "true");
        // Keeps only ERROR-level messages, joining the title and text so that a failing assertion
        // shows them.
        Message.addListener((level, title, text, thrown) -> {
            if (level == Message.ERROR) hostErrors.add(title + ": " + text);
        });
    }

    /**
     * The game screen of the current run; it is null until shown() first finds it.
     */
    BlockCanvas canvas;

    /** A first start, with new in-memory record stores. */
    void start() throws Exception {
        // The system class loader makes the MIDlet share the test's classes, so instanceof
        // MainMidlet holds and the static fields of BlockCanvas are the same ones the test reads.
        Headless.main(new String[] {"--appclassloader", "system", "sollerio.MainMidlet"});
        shown();
    }

    /** The host starts the MIDlet again; the record stores stay. */
    void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        shown();
    }

    void shown() throws Exception {
        // Polls for at most 100 × 50 ms = 5 s; if no BlockCanvas appears, the cast below fails or
        // leaves canvas null.
        for (int i = 0; i < 100 && !(current() instanceof BlockCanvas); i++) Thread.sleep(50);
        canvas = (BlockCanvas) current();
        paint();
    }

    /**
     * Gives null, not an exception, when no MainMidlet is current, as before the start or after an
     * exit, so polling loops can keep calling it.
     */
    static Displayable current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m instanceof MainMidlet ? Display.getDisplay(m).getCurrent() : null;
    }

    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Runs r on the host's event thread after the events already queued. */
    void onEventThread(Runnable r) throws Exception {
        // callSerially queues r behind the pending key events, so the countdown also means those
        // keys were handled.
        CountDownLatch done = new CountDownLatch(1);
        host().getDisplay().callSerially(() -> { r.run(); done.countDown(); });
        // A key or command that ends the MIDlet also ends its event thread.
        for (int i = 0; i < 100 && running() && !done.await(50, TimeUnit.MILLISECONDS); i++);
    }

    /** The headless host draws nothing, so the screen is painted here as the window would. */
    void paint() throws Exception {
        DisplayAccess host = host();
        onEventThread(() -> host.paint(Image.createImage(176, 176).getGraphics()));
    }

    /**
     * The action codes '*' and '#' equal MIDP's KEY_STAR and KEY_POUND, so they go out as raw key
     * codes; other codes are game actions and are translated by the canvas. One paint follows the
     * whole sequence.
     */
    void press(int... actions) throws Exception {
        for (int action : actions)
            host().keyPressed(action == '*' || action == '#' ? action : canvas.getKeyCode(action));
        paint();
    }

    void soft(String label) throws Exception {
        DisplayAccess host = host();
        // The commands of the screen shown now; a label that matches none of them fires nothing.
        Vector<?> commands = host.getCurrentUI().getCommandsUI();
        for (Object c : commands) {
            Command command = ((CommandUI) c).getCommand();
            if (command.getLabel().equals(label))
                onEventThread(() -> host.commandAction(command, host.getCurrent()));
        }
        // A command can end the MIDlet or switch screens, so the paint is skipped unless the
        // canvas is still shown.
        if (current() == canvas) paint();
    }

    /** Colours 1 and 2 in a checkerboard: no two equal tiles touch. */
    void checkerboard() {
        // For example, (0,0) gets 1 and both (1,0) and (0,1) get 2.
        for (int col = 0; col < BlockCanvas.cols; col++)
            for (int row = 0; row < BlockCanvas.rows; row++)
                canvas.board[col][row] = (col + row) % 2 + 1;
    }

    int[][] copy(int[][] board) {
        // Each column is cloned, so that in-place edits to the board leave the snapshot unchanged.
        int[][] c = new int[board.length][];
        for (int i = 0; i < board.length; i++) c[i] = board[i].clone();
        return c;
    }

    /** A board whose only move is the pair at the cursor's (0,0) and (1,0), then FIRE. */
    void finishGame() throws Exception {
        checkerboard();
        // Colour 3 differs from the checkerboard's 1 and 2; when FIRE removes the pair, the board
        // left has no move, and 194 of the 196 tiles remain.
        canvas.board[0][0] = canvas.board[1][0] = 3;
        press(Canvas.FIRE);
    }

    static void assertBoard(int[][] expected, int[][] board) {
        // The actual board is printed as the failure message.
        assertTrue(Arrays.deepToString(board), Arrays.deepEquals(expected, board));
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof MainMidlet;
    }

    /**
     * A first start leaves one trial record and five score records, a 14 × 14 board of colours 1
     * to 5, a four-item menu, and the two soft commands.
     */
    @Test
    public void firstStartShowsRandomBoardUnderMenu() throws Exception {
        start();
        assertEquals(1, RecordStore.openRecordStore("trial", false).getNumRecords());
        assertEquals(5, RecordStore.openRecordStore("rez", false).getNumRecords());
        assertEquals(14, BlockCanvas.cols);
        assertEquals(14, BlockCanvas.rows);
        for (int[] column : canvas.board)
            for (int colour : column) assertTrue(colour >= 1 && colour <= 5);
        assertTrue(canvas.inMenu);
        assertEquals(4, canvas.menuCount);
        Vector<String> labels = new Vector<String>();
        for (Object c : host().getCurrentUI().getCommandsUI()) labels.add(((CommandUI) c).getCommand().getLabel());
        assertEquals(2, labels.size());
        assertTrue(labels.containsAll(Arrays.asList("Izlaz", "Meni")));
    }

    @Test
    public void expiredTrialShowsNoticeAndEnds() throws Exception {
        start();
        RecordStore trial = RecordStore.openRecordStore("trial", false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 31L makes the product a long: 31 × 24 × 3600 × 1000 = 2,678,400,000 ms would overflow an
        // int.
        new DataOutputStream(bytes).writeLong(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        // writeLong gives exactly 8 bytes, and the trial store holds a single record.
        trial.setRecord(trial.enumerateRecords(null, null, false).nextRecordId(), bytes.toByteArray(), 0, 8);
        hostErrors.clear();
        // The start runs on its own thread, so the test can poll for the notice while it is in
        // progress.
        Thread host = new Thread(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true));
        host.start();
        Displayable notice = null;
        for (int i = 0; i < 60 && !(notice instanceof Form); i++) {
            Thread.sleep(50);
            notice = current();
        }
        assertEquals("Obavestenje:", notice.getTitle());
        host.join(10000);
        assertFalse(running());
        assertEquals(new Vector<String>(), hostErrors);
    }

    /**
     * The menu index clamps at 0 and at 3 with four items; after one visit to the board, the menu
     * grows to five items, and item 4 returns to the board.
     */
    @Test
    public void menuClampsAndRunsTheHighlightedItem() throws Exception {
        start();
        press(Canvas.UP);
        assertEquals(0, canvas.menuIndex);
        press(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
        assertEquals(3, canvas.menuIndex);
        soft("Meni");
        soft("Meni");
        assertEquals(5, canvas.menuCount);
        press(Canvas.DOWN, Canvas.FIRE);
        assertFalse(canvas.inMenu);
        soft("Meni");
        assertEquals(4, canvas.menuIndex);
        soft("Meni");
        finishGame();
        // The last FIRE reaches the menu before it is painted, with "Nastavi" hidden.
        press(Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
        assertTrue(canvas.inMenu);
        assertEquals(4, canvas.menuCount);
        assertEquals(3, canvas.menuIndex);
        // With four items, index 3 is the last one, and running it ends the MIDlet.
        press(Canvas.FIRE);
        assertFalse(running());
    }

    /**
     * The game is saved first, so the test can check that item 0 drops the save and deals a new
     * board that also becomes the start board.
     */
    @Test
    public void newGameDealsFreshBoardAndDropsSavedOne() throws Exception {
        start();
        soft("Meni");
        ((MainMidlet) MIDletBridge.getCurrentMIDlet()).saveGame();
        soft("Meni");
        assertTrue(canvas.saveStore.hasBoard());
        int[][] old = copy(canvas.board);
        press(Canvas.FIRE);
        assertFalse(canvas.inMenu);
        assertFalse(Arrays.deepEquals(old, canvas.board));
        assertBoard(canvas.startBoard, canvas.board);
        assertFalse(canvas.saveStore.hasBoard());
    }

    @Test
    public void playMovesCursorAndRemovesGroups() throws Exception {
        start();
        soft("Meni");
        checkerboard();
        // This vertical pair keeps a move on the board, so the FIRE on the lone tile at (0,0)
        // changes nothing without ending the game.
        canvas.board[12][0] = canvas.board[12][1] = 4;
        int[][] before = copy(canvas.board);
        press(Canvas.FIRE);
        assertBoard(before, canvas.board);
        for (int row = 0; row < BlockCanvas.rows; row++) canvas.board[0][row] = 3;
        before = copy(canvas.board);
        press(Canvas.FIRE);
        // Removing all of column 0 shifts every column one to the left, leaving column 13 as
        // zeros.
        int[][] expected = new int[14][14];
        for (int col = 0; col < 13; col++) expected[col] = before[col + 1];
        assertBoard(expected, canvas.board);

        press(Canvas.UP);
        assertEquals(13, canvas.cursorY);
        canvas.board[0][13] = canvas.board[1][13] = 5;
        before = copy(canvas.board);
        press(Canvas.FIRE);
        // Removing the bottom pair in columns 0 and 1 drops each tile there one row down and
        // empties row 0.
        for (int col = 0; col < 2; col++)
            for (int row = 0; row < 14; row++) expected[col][row] = row == 0 ? 0 : before[col][row - 1];
        assertBoard(expected, canvas.board);

        // The cursor wraps to column 13, which is empty, so FIRE there removes nothing; the moves
        // after it wrap both coordinates back to 0.
        press(Canvas.LEFT, Canvas.FIRE);
        assertEquals(13, canvas.cursorX);
        assertBoard(expected, canvas.board);
        press(Canvas.DOWN, Canvas.RIGHT);
        assertEquals(0, canvas.cursorX);
        assertEquals(0, canvas.cursorY);
        assertFalse(canvas.gameOver || canvas.nameEntry || canvas.inMenu);
    }

    @Test
    public void undoAndRestart() throws Exception {
        start();
        int[][] begun = copy(canvas.board);
        soft("Meni");
        press('#');
        assertBoard(begun, canvas.board);
        checkerboard();
        // The second pair at (5,5) and (5,6) keeps the game going after the first pair is removed.
        canvas.board[0][0] = canvas.board[1][0] = canvas.board[5][5] = canvas.board[5][6] = 3;
        int[][] beforeRemoval = copy(canvas.board);
        press(Canvas.FIRE);
        assertEquals(0, canvas.board[0][0]);
        press('#');
        assertBoard(beforeRemoval, canvas.board);
        // '#' undid a single move; '*' goes back to the board at the start of the game.
        press('*');
        assertBoard(begun, canvas.board);
    }

    /**
     * Lower scores are better: 194 beats the default 196 and opens name entry, but once five
     * scores of 100 fill the list, it no longer qualifies.
     */
    @Test
    public void gameEndOpensNameEntryOnlyBelowTopScore() throws Exception {
        start();
        soft("Meni");
        finishGame();
        assertTrue(canvas.nameEntry);
        assertFalse(canvas.inMenu);

        start();
        for (int i = 0; i < 5; i++) canvas.scoreStore.addScore(100, "nizak");
        soft("Meni");
        finishGame();
        assertFalse(canvas.nameEntry);
        assertTrue(canvas.inMenu);
        assertFalse(canvas.canContinue);
    }

    @Test
    public void nameEntryStoresScoreAndShowsList() throws Exception {
        start();
        soft("Meni");
        finishGame();
        // The name cursor clamps at 0 and at 4, so the name has five positions.
        press(Canvas.DOWN, Canvas.LEFT);
        assertEquals(0, canvas.nameCursor);
        press(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.UP);
        assertEquals(4, canvas.nameCursor);
        press(Canvas.UP, Canvas.UP, Canvas.DOWN, Canvas.FIRE);
        assertTrue(canvas.showingScores);
        // The new score 194 is the lowest, so it is listed first, and the list still holds five
        // entries.
        assertEquals("z___a  194", canvas.scoreLines[0]);
        assertEquals(5, canvas.scoreStore.getRecordCount());
        press(Canvas.FIRE);
        assertTrue(canvas.inMenu);
    }

    @Test
    public void topListShowsDefaultScores() throws Exception {
        start();
        press(Canvas.DOWN, Canvas.FIRE);
        assertTrue(canvas.showingScores);
        String[] lines = canvas.scoreLines.clone();
        // All five default scores are equal, so only their set is checked, not their order.
        Arrays.sort(lines, 0, 5);
        assertEquals(Arrays.asList("alfa   196", "bravo  196", "delta  196", "echo   196", "golf   196", "nazad"),
                Arrays.asList(lines));
        press(Canvas.FIRE);
        assertTrue(canvas.inMenu);
    }

    @Test
    public void aboutReturnsToMenu() throws Exception {
        start();
        press(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        assertTrue(canvas.showingAbout);
        assertFalse(canvas.inMenu);
        press(Canvas.FIRE);
        assertTrue(canvas.inMenu);
    }

    /**
     * Going back to a board with no moves left ends the game, and FIRE then opens the menu.
     */
    @Test
    public void menuSoftKeyTogglesBoardAndMenu() throws Exception {
        start();
        soft("Meni");
        assertFalse(canvas.inMenu);
        assertFalse(canvas.gameOver);
        soft("Meni");
        assertTrue(canvas.inMenu);
        assertTrue(canvas.canContinue);
        checkerboard();
        soft("Meni");
        assertTrue(canvas.gameOver);
        press(Canvas.FIRE);
        assertTrue(canvas.inMenu);
    }

    @Test
    public void exitSavesTheBoardOnScreen() throws Exception {
        start();
        soft("Izlaz");
        assertFalse(running());
        assertFalse(new ScoreStore("save", false).hasBoard());

        start();
        soft("Meni");
        int[][] board = copy(canvas.board);
        soft("Izlaz");
        assertFalse(running());
        ScoreStore save = new ScoreStore("save", false);
        int[] saved = save.loadBoard();
        assertEquals(196, saved.length);
        // The saved board runs column by column: i = 15 is column 1, row 1.
        for (int i = 0; i < saved.length; i++) assertEquals(board[i / 14][i % 14], saved[i]);
    }

    /**
     * The saved board is loaded once and its record is cleared; the five-item menu's last item
     * continues it, and undo with no move made leaves it unchanged.
     */
    @Test
    public void nextStartContinuesSavedBoardOnce() throws Exception {
        start();
        soft("Meni");
        int[][] board = copy(canvas.board);
        soft("Izlaz");
        restart();
        assertBoard(board, canvas.board);
        assertFalse(canvas.saveStore.hasBoard());
        assertEquals(5, canvas.menuCount);
        press(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        assertFalse(canvas.inMenu);
        assertBoard(board, canvas.board);
        press('#');
        assertBoard(board, canvas.board);
    }

    /**
     * The list keeps the five lowest scores, and the top score is the highest one kept: 196 while
     * two defaults remain, then 50.
     */
    @Test
    public void scoreListKeepsFiveLowestLowestFirst() throws Exception {
        start();
        ScoreStore scores = canvas.scoreStore;
        scores.addScore(50, "b");
        scores.addScore(30, "a");
        scores.addScore(40, "c");
        assertEquals(196, scores.getTopScore());
        scores.addScore(20, "d");
        scores.addScore(10, "e");
        assertEquals(50, scores.getTopScore());
        assertEquals(Arrays.asList("e  10", "d  20", "a  30", "c  40", "b  50", "nazad"),
                Arrays.asList(scores.getHighScores()));
    }

    @Test
    public void groupRemovalFollowsEveryTurnAndEmptyPairsAreNoMove() throws Exception {
        start();
        soft("Meni");
        checkerboard();
        // A U with a tail below its middle: from (3,2) the fill must turn every way.
        int[][] group = {{2, 0}, {2, 1}, {2, 2}, {3, 2}, {4, 2}, {4, 1}, {4, 0}, {5, 0}, {3, 3}};
        for (int[] cell : group) canvas.board[cell[0]][cell[1]] = 5;
        canvas.removeGroup(3, 2, 5);
        for (int[] cell : group) assertEquals(0, canvas.board[cell[0]][cell[1]]);
        // removeGroup only clears tiles: (3,0) does not fall, and (6,0) keeps its colour.
        assertEquals(2, canvas.board[3][0]);
        assertEquals(1, canvas.board[6][0]);
        // Touching empty cells do not count as a move; making (3,1) match (3,0) creates one.
        assertTrue(canvas.noMovesLeft());
        canvas.board[3][1] = 2;
        assertFalse(canvas.noMovesLeft());
    }
}

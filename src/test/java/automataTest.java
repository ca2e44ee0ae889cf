/*
 * Tests for the cellular automaton program. The JavaFX toolkit starts once, and each test builds a
 * fresh program window on the FX thread. The tests press its buttons, type into its text field or
 * fire its menu, then read its state fields and snapshot canvas pixels. Every touch of program
 * state goes through fx, which queues the work on the FX thread and waits for the result.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Each test starts the program as the launcher does and drives it as a user would.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class automataTest {

	/**
	 * Label text for rule 110 with the middle-cell start, used wherever a test expects no change
	 * or a reset.
	 */
	static final String DEFAULT_STATE = "ルール:110 初期状態:真ん中のみ1";

	automata app;
	Stage stage;

	@BeforeAll
	static void startToolkit() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		Platform.startup(started::countDown);
		// The wait is bounded, so a toolkit that never starts fails the suite instead of hanging
		// it.
		assertTrue(started.await(10, SECONDS));
		// The tests' windows stay open, so the toolkit may only end through the close test.
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void startProgram() throws Exception {
		// A Stage may only be built on the FX thread, and returning isShowing makes fx wait until
		// start has finished.
		fx(() -> {
			app = new automata();
			stage = new Stage();
			app.start(stage);
			return stage.isShowing();
		});
	}

	@AfterEach
	void stopTimer() {
		// Cancelling the program's timer stops a still-running automaton from ticking on into the
		// next test.
		app.tm.cancel();
	}

	@Test
	void startShowsRule110WithOnlyTheMiddleCell() {
		assertTrue(stage.isShowing());
		assertEquals("一次元セルオートマトン", stage.getTitle());
		assertEquals(DEFAULT_STATE, app.state_lb.getText());
		assertArrayEquals(middleCellOnly(), app.curr_px);
	}

	@Test
	void startStopRunsTheRuleAsBlackRowsAndPauses() throws Exception {
		press(app.bt1);
		assertEquals("ストップ", app.bt1.getText());
		assertTrue(app.bt0.isDisabled() && app.tfbt.isDisabled() && app.rand_state_btn.isDisabled());
		waitForLine(2);
		press(app.bt1);
		int rows = fx(() -> app.line);
		// If the line count is unchanged after 300 ms, the second press really halted the timer.
		Thread.sleep(300);
		assertEquals(rows, fx(() -> app.line));
		assertEquals("スタート", app.bt1.getText());
		assertFalse(app.bt0.isDisabled() || app.tfbt.isDisabled() || app.rand_state_btn.isDisabled());
		// Rule 110 with n = L + 2C + 4R grows from the middle cell to the right.
		WritableImage canvas = canvas();
		// With only cell 150 set, cell 150 has C=1, so n=2, and bit 2 of 110 (binary 1101110) is
		// 1. Cell 151 has L=1, so n=1, and bit 1 is 1. Cell 149 has R=1, so n=4, and bit 4 is 0.
		// That gives row 0 as 150 and 151, and the next step adds 152.
		assertEquals(List.of(150, 151), blackCells(canvas, 0));
		assertEquals(List.of(150, 151, 152), blackCells(canvas, 1));
	}

	@Test
	void applyRuleTakesTheTypedRuleOrShowsWhyNot() throws Exception {
		type("90");
		press(app.tfbt);
		assertEquals("ルール:90 初期状態:真ん中のみ1", app.state_lb.getText());
		assertEquals("-", app.err_lb.getText());

		type("abc");
		press(app.tfbt);
		assertEquals(DEFAULT_STATE, app.state_lb.getText());
		assertEquals("有効でない文字・数値の入力です。0から255を入力してください", app.err_lb.getText());

		type("300");
		press(app.tfbt);
		assertEquals(DEFAULT_STATE, app.state_lb.getText());
		assertEquals("0から255を入力してください", app.err_lb.getText());
	}

	@Test
	void randomStartAppliesTheTypedRuleToARandomRow() throws Exception {
		type("30");
		press(app.rand_state_btn);
		assertEquals("ルール:30 初期状態:ランダム", app.state_lb.getText());
		assertTrue(Arrays.stream(app.curr_px).allMatch(cell -> cell == 0 || cell == 1));
		// Not the single middle cell, and not all alike.
		long ones = Arrays.stream(app.curr_px).filter(cell -> cell == 1).count();
		// The ends are exclusive: one live cell would look like the default start, and 300 would
		// be a uniform row.
		assertTrue(1 < ones && ones < 300, ones + " ones");
	}

	@Test
	void defaultGoesBackToRule110TheMiddleCellAndAClearCanvas() throws Exception {
		type("30");
		press(app.rand_state_btn);
		press(app.bt1);
		waitForLine(2);
		press(app.bt1);
		press(app.bt0);
		assertEquals(DEFAULT_STATE, app.state_lb.getText());
		assertEquals("110", app.tf.getText());
		assertArrayEquals(middleCellOnly(), app.curr_px);
		assertEquals(0, app.line);
		WritableImage canvas = canvas();
		for (int row = 0; row < 300; row++) {
			assertEquals(List.of(), blackCells(canvas, row));
		}
	}

	@Test
	void menuItemOpensTheManual() throws Exception {
		fx(() -> {
			// The lookup takes the first node with the menu-bar style class, then fires the first
			// item of its first menu.
			MenuBar bar = (MenuBar) stage.getScene().lookup(".menu-bar");
			bar.getMenus().get(0).getItems().get(0).fire();
			return null;
		});
		assertTrue(app.mnst.isShowing());
		assertEquals("説明書", app.mnst.getTitle());
	}

	@Test
	void rowEndsAndTheCanvasWrapAround() throws Exception {
		type("90");
		press(app.tfbt);
		fx(() -> {
			// Only the two edge cells are left alive, and drawing starts on the last canvas row,
			// to exercise both wraparounds.
			app.curr_px[150] = 0;
			app.curr_px[0] = 1;
			app.curr_px[299] = 1;
			app.line = 299;
			return null;
		});
		press(app.bt1);
		// The first tick draws row 299 and wraps line to 0, so waiting for 1 covers rows 299 and
		// 0.
		waitForLine(1);
		press(app.bt1);
		// Rule 90 makes each cell L xor R of the row before, the ends being neighbours.
		WritableImage canvas = canvas();
		// Cell 0 sees L=cell 299=1 and R=0, so it becomes 1. Cell 299 sees R=cell 0=1, so it also
		// becomes 1. The next step gives cell 0 L=1 and R=1, so it becomes 0, and that row is
		// drawn at row 0.
		assertEquals(List.of(0, 1, 298, 299), blackCells(canvas, 299));
		assertEquals(List.of(1, 2, 297, 298), blackCells(canvas, 0));
	}

	@Test
	@Order(Integer.MAX_VALUE) // it ends the toolkit, so it runs last
	void closingTheMainWindowStopsTheTimerAndEndsTheToolkit() throws Exception {
		Thread fxThread = fx(Thread::currentThread);
		fx(() -> {
			try {
				stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
			} catch (IllegalStateException toolkitGone) {
				// Without the launcher Platform.exit ends the toolkit at once, so the stage's own
				// hide after the program's handler finds it gone.
			}
			return null;
		});
		// java.util.Timer refuses new tasks once cancelled, so this shows the close handler
		// cancelled it.
		assertThrows(IllegalStateException.class, () -> app.tm.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
		// Once the toolkit has ended, the FX thread finishes; the join is bounded so a live thread
		// fails the assertion instead of blocking.
		fxThread.join(10000);
		assertFalse(fxThread.isAlive());
	}

	/**
	 * Any exception from call comes back wrapped in an ExecutionException, and a stalled FX thread
	 * gives a TimeoutException after 10 seconds.
	 */
	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(10, SECONDS);
	}

	void type(String text) throws Exception {
		fx(() -> {
			app.tf.setText(text);
			return null;
		});
	}

	void press(Button button) throws Exception {
		fx(() -> {
			button.fire();
			return null;
		});
	}

	void waitForLine(int line) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 5 ms. On timeout it returns quietly, leaving the caller's assertions to
		// fail.
		while (fx(() -> app.line) != line && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	WritableImage canvas() throws Exception {
		return fx(() -> app.cv.snapshot(null, null));
	}

	static List<Integer> blackCells(WritableImage canvas, int row) {
		List<Integer> black = new ArrayList<>();
		for (int x = 0; x < 300; x++) {
			// Only fully opaque pure black counts, and just the first 300 columns of the row are
			// read.
			if (canvas.getPixelReader().getArgb(x, row) == 0xFF000000) {
				black.add(x);
			}
		}
		return black;
	}

	static int[] middleCellOnly() {
		int[] cells = new int[300];
		cells[150] = 1;
		return cells;
	}
}

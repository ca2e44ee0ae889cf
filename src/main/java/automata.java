/*
 * Runs a one-dimensional, two-state cellular automaton on a ring of 300 cells in a JavaFX window
 * and paints each generation as one row of a 300×300 canvas. A java.util.Timer fires every 33 ms
 * on its own thread. While mode is 1, each tick computes the next generation into the shared cell
 * arrays and byte buffer, then posts a copy of that row to the FX thread, which draws it at the
 * line cursor. Button handlers on the FX thread switch mode or reset the rule, cells and canvas.
 * The reset buttons stay disabled while running, which keeps their array writes away from the
 * timer's. Closing the window cancels the timer before exiting.
 */
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class automata extends Application {

	// キャンバス
	Canvas cv = new Canvas(300, 300);
	GraphicsContext gc = cv.getGraphicsContext2D();
	/**
	 * Writes raw pixels straight into the canvas; together with the byte RGB format below, each
	 * pixel is three consecutive bytes, matching the layout of buffer.
	 */
	PixelWriter pw = gc.getPixelWriter();
	PixelFormat<ByteBuffer> pixelformat = PixelFormat.getByteRgbInstance();
	// キャンバスのどの縦位置から色づけするかのカーソル
	int line = 0;

	// 現在の世代と次世代のセルの状態(0か1)を保持するための配列と、ルールを表した配列
	int[] curr_px = new int[300]; // 色づけの横幅に合わせた
	/**
	 * The new generation is built here while curr_px is still being read, so every cell updates
	 * from the previous generation and not from already-updated neighbours.
	 */
	int[] next_px = new int[300];
	/**
	 * Entry n is bit n of the rule number, indexed by n = L + 2C + 4R of a cell's neighbourhood;
	 * for rule 110 it holds 0,1,1,1,0,1,1,0.
	 */
	int[] rule_cell = new int[8];
	// curr_pxとnext_pxの状態をイメージに直接渡す際の画素情報変数
	// 1ならrgb(0,0,0) 0ならrgb(FF,FF,FF)
	byte[] buffer = new byte[curr_px.length * 3]; // rgbそれぞれ8ビット8ビット8ビットを1単位とするから
	// 0は操作可能な状態　1は計算アニメーション開始してる状態
	volatile int mode = 0;

	// ボタン

	Button bt1 = new Button("スタート");
	Button bt0 = new Button("デフォルトの状態に戻す");

	TextField tf = new TextField("110");
	Button tfbt = new Button("ルールを適用");
	Label err_lb = new Label("-");

	Button rand_state_btn = new Button("初期状態をランダムに設定し、ルールを適用");

	/**
	 * Index 0 holds the stop icon shown while running, index 1 the start icon.
	 */
	ImageView iv[] = new ImageView[2];
	// メニュー用のステージ
	Stage mnst = new Stage();

	// タイマーとタスクを使ってアニメーションする
	Timer tm = new Timer();

	Label state_lb = new Label();

	@Override
	public void start(Stage primaryStage) throws Exception {

		// メニューバーとメニュー設定
		MenuBar mn = new MenuBar();
		mn.setBackground(new Background(new BackgroundFill(Color.DARKKHAKI, null, null)));
		Menu m = new Menu("メニュー");
		MenuItem mi = new MenuItem("説明書");
		mi.setId("menu");
		mn.getMenus().add(m);
		m.getItems().add(mi);
		MNHandler mn_handle = new MNHandler();
		// The handler sits on the Menu, so item actions reach it and the target's id selects the
		// manual item.
		m.addEventHandler(ActionEvent.ANY, mn_handle);

		// アイコン
		iv[0] = new ImageView("stop.png");
		iv[1] = new ImageView("start.png");

		// ラベル
		Label set = new Label("一次元セルオートマトンジェネレータ");
		set.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));

		// ボタン
		bt1.setId("1");
		bt1.setGraphic(iv[1]);
		BTHndler bt_handle = new BTHndler();
		bt1.addEventHandler(ActionEvent.ANY, bt_handle);

		bt0.setId("0");
		bt0.setDisable(false);
		bt0.addEventHandler(ActionEvent.ANY, bt_handle);

		tfbt.setId("2");
		tfbt.setDisable(false);
		tfbt.addEventHandler(ActionEvent.ANY, bt_handle);

		rand_state_btn.setId("3");
		rand_state_btn.setDisable(false);
		rand_state_btn.addEventHandler(ActionEvent.ANY, bt_handle);

		// Must run before bit_trans below so the label shows the default rule 110.
		init_data();
		
		state_lb.setText("ルール:"+bit_trans()+" 初期状態:真ん中のみ1");
		state_lb.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
		// ラベル2
		Label set2 = new Label("ルール(0から255の整数)：");
		set2.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
		err_lb.setBackground(new Background(new BackgroundFill(Color.RED, null, null)));

		// 横一列に乗せるためのボックス
		HBox hb = new HBox();
		ObservableList<Node> hn = hb.getChildren();
		hn.add(set2);
		hn.add(tf);

		// 配置用ボックス
		VBox vb = new VBox();
		ObservableList<Node> vn = vb.getChildren();
		vn.add(mn);
		vn.add(set);
		vn.add(state_lb);
		vn.add(cv);
		vn.add(bt1);
		vn.add(hb);
		vn.add(tfbt);
		vn.add(rand_state_btn);
		vn.add(new Text(""));
		vn.add(bt0);
		vn.add(err_lb);

		vb.setBackground(null);
		vb.setSpacing(5);
		Image bg = new Image("back_lay.png");
		ImagePattern ip = new ImagePattern(bg);

		// シーン設定
		primaryStage.setScene(new Scene(vb, 300, 600, ip));
		primaryStage.setTitle("一次元セルオートマトン");

		FinHandler fh = new FinHandler();
		primaryStage.addEventHandler(WindowEvent.ANY, fh);

		primaryStage.setX(500);
		primaryStage.setY(100);
		primaryStage.show();

		// The owner can only be set before the stage is first shown; open_menu shows it later.
		mnst.initOwner(primaryStage);
		
		// The task runs for the whole life of the application and simply does nothing while mode
		// is 0.
		tm.schedule(new Cell_compute(), 0, 33); // 33ミリ秒ごとに計算させる

	}

	// メニューボタン処理
	private class MNHandler implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent ev) {
			MenuItem m = (MenuItem) ev.getTarget();
			String s = m.getId();
			if (s.equals("menu")) {
				open_menu();
			}
		}
	}

	// ウィンドウ処理
	private class FinHandler implements EventHandler<WindowEvent> {
		@Override
		public void handle(WindowEvent ev) {
			if (ev.getEventType() == WindowEvent.WINDOW_CLOSE_REQUEST) {
				// The Timer's thread is not a daemon, so without cancelling it the process would
				// stay alive after Platform.exit.
				tm.cancel();
				tm.purge();
				Platform.exit();
			}
		}
	}

	// ボタン処理
	private class BTHndler implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent ev) {
			Button btn = (Button) ev.getTarget();
			// The ids "0" to "3" set in start choose the action: reset to defaults, start/stop,
			// apply the rule, or apply the rule with random cells.
			String s = btn.getId();
			if (s.equals("1")) {
				if (mode == 0) {
					// Disabling the reset buttons while running keeps FX-thread writes to curr_px,
					// rule_cell and line from interleaving with make_px on the timer thread.
					mode = 1;
					err_lb.setText("-");
					bt0.setDisable(true);
					tfbt.setDisable(true);
					rand_state_btn.setDisable(true);
					bt1.setText("ストップ");
					bt1.setGraphic(iv[0]);
				} else if (mode == 1) {
					mode = 0;
					bt0.setDisable(false);
					tfbt.setDisable(false);
					rand_state_btn.setDisable(false);
					bt1.setText("スタート");
					bt1.setGraphic(iv[1]);
				}else {
					mode = 0;
					bt1.setText("スタート");
					bt1.setGraphic(iv[1]);
				}
			}
			if (s.equals("0")) {
				init_data();
				tf.setText("110");
				gc.clearRect(0, 0, cv.getWidth(), cv.getHeight());
				state_lb.setText("ルール:"+bit_trans()+" 初期状態:真ん中のみ1");
			}
			if (s.equals("2")) {
				// init_data first restores rule 110, so if make_Rule rejects the input, for
				// example "300", the rule stays 110 while the error label explains why.
				init_data();
				gc.clearRect(0, 0, cv.getWidth(), cv.getHeight());
				make_Rule();
				state_lb.setText("ルール:"+bit_trans()+" 初期状態:真ん中のみ1");
			}
			if (s.equals("3")) {
				init_data();
				gc.clearRect(0, 0, cv.getWidth(), cv.getHeight());
				make_Rule();
				// Runs after init_data so the random cells replace its single centre cell.
				init_state();
				state_lb.setText("ルール:"+bit_trans()+" 初期状態:ランダム");
			}
		}
	}

	/**
	 * Reuses the one owned Stage, replacing its scene on every call, so repeated clicks keep a
	 * single manual window.
	 */
	private void open_menu() {
		Text mn1 = new Text("ようこそ");
		Text mn2 = new Text("ここはアプリの使い方と一次元セルオートマトンを軽く紹介します。");
		Text mn3 = new Text("すごくざっくり説明するとセルオートマトンはパターンを生成することができます。");
		Text mn4 = new Text("  今回は一次元なので空間は線になっており、それを一世代ごとに積み重ねています。");
		Text mn5 = new Text("  前の世代を使ってすべてのセルを一斉に更新しています。");
		Text mn6 = new Text("  セルの状態は状態を変えるルール、初期状態によってきまり、突然変異はありません。");
		Text mn7 = new Text("  セルの状態は生と死(１と０)の2パターンです。");
		Text mn8 = new Text("  次の世代のセルは注目するセルとその両隣のセルからルールに従って決定します。\n");
		Text mn9 = new Text("例えば、ルールが110で注目するセルをp番目とします。");
		Text mn10 = new Text("  p番目の値をC,p-1番目の値をL,p+1番目の値をRのとき");
		Text mn11 = new Text("  n=L*2^0+C*2^1+R*2^2　となる。");
		Text mn12 = new Text("  ルールの数を2進数で表したときのnビット目の値が次の世代のp番目の値となります。");
		Text mn13 = new Text("  ルール110は二進数で01101110です。");
		Text mn14 = new Text("  ｎが1の場合、次の世代のp番目の値は１です。");
		Text mn15 = new Text("  ｎが7の場合、次の世代のp番目の値は0です。");
		Text mn16 = new Text("  これをすべてのセルに対して、繰り返し計算することで次の世代を作ることができます。\n");
		Text mn17 = new Text("さてアプリの使い方です。");
		Text mn18 = new Text("・スタートボタンを押すことで一次元セルラーオートマトンを実行します。");
		Text mn19 = new Text("  デフォルトの状態では、ルールを110、最初の世代を真ん中を１、それ以外はすべて0です。");
		Text mn20 = new Text("  「デフォルトの状態に戻す」でいつでもこの状態に戻すことができます。");
		Text mn21 = new Text("・パターン生成は無限に繰り返し続くので飽きたらストップしてください。");
		Text mn22 = new Text("・テキストフィールドに0から255までの数値を入力し、");
		Text mn23 = new Text("  「ルールを適用」を押すとルールが変わります。\n  初期状態は真ん中のみ１となります。");
		Text mn24 = new Text("  生成されるパターンも変わるのでいろいろ試してください。");
		Text mn30 = new Text("・「初期状態をランダムに設定し、ルールを適用」は、");
		Text mn31 = new Text("  最初の世代をランダムにして、テキストフィールドに入力されたルールを適用します。");
		Text mn32 = new Text("  ・ちなみに私のおすすめは、ルール：120 初期状態をランダムにしたものと、\n  ルール：90 初期状態：真ん中のみ1です。\n");
		Text mn104 = new Text("これでざっくりとした説明は以上です。");
		Text mn105 = new Text("セルオートマトンが生成するパターンはルールによって、");
		Text mn106 = new Text("周期的なものや、固定化するもの、カオスを作るものなどがあります。");
		Text mn107 = new Text("詳しく知りたいならググってください。");

		VBox vb = new VBox();
		vb.getChildren().addAll(mn1, mn2, mn3, mn4, mn5, mn6, mn7, mn8, mn9,
				mn10, mn11, mn12, mn13, mn14, mn15, mn16, mn17, mn18,
				mn19, mn20, mn21, mn22, mn23, mn24, mn30, mn31, mn32,
				mn104, mn105, mn106, mn107);
		vb.setPadding(new Insets(5));
		Scene menu = new Scene(vb);
		mnst.setScene(menu);
		mnst.setTitle("説明書");
		mnst.setX(810);
		mnst.setY(100);
		mnst.show();
	}

	/**
	 * Sums rule_cell[i]·2^i, e.g. bits 0,1,1,1,0,1,1,0 give 2+4+8+32+64 = 110.
	 */
	private int bit_trans() { // 2進数を10進数に変換する
		int ans = 0;
		for (int i = 0; i < rule_cell.length; i++) {
			ans += rule_cell[i] * (int) Math.pow(2, i);
		}
		return ans;
	}

	/**
	 * Also resets the line cursor so drawing restarts at the top row, and leaves exactly one live
	 * cell at index 150.
	 */
	private void init_data() {// データ初期化ルールを110とする
		rule_cell[0] = 0;
		rule_cell[1] = 1;
		rule_cell[2] = 1;
		rule_cell[3] = 1;
		rule_cell[4] = 0;
		rule_cell[5] = 1;
		rule_cell[6] = 1;
		rule_cell[7] = 0;
		line = 0;
		for (int i = 0; i < curr_px.length; i++) {
			curr_px[i] = 0;
			next_px[i] = 0;
			if (i == 150)
				curr_px[i] = 1;
		}
	}

	private void make_Rule() { // ルール作成
		err_lb.setText("-");
		// Starts at 110 so a parse failure still encodes rule 110, with the error message kept.
		int rule=110;
		try{
			 rule = Integer.parseInt(tf.getText());
		}catch(NumberFormatException e) {
			err_lb.setText("有効でない文字・数値の入力です。0から255を入力してください");
		}
		if(0<=rule&&rule<=255) {
			// Peels off the lowest bit first: 110 → 0,1,1,1,0,1,1,0 into indexes 0 to 7.
			for (int i = 0; i < rule_cell.length; i++) {
				rule_cell[i] = rule % 2;
				rule /= 2;
			}
		}else{
			err_lb.setText("0から255を入力してください");
		}
		
	}

	/**
	 * Creates a new Random on each call, takes a random long modulo 10000, mixes it with xorshift
	 * steps of 13, 17 and 5, and reduces the result modulo 2.
	 */
	private int Xorshift() { // 0か1を返す
		Random ran = new Random();
		long xor = ran.nextLong() % 10000;
		xor = xor ^ (xor << 13);
		xor = xor ^ (xor >> 17);
		xor = xor ^ (xor << 5);
		return (int) (xor % 2);
	}

	private void init_state() { // 初期状態を乱数にする
		for (int i = 0; i < curr_px.length; i++) {
			curr_px[i] = Xorshift();
		}
	}

	private void make_px() { // 次世代を作る

		int sym = 0;
		// The ends wrap around, so the row is a ring: cell 0 takes the last cell as its left
		// neighbour, and the last cell takes cell 0 as its right.
		for (int i = 0; i < curr_px.length; i++) { // 順番はcurr_px==L,C,R
			if (i == 0) { // 端っこが特殊な処理をするから
				sym = curr_px[curr_px.length - 1] * 1 + curr_px[i] * 2
						+ curr_px[i + 1] * 4;
				next_px[i] = rule_cell[sym];
			} else if (i == curr_px.length - 1) {
				sym = curr_px[i - 1] * 1 + curr_px[i] * 2 + curr_px[0] * 4;
				next_px[i] = rule_cell[sym];
			} else {
				// Example with rule 110 and only cell 150 alive: cell 149 gets sym 4 → 0, cell 150
				// gets sym 2 → 1, cell 151 gets sym 1 → 1.
				sym = curr_px[i - 1] * 1 + curr_px[i] * 2 + curr_px[i + 1] * 4;
				next_px[i] = rule_cell[sym];
			}
		}
		// next_pxの値をcurr_pxに渡す
		for (int i = 0; i < curr_px.length; i++) {
			curr_px[i] = next_px[i];
		}
		// 現在の世代の状態（curr_px）をbufferに渡す
		int k = 0;
		for (int i = 0; i < curr_px.length; i++) {
			// A live cell becomes three bytes of 0 (black); a dead cell becomes three bytes of -1,
			// which is 0xFF (white).
			if (curr_px[i] == 1) { // グレイスケール
				buffer[k++] = 0;
				buffer[k++] = 0;
				buffer[k++] = 0;
			} else {
				buffer[k++] = -1;
				buffer[k++] = -1;
				buffer[k++] = -1;
			}
		}
	}

	// 色づけ
	private void drawCanvas(byte[] row) {
		// Writes one row curr_px.length pixels wide at y = line, reading 3 bytes per pixel from
		// the start of row.
		pw.setPixels(0, line, curr_px.length, 1, pixelformat, row, 0, 3);
		// After row 299 the cursor wraps to 0, so new generations overwrite the oldest rows from
		// the top.
		line = (line + 1) % 300;
	}

	private class Cell_anime implements Runnable { // アニメ処理
		// Copied on the Timer thread when posted, so the next make_px cannot change this
		// generation's row before the FX thread draws it.
		byte[] row = buffer.clone();

		public void run() {
			// Re-checks mode on the FX thread, so a row posted just before Stop was pressed is
			// dropped.
			if (mode == 1)
				drawCanvas(row);
		}
	}

	private class Cell_compute extends TimerTask { // 生成、計算処理
		public void run() {
			// Runs on the timer thread; make_px changes curr_px, next_px and buffer there, and
			// building Cell_anime right after takes its snapshot of buffer.
			if (mode == 1) {
				
				make_px();
				Platform.runLater(new Cell_anime());
			}
		}
	}

	public static void main(String[] args) {
		// Hands control to JavaFX, which creates the instance and calls start on the FX thread.
		launch(args);
	}
}

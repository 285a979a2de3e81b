/*
 * Drives the main frame through JUnit. Each test builds a fresh frame in start, and close exits it
 * if it is still displayable. Tests press the frame's buttons and the tray icon's menu items,
 * mostly on the event dispatch thread through edt, then read private state such as timerUpdate and
 * jLblImg through the reflective field helper. Opened pages are counted from the lines of the file
 * named by STUB_BROWSER_LOG, polled because the browser writes it outside the test thread.
 */
package sp1;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.Timer;

import javax.swing.*;

import org.junit.*;

/**
 * The program's jobs, run through the frame as main creates it. Runs inside the stand-in
 * desktop (stubs/desktop), whose stand-in browser writes each address to $STUB_BROWSER_LOG.
 */
public class QQDSM_20131103Test {

	/**
	 * Address each upgrade path is expected to open.
	 */
	private static final String PAGE = "http://blog.example/updates";

	private QQDSM_20131103 frame;

	@Before
	public void start() throws Exception {
		frame = new QQDSM_20131103();
		// The frame is built on the test thread, so this waits for its queued showing work before
		// any test asserts.
		new Robot().waitForIdle();
	}

	@After
	public void close() throws Exception {
		// The close test has already disposed the frame, and this guard skips a second exit.
		if (frame.isDisplayable()) {
			edt(frame::exit);
		}
	}

	@Test
	public void startShowsFrameAndTrayIcon() throws Exception {
		assertTrue(frame.isShowing());
		assertTrue(frame.isUndecorated());
		assertEquals(0.8f, frame.getOpacity(), 0.001f);
		assertEquals(new Dimension(568, 454), frame.getSize());
		Point centre = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
		// Half of 568 by 454 is 284 by 227, so the frame is centred on the screen's centre point.
		assertEquals(new Point(centre.x - 284, centre.y - 227), frame.getLocation());
		assertEquals(field(frame, "title"), frame.getTitle());
		assertTrue(labelImage().endsWith("image/welcome.jpg"));
		Container east = (Container) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.EAST);
		List<String> names = new ArrayList<>();
		for (JButton b : buttons(east)) {
			// Icon-only buttons have empty text, so they are named by their tooltip instead.
			names.add(b.getText().isEmpty() ? b.getToolTipText() : b.getText());
		}
		assertEquals(Arrays.asList("关闭", "最小化", "对比", "升级", "帮助"), names);

		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icons.length);
		assertEquals(frame.getTitle(), icons[0].getToolTip());
		PopupMenu menu = icons[0].getPopupMenu();
		assertEquals(3, menu.getItemCount());
		assertEquals("打开主面板", menu.getItem(0).getLabel());
		assertEquals("在线升级", menu.getItem(1).getLabel());
		assertEquals("退出", menu.getItem(2).getLabel());
	}

	@Test
	public void dragMovesFrameByPointerOffset() throws Exception {
		JLabel label = label();
		Point before = frame.getLocation();
		edt(() -> {
			label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 40, 20, 1, false, MouseEvent.BUTTON1));
			// A press at (40,20) and a drag to (55,18) give an offset of (+15,-2), which the
			// frame's location must follow.
			label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 55, 18, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(new Point(before.x + 15, before.y - 2), frame.getLocation());
	}

	@Test
	public void compareShowsCaptureLeftOfFrame() throws Exception {
		JWindow red = new JWindow();
		try {
			edt(() -> {
				frame.setLocation(600, 300);
				red.getContentPane().setBackground(Color.RED);
				// The red window covers exactly the area the compare button is expected to
				// capture, so both corners of the captured image must be red.
				red.setBounds(91, 272, 500, 510);
				red.setVisible(true);
			});
			new Robot().waitForIdle();
			// Gives the red window time to be painted before the capture.
			Thread.sleep(500);
			edt(button("对比")::doClick);
		} finally {
			red.dispose();
		}
		Icon icon = label().getIcon();
		assertEquals(500, icon.getIconWidth());
		assertEquals(510, icon.getIconHeight());
		BufferedImage shown = new BufferedImage(500, 510, BufferedImage.TYPE_INT_RGB);
		icon.paintIcon(null, shown.getGraphics(), 0, 0);
		assertEquals(Color.RED.getRGB(), shown.getRGB(0, 0));
		assertEquals(Color.RED.getRGB(), shown.getRGB(499, 509));
	}

	@Test
	public void helpShowsTips() throws Exception {
		edt(button("帮助")::doClick);
		assertTrue(labelImage().endsWith("image/tips.jpg"));
	}

	@Test
	public void minimizeHidesAndTrayRestores() throws Exception {
		edt(button("最小化")::doClick);
		assertFalse(frame.isVisible());
		MouseEvent click = new MouseEvent(frame, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1);
		// Calls the tray icon's first mouse listener directly instead of relying on a real tray
		// click.
		edt(() -> SystemTray.getSystemTray().getTrayIcons()[0].getMouseListeners()[0].mouseClicked(click));
		assertTrue(frame.isVisible());

		edt(button("最小化")::doClick);
		chooseInTray(0);
		assertTrue(frame.isVisible());

		// iconified from the task bar, 打开主面板 brings it back too
		edt(() -> frame.setExtendedState(Frame.ICONIFIED));
		Thread.sleep(500);	// the window manager answers in its own time
		assertEquals(Frame.ICONIFIED, frame.getExtendedState());
		chooseInTray(0);
		Thread.sleep(500);
		assertEquals(Frame.NORMAL, frame.getExtendedState());
	}

	@Test
	public void updateOpensPageAndExtendsReminder() throws Exception {
		int opened = browsed().size();
		Timer old = (Timer) field(frame, "timerUpdate");
		edt(button("升级")::doClick);
		assertEquals(PAGE, awaitBrowsed(opened + 1).get(opened));
		assertCancelled(old);
		Timer current = (Timer) field(frame, "timerUpdate");
		// Upgrading cancels the old reminder and schedules a new one with a period of one hour.
		assertEquals(60 * 60 * 1000L, period(current));

		chooseInTray(1);
		assertEquals(PAGE, awaitBrowsed(opened + 2).get(opened + 1));
		// The tray's upgrade item opens the page but leaves the reminder timer unchanged.
		assertSame(current, field(frame, "timerUpdate"));
	}

	@Test
	public void reminderRunsFromStartAndAsksToUpdate() throws Exception {
		Timer timer = (Timer) field(frame, "timerUpdate");
		// The reminder set up at start repeats every ten minutes.
		assertEquals(10 * 60 * 1000L, period(timer));
		int opened = browsed().size();

		answerReminder(timer, JOptionPane.NO_OPTION);
		assertSame(timer, field(frame, "timerUpdate"));
		// Answering no keeps the timer and opens nothing.
		assertEquals(opened, browsed().size());

		answerReminder(timer, JOptionPane.YES_OPTION);
		assertEquals(PAGE, awaitBrowsed(opened + 1).get(opened));
		assertNotSame(timer, field(frame, "timerUpdate"));
	}

	@Test
	public void closeDisposesStopsReminderAndRemovesTrayIcon() throws Exception {
		Timer timer = (Timer) field(frame, "timerUpdate");
		edt(button("关闭")::doClick);
		assertFalse(frame.isDisplayable());
		assertCancelled(timer);
		assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
	}

	/** Runs the reminder's task as its timer would, and answers the dialog it shows. */
	private void answerReminder(Timer timer, int answer) throws Exception {
		// The task blocks on a modal dialog, so it runs on its own thread while this thread finds
		// and answers that dialog.
		Thread run = new Thread(task(timer));
		run.start();
		JOptionPane pane = null;
		// Polls for up to 100 × 100 ms. If no dialog is found, pane stays null and the getMessage
		// call below fails the test.
		for (int i = 0; pane == null && i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane p = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					pane = p.getValue() == JOptionPane.UNINITIALIZED_VALUE ? p : pane;	// not yet answered
				}
			}
		}
		assertEquals("您的程序版本过旧，是否升级？", pane.getMessage());
		new Robot().waitForIdle();	// the dialog is up and waits for its answer
		JOptionPane shown = pane;
		edt(() -> shown.setValue(answer));
		// Waits up to ten seconds for the task to finish its work after the answer.
		run.join(10000);
		assertFalse(run.isAlive());
	}

	private static TimerTask task(Timer timer) throws Exception {
		// Reads private java.util.Timer internals. Slot 1 of the task array holds the task that
		// runs next.
		return (TimerTask) ((Object[]) field(field(timer, "queue"), "queue"))[1];
	}

	private static long period(Timer timer) throws Exception {
		// For example, a fixed delay of 600000 ms is stored as -600000, and negating it gives
		// 600000.
		return -(long) field(task(timer), "period");	// schedule() keeps a fixed-delay period negated
	}

	private static void chooseInTray(int item) throws Exception {
		MenuItem m = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItem(item);
		// Delivers an action event to the item so its listeners run as if the user had chosen it.
		edt(() -> m.dispatchEvent(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, m.getActionCommand())));
	}

	private static void assertCancelled(Timer timer) {
		// A cancelled Timer rejects any new schedule with IllegalStateException, so this throw
		// proves the timer was cancelled.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1000));
	}

	private static List<String> browsed() throws Exception {
		Path log = Paths.get(System.getenv("STUB_BROWSER_LOG"));
		// A missing log means no page has been opened yet, which counts as zero.
		return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<>();
	}

	private static List<String> awaitBrowsed(int count) throws Exception {
		// Waits up to about ten seconds. If fewer lines arrive, the caller's get throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < 100 && browsed().size() < count; i++) {
			Thread.sleep(100);
		}
		return browsed();
	}

	private JLabel label() throws Exception {
		return (JLabel) field(frame, "jLblImg");
	}

	private String labelImage() throws Exception {
		// Tests compare the icon description by path suffix, for example image/tips.jpg.
		return ((ImageIcon) label().getIcon()).getDescription();
	}

	private JButton button(String name) {
		for (JButton b : buttons(frame.getContentPane())) {
			if (name.equals(b.getText()) || name.equals(b.getToolTipText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + name);
	}

	private static List<JButton> buttons(Container c) {
		List<JButton> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (child instanceof JButton) {
				found.add((JButton) child);
			} else if (child instanceof Container) {
				found.addAll(buttons((Container) child));
			}
		}
		return found;
	}

	private static Object field(Object o, String name) throws Exception {
		// Walks up the superclasses until one declares the field. If even the topmost class lacks
		// it, the NoSuchFieldException is rethrown.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	private static void edt(Runnable r) throws Exception {
		// Blocks until r has run on the event dispatch thread. An exception thrown by r comes back
		// wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}
}

/*
 * Shows a fixed-size, undecorated, partly transparent window whose label shows a welcome picture,
 * a screen capture or a help picture, with a button column and a tray icon that both bring the
 * window back or exit. The compare button captures a screen area to the left of the window into
 * the label, then sends the window behind others. Dragging the label moves the window using the
 * press point stored in shared fields. After a year threshold, a timer asks the user to update,
 * and each update request restarts it with a longer period.
 */
package sp1;

import com.sun.awt.AWTUtilities;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class QQDSM_20131103 extends JFrame {

	private static final long serialVersionUID = -267804510087895906L;

	private JButton jBtnClose = null;
	private JButton jBtnMin = null;
	private JButton jBtnCmpr = null;
	private JButton jBtnUpdate = null;
    private JButton jBtnHelp = null;

	private JLabel jLblImg = null;

	private JPanel jPnlBtn = null;

	private String webSite = "http://blog.example/updates";	// base web site

	private static String title = "QQ找茬魔镜2011 正式版";

	private String imgLibURL = "image/";	// image resource path.
	private String welcomeURL = imgLibURL + "welcome.jpg";
	private String tipsURL = imgLibURL + "tips.jpg";
	private String iconURL = imgLibURL + "icon.png";
	private String closeURL = imgLibURL + "close.png";
	private String minURL = imgLibURL + "min.png";
	private String cmprURL = imgLibURL + "find.png";

	private SystemTray tray = null;		// to use tray, the OS should support it.
	private TrayIcon trayIcon = null;

	/**
	 * Capture origin relative to the window's top-left corner: the 500 by 510 area starts 509
	 * pixels to the left and 28 pixels above it.
	 */
	private int offsetX = -509;		// 设置捕捉屏幕初始位置
	private int offsetY = -28;

	/**
	 * Set by mousePressed on the label and read by mouseDragged, so a press must come before a
	 * drag.
	 */
	private int pressX = 0;		// 窗口拖动时，鼠标按键时的位置
	private int pressY = 0;

	/**
	 * Minutes, turned into milliseconds in warnRegular; update overwrites it with extPerid, so
	 * later reminders use the longer period.
	 */
	private int warnPerid = 10;	// the time length to warn users.
	private int extPerid = 60;	// extend time when users don't update in time.

						// the variety of timer, for check update system regular.
	private Timer timerUpdate = null;


	public QQDSM_20131103() {
		super(title);
		Init();
	}

	/**
	 * 初始化程序
	 */
	public void Init() {
		// 显示控件
		this.setIconImage(getImageIcon(iconURL).getImage());
		this.add(getJLblImg(), BorderLayout.CENTER);
		this.add(getJPnlBtn(), BorderLayout.EAST);

		// 窗口配置
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		this.setSize(568, 454);
		this.setResizable(false);	// window size is fixed
		this.setLocationRelativeTo(null); // the center of the screen
		// setUndecorated must run before setVisible, since Swing rejects it once the frame is
		// displayable.
		this.setUndecorated(true);		// hide the title bar
		AWTUtilities.setWindowOpacity(this, 0.8f);	// 不透明度80%
		this.setVisible(true);

		// system tray
		getTray();		// 系统托盘

		// update reminder
		checkUpdate();

		// 关闭窗口
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
	}

	/**
	 * 从URL返回一个图像图标文件
	 *
	 * @param imgURL	图标路径
	 * @return	返回图像文件
	 */
	public ImageIcon getImageIcon(String imgURL) {
		// Resolved against this class's package, so "image/..." means an image folder beside the
		// class; a missing file makes the calling button fall back to its text.
		return new ImageIcon(this.getClass().getResource(imgURL));
	}

	/**
	 * 设置系统托盘
	 *
	 * @return	返回一个系统托盘图标
	 */
	public SystemTray getTray() {
		tray = SystemTray.getSystemTray();

		PopupMenu pm = new PopupMenu();
		MenuItem itmOpen = new MenuItem("打开主面板");
		MenuItem itmExit = new MenuItem("退出");
		MenuItem itmUpdate = new MenuItem("在线升级");
		pm.add(itmOpen);
		pm.add(itmUpdate);
		pm.add(itmExit);

		Image imgTrayIcon = getImageIcon(iconURL).getImage();
		trayIcon = new TrayIcon(imgTrayIcon, "", pm);
		trayIcon.setImageAutoSize(true);
		trayIcon.setToolTip(title);

		// add tray icon
		try {
			tray.add(trayIcon);
		} catch (AWTException exc) {
			exc.printStackTrace();
		}

		// system tray event listener
		itmOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Undoes an iconified state as well as a hidden one, since the minimize button
				// only hides the window.
				setExtendedState(JFrame.NORMAL);
				setVisible(true);
			}
		});

		itmUpdate.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				runBrowser();
			}
		});

		itmExit.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});

		trayIcon.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					setExtendedState(JFrame.NORMAL);
					setVisible(true);
				}
			}
		});

		return tray;
	}

	/**
	 * 设置命令按钮面板
	 *
	 * @return	返回按钮所存放的面板
	 */
	public JPanel getJPnlBtn() {
		// Close and minimize sit at the top, update and help at the bottom, and the compare button
		// in the centre takes the leftover height.
		JPanel jPnlBtnUp = new JPanel();
		jPnlBtnUp.setLayout(new GridLayout(2, 1));
		jPnlBtnUp.add(getJBtnClose());
		jPnlBtnUp.add(getJBtnMin());

		JPanel jPnlBtnMid = new JPanel();
		jPnlBtnMid.setLayout(new GridLayout(1, 1));
		jPnlBtnMid.add(getJBtnCmpr());

		JPanel jPnlBtnDown = new JPanel();
		jPnlBtnDown.setLayout(new GridLayout(2, 1));
		jPnlBtnDown.add(getJBtnUpdate());
		jPnlBtnDown.add(getJBtnHelp());

		jPnlBtn = new JPanel();
		jPnlBtn.setLayout(new BorderLayout());

		jPnlBtn.add(jPnlBtnUp, BorderLayout.NORTH);
		jPnlBtn.add(jPnlBtnMid, BorderLayout.CENTER);
		jPnlBtn.add(jPnlBtnDown, BorderLayout.SOUTH);

		return jPnlBtn;
	}

	/**
	 * 关闭按钮
	 *
	 * @return	返回关闭按钮组件
	 */
	public JButton getJBtnClose() {
		jBtnClose = new JButton();
		jBtnClose.setToolTipText("关闭");
		jBtnClose.setFocusable(false);	// 不显示焦点状态
		try {
			jBtnClose.setIcon(getImageIcon(closeURL));
		} catch (Exception e) {
			// Any exception while loading the icon leaves the button with this text instead.
			jBtnClose.setText("X");
		}

		// close window
		jBtnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});

		return jBtnClose;
	}

	/**
	 * 最小化按钮
	 *
	 * @return	返回最小化按钮组件
	 */
	public JButton getJBtnMin() {
		jBtnMin = new JButton();
		jBtnMin.setToolTipText("最小化");
		jBtnMin.setFocusable(false);	// 不显示焦点状态
		try {
			jBtnMin.setIcon(getImageIcon(minURL));
		} catch (Exception e) {
			jBtnMin.setText("－");
		}

		// min the window
		jBtnMin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides rather than iconifies; the window can come back from the tray menu or a
				// left click on the tray icon.
				setVisible(false);
			}
		});

		return jBtnMin;
	}

	/**
	 * 截图对比所在标签
	 *
	 * @return	返回对比截图所在的标签
	 */
	public JLabel getJLblImg() {
		jLblImg = new JLabel();
		jLblImg.setIcon(getImageIcon(welcomeURL));

		// 组件上的拖动功能
		jLblImg.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				// Coordinates are relative to the label, not the screen.
				pressX = e.getX();	// 按住鼠标时的窗口坐标
				pressY = e.getY();
			}
		});

		jLblImg.addMouseMotionListener(new MouseMotionAdapter() {

			public void mouseDragged(MouseEvent e) {
				int left = getLocation().x;
				int top = getLocation().y;
				// The label moves with the window, so e.getX() minus pressX is how far the mouse
				// moved since the press. For a press at 100 and a drag event at 130, the window
				// moves 30 pixels right.
				setLocation(left + e.getX() - pressX, top + e.getY() - pressY);
			}
		});

		return jLblImg;
	}

	/**
	 * 截图对比按钮
	 *
	 * @return	返回截图对比按钮
	 */
	public JButton getJBtnCmpr() {
		jBtnCmpr = new JButton("对比");		// for the name of the button.
		jBtnCmpr.setIcon(getImageIcon(cmprURL));
		jBtnCmpr.setFocusable(false);	// 不显示焦点状态
		jBtnCmpr.setVerticalTextPosition(JButton.BOTTOM);
		jBtnCmpr.setHorizontalTextPosition(JButton.CENTER);
		jBtnCmpr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The area is computed from the window's current position; for a window at
					// (600, 200) it is the rectangle at (91, 172), 500 wide and 510 high.
					jLblImg.setIcon(new ImageIcon(getScreenShot(getX() + offsetX, getY() + offsetY, 500, 510)));
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// Sends the window behind other windows after the capture.
				toBack();
			}
		});

		return jBtnCmpr;
	}

	/**
	 * 帮助按钮
	 * @return	返回帮助按钮
	 */
	public JButton getJBtnHelp() {
		jBtnHelp = new JButton("帮助");
		jBtnHelp.setToolTipText("使用方法");
		jBtnHelp.setFocusable(false);
		jBtnHelp.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				jLblImg.setIcon(getImageIcon(tipsURL));
			}
		});

		return jBtnHelp;
	}

	/**
	 * 升级按钮
	 *
	 * @return	返回升级按钮
	 */
	public JButton getJBtnUpdate() {
		jBtnUpdate = new JButton("升级");
		jBtnUpdate.setToolTipText("升级至最新版");
		jBtnUpdate.setFocusable(false);
		jBtnUpdate.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				update();
			}
		});

		return jBtnUpdate;
	}

	/**
	 * 捕捉一定范围内的图像
	 *
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @return	返回一个对指定范围截图的图像
	 */
	public Image getScreenShot(int x, int y, int w, int h) {
		Image screenshot = null;

		try {
			Robot robot = new Robot();
			 // 利用robot.createScreenCapture捕捉屏幕
			screenshot = robot.createScreenCapture(
					new Rectangle(x, y, w, h)).getScaledInstance(
							w, h, Image.SCALE_SMOOTH);

			MediaTracker tracker = new MediaTracker(new Label());
			tracker.addImage(screenshot, 1);
			// Blocks until the scaled image is ready, so the label gets a complete picture. On any
			// failure the stack trace is printed and the result may still be null.
			tracker.waitForID(1); // 等待图片加载完成
		} catch (Exception e) {
			e.printStackTrace();
		}

		return screenshot;
	}

	/**
	 * 运行默认浏览器
	 */
	public void runBrowser() {
		URI url = null;
		try {
			url = new URI(webSite);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		try {
			Desktop.getDesktop().browse(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * time regular check update.
	 */
	public void checkUpdate() {

		Calendar cal = GregorianCalendar.getInstance();
		int year = cal.get(Calendar.YEAR);

		// Reminders start only when the current year is past this value; earlier, no timer is
		// created and timerUpdate stays null.
		if(year > 2015) {
			warnRegular();
		}

	}

	/**
	 * remind periodically, every warnPerid minutes.
	 */
	public void warnRegular() {
		timerUpdate = new Timer();
		timerUpdate.schedule(new TimerTask() {
			public void run() {
				// Runs on the timer's own thread, not the Swing event thread; only a Yes answer
				// leads to update.
				int result = JOptionPane.showConfirmDialog(rootPane, "您的程序版本过旧，是否升级？", "更新", JOptionPane.YES_NO_OPTION);
				switch (result) {
					case JOptionPane.YES_OPTION: update(); break;
					default: break;
				}
			}
		}, warnPerid * 60 * 1000, warnPerid * 60 * 1000);		// warn periodically.
	}

	/**
	 * open the update page; a running reminder is restarted with the extended period.
	 */
	public void update() {
		// Non-null only if reminders were started, so the button and tray item just open the
		// browser when no reminder runs.
		if (timerUpdate != null) {
			// A cancelled Timer cannot be scheduled again, so checkUpdate builds a new one with
			// the extended period.
			timerUpdate.cancel();
			warnPerid = extPerid;		// extend warn time.
			checkUpdate();
		}

		runBrowser();
	}


	/**
	 * 退出应用程序
	 */
	public void exit() {
		this.dispose();
		// A Timer made with new Timer() runs on a non-daemon thread, which would otherwise keep
		// the program running after the window is disposed.
		if (timerUpdate != null) {
			timerUpdate.cancel();
		}
		if (tray != null) {
			// A tray icon left installed keeps AWT running, so it is removed on exit.
			tray.remove(trayIcon);
		}
	}

	/**
	 * 应用程序主函数
	 *
	 * @param args
	 */
	public static void main(String[] args) {

		// The constructor builds, shows and wires everything, so no further calls are needed.
		new QQDSM_20131103();
	}

}

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;

/**
 * The MIDlet Class for AutoMsg
 */
public class AutoMsgMidlet extends MIDlet {

	public Image stopIcon, infoIcon, warnIcon, fatalIcon, splashIcon;

	public static String AUTOMSGSTORE = "AutoMsgs";

	public static String SETTINGSSTORE = "Settings";

	public static String SENTMSGSTORE = "SentMsgs";

	public static String LOGSTORE = "Logs";

	// To be set from Settings Store
	public static boolean ON = true;

	public static boolean AUDIO = true;

	private SplashCanvas splashCanvas;

	private MainMenu mainMenu;

	private SendTask sendTask;

	private Alert sendingAlert;

	private AutoMsgRecord lastSent;

	private MessageStore autoMsgStore;

	public AutoMsgMidlet() {
		
		//	Initialize icons
		try {
			//	alert icons
			stopIcon = Image.createImage("/icons/Stop.png");
			fatalIcon = Image.createImage("/icons/Fatal.png");
			infoIcon = Image.createImage("/icons/Info.png");
			warnIcon = Image.createImage("/icons/Warn.png");
			//	splash icon
			splashIcon = Image.createImage("/icons/AutoMsgSplash.png");
		} catch (Exception e) {
			stopIcon = null;
			infoIcon = null;
			warnIcon = null;
			fatalIcon = null;
		}

		// Show splash screen
		splashCanvas = new SplashCanvas(Display.getDisplay(this));
		splashCanvas.setFullScreenMode(true);
		// Splash display time in milliseconds.
		splashCanvas.delay = 5000;
		splashCanvas.setTitle("AutoMsg 1.0");
		splashCanvas.setIcon(splashIcon);

		// Create main menu
		mainMenu = new MainMenu(this);

		// Create sending task
		sendTask = new SendTask(this);
		
		// Init audio
		new AudioController(this);
		
		// Create sending alert
		sendingAlert = new Alert("AutoMsg", "Sending message", infoIcon, AlertType.INFO);
		new Gauge("Progress...", false, 2, 0);

		// Set splash's main menu
		splashCanvas.mainMenu = mainMenu;

		// Init last scheduled for send record and store reference
		lastSent = new AutoMsgRecord();
		// Opens the AutoMsgs store used to read record 1 as the last scheduled message in
		// startApp.
		autoMsgStore = new MessageStore(AUTOMSGSTORE, true);

	}

	public void startApp() {

		try {
			// load up settings
			loadSettings();

			// load up last sent record
			lastSent.fromByteArray(autoMsgStore.getRecord(1, true));
			
			// check if last scheduled for send record was meant to be sent by now, send now if required
			long diff = System.currentTimeMillis() - lastSent.time.getTime();
			
			// Sends only when the scheduled time lies from 1 second ahead to 59 seconds behind the
			// clock, e.g. diff 30000 sends and diff 60000 does not, and only while sending is ON.
			if ((diff <= 59000 && diff >= -1000) && ON) {

				//	send if the send time is within the last minute
				//	display sending alert
				Display.getDisplay(this).setCurrent(sendingAlert);
				//	run the send task, which exits this midlet after sending, so startApp returns
				//	and the alert shows while it sends
				Thread t = new Thread(sendTask);
				t.start();
			} else {
			
				// display splash screen normally
				Display.getDisplay(this).setCurrent(splashCanvas);
				
			}

		} catch(InvalidRecordIDException e) {

			// display splash screen, no need to send
			Display.getDisplay(this).setCurrent(splashCanvas);

		} catch(NullPointerException e) {
			
			// Reached when no usable last record is loaded, for example when its time is null;
			// the alert then reports that nothing went out.
			Display.getDisplay(this).setCurrent(sendingAlert);
			sendingAlert.setString("AutoMsg not sent");
		
		} catch(Exception e) {

			reportException(e, mainMenu);

		}
	}

	public void pauseApp() {
		// Pausing re-runs the whole start sequence, so a due message is checked again and may be
		// sent here.
		startApp();
	}

	public void destroyApp(boolean unconditional) {

		notifyDestroyed();

	}

	public void exit() {

		destroyApp(true);

	}

	public void reportException(Exception e, Displayable returnScreen) {

		// The error alert stays up until dismissed, then returns to returnScreen.
		Alert a = new Alert("Error", e.getMessage() + "\n" + e.toString(), stopIcon, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(a, returnScreen);

	}

	private void loadSettings() {

		SettingsStore settingsStore = new SettingsStore(SETTINGSSTORE);

		try {

			// try to load settings from record store
			if (settingsStore.count() != 0) {

				// load user settings
				String status = settingsStore.get("status");

				// ON stays at its default true unless the stored status is exactly "off".
				if (status.equals("off")) {

					ON = false;

				}
			} else {

				// otherwise save default settings
				settingsStore.put("status", "on");
				settingsStore.save();
			}
		} catch(Exception e) {

			reportException(e, splashCanvas);

		}
	}

	public String getCurrentTime() {

		return getTime(0);

	}

	public String getTime(long t) {

		Date d = new Date();

		// A zero argument means the current time, so the epoch instant itself cannot be formatted.
		if (t == 0) {

			d.setTime(System.currentTimeMillis());

		} else {

			d.setTime(t);

		}

		String tstr = d.toString();

		// Date.toString() gives "EEE MMM dd HH:mm:ss zzz yyyy", so "Tue Mar 05 14:07:09 GMT 2013"
		// becomes "Mar 05, '13 14:07:09"; this relies on that fixed layout.
		return tstr.substring(4, 10) + ", '" + tstr.substring(tstr.length()-2) + tstr.substring(10, 19);

	}

}

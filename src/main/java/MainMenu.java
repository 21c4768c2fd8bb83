/*
 * Root list screen with six fixed entries, each picked by its list position in commandAction. It
 * keeps the message list, sent list and log screens, which startWorkers rebuilds and fills on
 * their own threads both at construction and when other screens change the stores. Settings is
 * built fresh and loaded on a new thread on each visit. Help is built once, and About is a one-off
 * alert.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Other screens reach back into this menu: MessageListForm casts its return screen to MainMenu to
 * call startWorkers.
 */
public final class MainMenu extends List

implements CommandListener

{

	private AutoMsgMidlet midlet;

	private Command selectCommand, exitCommand;

	private Image largeIcon, messagesIcon, helpIcon, autoMsgIcon, settingsIcon, logIcon, sentIcon;

	private SettingsForm settingsForm;

	private MessageListForm messageList;

	private SentMessagesList sentList;

	/**
	 * Each thread field holds only the latest worker started; older threads are not joined or
	 * stopped.
	 */
	private Thread messageListThread, sentThread, logThread, settingsThread;

	private HelpForm helpForm;

	private LogForm logForm;

	// this list is the main menu screen
	public MainMenu(AutoMsgMidlet midlet) {

		super("AutoMsg", List.IMPLICIT);

		this.midlet = midlet;

		// Set as the list's select command, so choosing an entry arrives in commandAction as
		// selectCommand rather than List.SELECT_COMMAND.
		selectCommand = new Command("Select", null, Command.OK, 0);

		exitCommand = new Command("Exit", null, Command.EXIT, 0);

		this.setSelectCommand(selectCommand);

		this.addCommand(exitCommand);

		this.setCommandListener(this);

		// Built once and reused; its Back returns to this menu.
		helpForm = new HelpForm(midlet, this);

		// One failed image load leaves every icon null, and the entries below then show text only.
		try {

			// link icons
			largeIcon = Image.createImage("/icons/AutoMsgLarge.png");

			messagesIcon = Image.createImage("/icons/AutoMsgs.png");

			helpIcon = Image.createImage("/icons/Help.png");

			settingsIcon = Image.createImage("/icons/Settings.png");

			autoMsgIcon = Image.createImage("/icons/AutoMsg.png");

			sentIcon = Image.createImage("/icons/Sent.png");

			logIcon = Image.createImage("/icons/Log.png");

		} catch (Exception e) {

			largeIcon = null;

			messagesIcon = null;

			helpIcon = null;

			settingsIcon = null;

			autoMsgIcon = null;

			sentIcon = null;

			logIcon = null;

		}

		// define primary level menu
		this.append("AutoMessages", messagesIcon);

		this.append("Sent Messages", sentIcon);

		this.append("Log", logIcon);

		this.append("Settings", settingsIcon);

		this.append("Help", helpIcon);

		this.append("About", autoMsgIcon);

		// Called last, so the three worker screens exist before any entry can be selected.
		startWorkers();

	}

	public final void commandAction(Command c, Displayable d) {

		// main menu navigation

		if (c == exitCommand) {

			midlet.exit();

		} else if (c == selectCommand) {

			int i = this.getSelectedIndex();

			switch (i) {

			case 0:

				Display.getDisplay(midlet).setCurrent(messageList);

				break;

			case 1:

				Display.getDisplay(midlet).setCurrent(sentList);

				break;

			case 2:

				Display.getDisplay(midlet).setCurrent(logForm);

				break;

			case 3:

				// A new SettingsForm per visit means stored values are read again and its change
				// flags start cleared; the form is shown while its thread is still loading.
				settingsForm = new SettingsForm(midlet, this);

				settingsThread = new Thread(settingsForm);

				settingsThread.start();

				Display.getDisplay(midlet).setCurrent(settingsForm);

				break;

			case 4:

				Display.getDisplay(midlet).setCurrent(helpForm);

				break;

			case 5:

				// The alert stays until dismissed and then returns to this menu.
				Alert about = new Alert("AutoMsg", "AutoMsg v1.0\nSam Rivers", largeIcon, AlertType.INFO);

				about.setTimeout(Alert.FOREVER);

				Display.getDisplay(midlet).setCurrent(about, this);

				break;

			}
		}
	}

	/**
	 * Replaces the message list, sent list and log screens with new instances and starts a loading
	 * thread for each. Callers use it to make every screen read its store again after a change.
	 * The screens may be displayed before their thread has finished filling them.
	 */
	public final void startWorkers() {

		messageList = new MessageListForm(midlet, this);

		sentList = new SentMessagesList(midlet, this);

		logForm = new LogForm(midlet, this);

		// re-add items to message lists

		messageListThread = new Thread(messageList);

		messageListThread.start();

		sentThread = new Thread(sentList);

		sentThread.start();

		logThread = new Thread(logForm);

		logThread.start();

	}

}

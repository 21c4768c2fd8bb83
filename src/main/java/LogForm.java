/*
 * Shows the entries of the "Logs" SettingsStore, newest first, with an "(empty)" placeholder when
 * there are none. Loading runs through run() on a thread that MainMenu.startWorkers starts. Clear
 * empties the store, has MainMenu rebuild its worker screens, then reloads and shows this form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

/**
 * The Log dialog for AutoMsg
 */
public final class LogForm extends Form

implements CommandListener, Runnable

{

	private AutoMsgMidlet midlet;

	private MainMenu mainMenu;

	private SettingsStore logStore;

	/**
	 * clearCommand is added and removed by loadLog, so it is offered only while there are log
	 * lines to clear.
	 */
	private Command backCommand, clearCommand;

	private StringItem emptyItem;

	public LogForm(AutoMsgMidlet midlet, MainMenu mainMenu) {

		super("Log");

		this.midlet = midlet;

		this.mainMenu = mainMenu;

		logStore = new SettingsStore(AutoMsgMidlet.LOGSTORE);

		backCommand = new Command("Back", Command.BACK, 1);

		clearCommand = new Command("Clear", Command.OK, 2);

		this.addCommand(backCommand);

		this.addCommand(clearCommand);

		this.setCommandListener(this);

		// One placeholder item is built once and appended again on every empty reload, because
		// deleteAll removes it too.
		emptyItem = new StringItem("", "(empty)");

		emptyItem.setLayout(Item.LAYOUT_CENTER);

		emptyItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));

		this.append(emptyItem);

	}

	public final void commandAction(Command cmd, Displayable d) {

		if (cmd == backCommand) {

			Display.getDisplay(midlet).setCurrent(mainMenu);

		} else if (cmd == clearCommand) {

			try {

				logStore.clear();

			} catch (RecordStoreException e) {

				midlet.reportException(e, this);
				// Returning here skips restarting the workers and reloading when the store could
				// not be cleared.
				return;

			}

			// make all threads that use the record store reiterate it
			mainMenu.startWorkers();

			loadLog();

			Display.getDisplay(midlet).setCurrent(this);

		}

	}

	public final void run() {

		loadLog();

	}

	private void loadLog() {

		try {

			// Old lines are removed first, so repeated loads do not stack duplicates.
			this.deleteAll();

			logStore.refresh(true); // refresh before reading in case of multi-threading

			int size = logStore.count();

			if (size != 0) {

				// Keys are read as consecutive numbers from count down to 1; with 3 entries it
				// appends "3", "2", "1", so the highest key comes first.
				for (int i = size; i > 0; i--) {

					this.append(logStore.get(String.valueOf(i)) + "\n");

				}

				this.addCommand(clearCommand);

			} else {

				this.removeCommand(clearCommand);

				this.append(emptyItem);

			}

		} catch(RecordStoreException e) {

			midlet.reportException(e, this);

		}

	}

}

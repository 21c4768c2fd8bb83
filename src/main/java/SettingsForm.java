/*
 * Edits the single "status" setting, On or Off, through an exclusive choice group. run() is meant
 * to execute on a background thread: it loads the stored value into the group, or saves "on" as
 * the default when the store is empty. Saving writes the choice, sets AutoMsgMidlet.ON, enables or
 * disables audio, and shows a result alert that returns to the caller's screen. Leaving with Back
 * after a change asks whether to save, and its No returns without saving.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * The Settings dialog for AutoMsg
 */
public final class SettingsForm extends Form

implements Runnable, CommandListener, ItemStateListener

{

	private AutoMsgMidlet midlet;

	private Command saveCommand;

	private Command backCommand;

	private Displayable returnScreen;

	private ChoiceGroup sendingChoice;

	private SettingsStore settingsStore;

	/**
	 * Set together with unchanged by itemStateChanged; Back prompts only when both show a change.
	 */
	private boolean changed;

	private boolean unchanged;

	/**
	 * Its Yes and No are recognised in commandAction by coming from this alert with type OK or
	 * CANCEL.
	 */
	private Alert saveAlert;
	
	private AudioController audioController;

	public SettingsForm(AutoMsgMidlet midlet, Displayable returnScreen) {

		super("Settings");

		this.midlet = midlet;

		this.returnScreen = returnScreen;

		changed = false;

		unchanged = true;

		settingsStore = new SettingsStore(AutoMsgMidlet.SETTINGSSTORE);

		// generate menu options for form
		saveCommand = new Command("Save", Command.OK, 0);

		backCommand = new Command("Back", Command.CANCEL, 0);

		this.addCommand(saveCommand);

		this.addCommand(backCommand);

		// The append order fixes index 0 as On and index 1 as Off, which run and saveSettings rely
		// on.
		sendingChoice = new ChoiceGroup("AutoMsg Sending:", Choice.EXCLUSIVE);

		sendingChoice.append("On", null);

		sendingChoice.append("Off", null);

		this.append(sendingChoice);

		this.setCommandListener(this);

		saveAlert = new Alert("AutoMsg", "Changes not saved! Save now?", midlet.warnIcon, AlertType.WARNING);
		saveAlert.addCommand(new Command("Yes", Command.OK, 0));
		saveAlert.addCommand(new Command("No", Command.CANCEL, 0));
		saveAlert.setCommandListener(this);
		saveAlert.setTimeout(Alert.FOREVER);

		// track user changes to the settings
		this.setItemStateListener(this);
		
		//	Init. Audio
		
		audioController = new AudioController(midlet);

	}

	/**
	 * Any stored status other than "on" selects Off. When the store is empty the group stays on
	 * its first entry, On, which matches the default that is written.
	 */
	public final void run() {

		try {

			// try to load settings from record store
			if (settingsStore.count() != 0) {

				// load user settings
				String status = settingsStore.get("status");

				if (status.equals("on")) {

					sendingChoice.setSelectedIndex(0, true);

				} else {

					sendingChoice.setSelectedIndex(1, true);

				}

			} else {

				// otherwise save default settings
				settingsStore.put("status", "on");
				settingsStore.save();
			}
		} catch(Exception e) {

			midlet.reportException(e, this);

		}

	}

	public final void commandAction(Command cmd, Displayable d) {

		if (cmd == backCommand) {

			// detect changes and request user to save settings

			if (!unchanged && changed) {

				Display.getDisplay(midlet).setCurrent(saveAlert);

			} else {

				Display.getDisplay(midlet).setCurrent(returnScreen);

			}

		} else if (cmd == saveCommand) {

			// Save and the alert's Yes both go through saveSettings, so both paths end on the
			// return screen or an error alert.
			saveSettings();

		} else if (d == saveAlert & cmd.getCommandType() == Command.OK) {

			saveSettings();

		} else if (d == saveAlert & cmd.getCommandType() == Command.CANCEL) {

			Display.getDisplay(midlet).setCurrent(returnScreen);

		}

	}

	private void saveSettings() {

		try {

			String status;

			if (sendingChoice.getSelectedIndex() == 0) {

				status = "on";

				// The static flag is read elsewhere, by AutoMsgMidlet.startApp and
				// MessageListForm.reloadList, so the change applies without reloading the store.
				AutoMsgMidlet.ON = true;
				
				audioController.setEnabled(true);

			} else {

				status = "off";

				AutoMsgMidlet.ON = false;
				
				audioController.setEnabled(false);

			}

			settingsStore.put("status", status);

			Alert a;

			// save() reports success as a boolean; false shows the insufficient-memory error
			// instead of the confirmation.
			if (settingsStore.save()) {

				a = new Alert("AutoMsg", "Settings saved", midlet.infoIcon, AlertType.INFO);

			} else {

				a = new Alert("AutoMsg", "Settings not saved. Memory Insufficient.", midlet.stopIcon, AlertType.ERROR);

			}

			// Either alert returns to the return screen, not this form, once it is dismissed.
			Display.getDisplay(midlet).setCurrent(a, returnScreen);

		} catch (Exception e) {

			// Exceptions leave the user on this form so the choice can be saved again.
			midlet.reportException(e, this);

		}

	}

	// detect user changes to screen
	public final void itemStateChanged(Item item) {

		// Only the sending choice counts as a change. Once set, the flags stay set for the life of
		// this form, but MainMenu builds a new SettingsForm on each visit.
		if (item == sendingChoice) {

			unchanged = false;

			changed = true;

		}
	}

}

/*
 * Lists the scheduled messages in the "AutoMsgs" store, one row per record ID from 1 to the record
 * count. Each row shows a truncated title, message count and send time, with a checked or
 * unchecked icon for the active flag. Row position i always maps to record ID i + 1, so records
 * are expected to be numbered without gaps. New, Edit and Replicate open a MessageEditForm loaded
 * on its own thread; Toggle rewrites one record. Delete and Delete All pass through one shared
 * confirmation alert, and Send Now hands the record to SendTask and then has the MainMenu rebuild
 * its screens.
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
 * The main AutoMessages list for AutoMsg
 * All AutoMsg related actions can be initiated from here
 */
public final class MessageListForm extends List

implements Runnable, CommandListener

{

	private AutoMsgMidlet midlet;

	/**
	 * Must be the MainMenu: Send Now casts it to call startWorkers.
	 */
	private Displayable returnScreen;

	private Command backCommand, newCommand, editCommand, deleteCommand,

	deleteAllCommand, toggleCommand, sendNowCommand, replicateCommand;

	private Alert confirmAlert;

	private MessageEditForm editor;

	/**
	 * One record object is reused as a decode buffer, so its fields always hold whichever record
	 * was read last.
	 */
	private AutoMsgRecord messageRecord;

	private MessageStore messageStore;

	private Image checkedIcon, uncheckedIcon, currentIcon;

	/**
	 * Set just before the shared confirmation alert is shown; the Yes handler reads it to decide
	 * between deleting one record and deleting all of them.
	 */
	private boolean confirmingDeleteAll;
	
	private AudioController audioController;

	private SendTask sendTask;

	public MessageListForm(AutoMsgMidlet midlet, Displayable returnScreen) {

		super("AutoMessages", List.IMPLICIT);

		this.midlet = midlet;

		this.returnScreen = returnScreen;

		messageStore = new MessageStore(AutoMsgMidlet.AUTOMSGSTORE);

		messageRecord = new AutoMsgRecord();

		confirmingDeleteAll = false;

		backCommand = new Command("Back", Command.BACK, 0);

		toggleCommand = new Command("Toggle On/Off", Command.OK, 1);

		editCommand = new Command("Edit", Command.OK, 2);

		newCommand = new Command("New", Command.OK, 3);

		new Command("New From Calendar", Command.OK, 4);

		deleteCommand = new Command("Delete", Command.OK, 5);

		deleteAllCommand = new Command("Delete All", Command.OK, 6);

		sendNowCommand = new Command("Send Now", Command.OK, 7);

		replicateCommand = new Command("Replicate", Command.OK, 8);

		this.addCommand(backCommand);

		this.addCommand(newCommand);

		this.addCommand(editCommand);

		this.addCommand(toggleCommand);

		this.addCommand(deleteCommand);

		this.addCommand(deleteAllCommand);

		this.addCommand(sendNowCommand);

		this.addCommand(replicateCommand);

		this.setCommandListener(this);

		this.setFitPolicy(TEXT_WRAP_ON);

		// setup alert and get icons
		confirmAlert = new Alert("AutoMessges", "Delete AutoMsg?", midlet.warnIcon, AlertType.WARNING);
		// Yes and No are not kept in fields; commandAction recognises them by coming from
		// confirmAlert with type OK or CANCEL.
		confirmAlert.addCommand(new Command("Yes", Command.OK, 0));
		confirmAlert.addCommand(new Command("No", Command.CANCEL, 0));
		confirmAlert.setCommandListener(this);
		confirmAlert.setTimeout(Alert.FOREVER);

		try {

			checkedIcon = Image.createImage("/icons/Checked.png");

			uncheckedIcon = Image.createImage("/icons/Unchecked.png");

		} catch (Exception e) {

			checkedIcon = null;

			uncheckedIcon = null;

		}
		
		//	Audio
		
		audioController = new AudioController(midlet);
		
		//	Send task
		
		sendTask = new SendTask(midlet);

	}

	// load and display items from the messages store
	public final void run() {

		// Runs on the worker thread that MainMenu.startWorkers starts, and fills the list from the
		// store.
		try {

			reloadList();

		} catch(Exception e) {

			midlet.reportException(e, this);

		}

	}

	/**
	 * The list's own commands are matched by identity first; the alert's Yes and No are separate
	 * objects, so they fall through to the branches that check d == confirmAlert.
	 */
	public final void commandAction(Command cmd, Displayable d) {

		if (cmd == backCommand) {

			Display.getDisplay(midlet).setCurrent(returnScreen);

		} else if (cmd == editCommand) {

			// launch editor

			editor = new MessageEditForm(midlet, this, this.getSelectedIndex() + 1);

			// The editor loads on its own thread while it is already on screen.
			Thread t = new Thread(editor);

			t.start();

			Display.getDisplay(midlet).setCurrent(editor);

		} else if (cmd == toggleCommand) {

			try {

				// load appopriate record and toggle on/off state

				int index = this.getSelectedIndex() + 1;

				// The third row (index 2) is record 3; the active flag is flipped, written back
				// under the same ID, and the list is rebuilt so the icon changes.
				messageRecord.fromByteArray(messageStore.getRecord(index, false));

				messageRecord.active = !messageRecord.active;

				messageStore.setRecord(index, messageRecord.toByteArray());

				reloadList();

			} catch (Exception e) {

				midlet.reportException(e, this);

			}
		} else if (cmd == newCommand) {

			// launch editor for a new AutoMsg

			editor = new MessageEditForm(midlet, this);

			Thread t = new Thread(editor);

			t.start();

			Display.getDisplay(midlet).setCurrent(editor);

		} else if (cmd == deleteCommand) {

			confirmingDeleteAll = false;

			// The row text starts with the title line, cut to 13 characters for the prompt:
			// "Weekly reminder note" becomes "Weekly remind...".
			String s = this.getString(this.getSelectedIndex());

			if (s.length() > 13) {

				s = s.substring(0, 13) + "...";

			}

			confirmAlert.setString("Delete AutoMsg \"" + s + "\"?");

			Display.getDisplay(midlet).setCurrent(confirmAlert);

		} else if (cmd == deleteAllCommand) {

			confirmingDeleteAll = true;

			confirmAlert.setString("Delete all AutoMessages?");

			Display.getDisplay(midlet).setCurrent(confirmAlert);

		} else if (d == confirmAlert & cmd.getCommandType() == Command.OK) {

			Alert a = new Alert("AutoMessages", "Delete failed!", midlet.infoIcon, AlertType.INFO);

			try {

				// Chooses the action from the flag set when the alert was opened.
				if (confirmingDeleteAll) {

					messageStore.deleteAllRecords();

					a.setString("All AutoMessages deleted");

				} else {

					// The selected row is turned back into a record ID with the same +1 rule.
					messageStore.deleteRecord(this.getSelectedIndex() + 1, false);

					a.setString("AutoMessage deleted");

				}
			} catch (Exception e) {

				midlet.reportException(e, this);

			}

			// The result alert stays for 3 seconds and then returns to this list; reloadList runs
			// straight after, so the list is rebuilt behind it.
			a.setTimeout(3000);

			Display.getDisplay(midlet).setCurrent(a, this);

			reloadList();

		} else if (d == confirmAlert & cmd.getCommandType() == Command.CANCEL) {

			Display.getDisplay(midlet).setCurrent(this);

		} else if (cmd == sendNowCommand) {

			// send message to selected AutoMessage

			sendSelected();
			
			// The local list is rebuilt first, then MainMenu replaces its screens so they read the
			// stores again.
			reloadList();
			
			// re-start threads so they re-read stores for changes
			((MainMenu) returnScreen).startWorkers();

		} else if (cmd == replicateCommand) {

			// launch editor with defaults set from selected scheduler

			editor = new MessageEditForm(midlet, this, this.getSelectedIndex() + 1);

			// The editor is loaded from the selected record and setNewEntry(true) is called before
			// its thread starts.
			editor.setNewEntry(true);

			Thread t = new Thread(editor);

			t.start();

			Display.getDisplay(midlet).setCurrent(editor);

		}

	}

	/**
	 * Rebuilds the list from record 1 up to the store's count. Commands that need an existing
	 * entry are added only when there is at least one record, and Edit becomes the select action;
	 * with no records only Back and New remain. The audio controller is also set from
	 * AutoMsgMidlet.ON on each successful reload.
	 */
	public final void reloadList() {

		this.deleteAll();

		try {

			int size = messageStore.getRecordCount(false);

			if (size != 0) {

				for (int i = 1; i <= size; i++) {

					messageRecord.fromByteArray(messageStore.getRecord(i, false));

					if (messageRecord.active) {

						currentIcon = checkedIcon;

					} else {

						currentIcon = uncheckedIcon;

					}

					String title = messageRecord.title;

					// Titles longer than 15 characters keep 15 characters plus "...", e.g. a
					// 20-character text shows 15 of them.
					if (title.length() > 15) {

						// A 20-character title keeps its first 15 characters and gains "...", so
						// it shows 18.
						title = title.substring(0, 15) + "...";

					}

					// Builds "title\n3 msgs <time>", with the plural only when count is above
					// 1.
					this.append(title + "\n" + messageRecord.count + " msg" + (messageRecord.count > 1 ? "s" : "")

					+ " " + midlet.getTime(messageRecord.time.getTime()), currentIcon);

				}

				this.addCommand(editCommand);

				this.addCommand(toggleCommand);

				this.addCommand(deleteCommand);

				this.addCommand(deleteAllCommand);

				this.addCommand(sendNowCommand);

				this.addCommand(replicateCommand);

				this.setSelectCommand(editCommand);

			} else {

				this.removeCommand(editCommand);

				this.removeCommand(toggleCommand);

				this.removeCommand(deleteCommand);

				this.removeCommand(deleteAllCommand);

				this.removeCommand(sendNowCommand);

				this.removeCommand(replicateCommand);

			}
			// Keeps audio in step with the global sending switch each time the list loads.
			audioController.setEnabled(AutoMsgMidlet.ON);
			
		} catch(ClassNotFoundException e) {

			// A ClassNotFoundException sends the user back to the return screen; any other failure
			// stays on this list.
			midlet.reportException(e, returnScreen);

		} catch(Exception e) {

			midlet.reportException(e, this);

		}

	}

	private void sendSelected() {

		int i = this.getSelectedIndex();
		// The row index is turned into a record ID, so row 0 sends record 1.
		sendTask.send(i + 1, false);

	}

}

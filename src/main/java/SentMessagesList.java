/*
 * Lists the messages held in the sent-message store and lets the user view, delete, delete all or
 * reschedule them. refreshList builds the rows from store entries numbered from 1, so list row i
 * maps to store entry i + 1, and each command handler relies on that mapping. Deletes share one
 * confirmation alert whose Yes branch reads deleteAllPending to choose between one entry and all.
 * Reschedule copies the entry into the scheduled-message store. Both reschedule and a confirmed
 * delete then rebuild the list and call home.startWorkers.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SentMessagesList extends List implements CommandListener,
        Runnable {

    private Command rescheduleCommand, backCommand, deleteCommand,
            deleteAllCommand, viewCommand;
    /**
     * Scratch record reused for every row in refreshList and for reschedule.
     */
    private AutoMsgRecord record;
    private MessageStore store;
    private AutoMsgMidlet midlet;
    private MainMenu home;
    private Alert confirmAlert;
    /**
     * Set by Delete or Delete All just before the confirmation alert is shown, and read when Yes
     * is chosen.
     */
    private boolean deleteAllPending;
    private MessageViewForm viewForm;

    public SentMessagesList(AutoMsgMidlet midlet, MainMenu home) {
        super("Sent Messages", List.IMPLICIT);
        this.midlet = midlet;
        this.home = home;
        // open MessageStore
        this.store = new MessageStore(AutoMsgMidlet.SENTMSGSTORE);
        // create new record for accessing data from store
        this.record = new AutoMsgRecord();
        this.deleteAllPending = false;
        // add commands
        this.backCommand = new Command("Back", Command.BACK, 0);
        this.deleteCommand = new Command("Delete", Command.OK, 1);
        this.viewCommand = new Command("View", Command.OK, 2);
        this.rescheduleCommand = new Command("Reschedule",
                Command.OK, 3);
        this.deleteAllCommand = new Command("Delete All",
                Command.OK, 4);
        this.addCommand(this.backCommand);
        this.addCommand(this.viewCommand);
        this.addCommand(this.rescheduleCommand);
        this.addCommand(this.deleteCommand);
        this.addCommand(this.deleteAllCommand);
        this.setCommandListener(this);
        this.setFitPolicy(List.TEXT_WRAP_ON);
        // set-up confirmation alert
        this.confirmAlert = new Alert("AutoMessges", "Delete AutoMsg?",
                this.midlet.warnIcon, AlertType.WARNING);
        this.confirmAlert.addCommand(new Command("Yes", Command.OK, 0));
        this.confirmAlert.addCommand(new Command("No", Command.CANCEL, 0));
        this.confirmAlert.setCommandListener(this);
        // FOREVER keeps the alert up until Yes or No is chosen; both come back to commandAction
        // through the listener set above.
        this.confirmAlert.setTimeout(Alert.FOREVER);
        // create viewForm instance, but don't add any data yet, do this
        // immediately before it is going to be displayed
        this.viewForm = new MessageViewForm(midlet, this);
    }

    public final void run() {
        // Rebuilds the rows from the store, reporting any exception that escapes refreshList with
        // this list as the next screen.
        try {
            this.refreshList();
        } catch (Exception e) {
            this.midlet.reportException(e, this);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            Display.getDisplay(this.midlet).setCurrent(this.home);
        } else if (c == this.rescheduleCommand) {
            try {
                // The scheduled-message store is opened on each reschedule, and the copy is stored
                // with active false, so it starts switched off.
                MessageStore masterStore = new MessageStore(
                        AutoMsgMidlet.AUTOMSGSTORE);
                // getSelectedIndex counts from 0 and store entries from 1: the third row, index 2,
                // reads entry 3.
                record.fromByteArray(this.store.getRecord(
                        this.getSelectedIndex() + 1, false));
                record.active = false;
                // The entry is deleted from the sent store only after the copy is added (-1 when
                // the store is full), so a failed add keeps the message.
                if (masterStore.addRecord(this.record.toByteArray()) != -1) {
                    this.store.deleteRecord(this.getSelectedIndex() + 1, false);
                }
                // Rebuilding drops the moved row; startWorkers is called only after both stores
                // have changed.
                refreshList();
                // restart workers
                home.startWorkers();
            } catch (Exception e) {
                this.midlet.reportException(e, this);
            }
            // Delete command - removal of single item
        } else if (c == this.deleteCommand) {
            this.deleteAllPending = false;
            // The prompt quotes the row label, which is the truncated title plus count rather than
            // the stored title.
            this.confirmAlert.setString("Delete AutoMsg \""
                    + this.getString(this.getSelectedIndex()) + "\"?");
            Display.getDisplay(this.midlet).setCurrent(this.confirmAlert);
            // Delete all command
        } else if (c == this.deleteAllCommand) {
            this.deleteAllPending = true;
            this.confirmAlert.setString("Delete all AutoMessages?");
            Display.getDisplay(this.midlet).setCurrent(this.confirmAlert);
            // Confirmation alert dismissed, Yes
        } else if ((d == this.confirmAlert)
                & (c.getCommandType() == Command.OK)) {
            // Starts with failure text; if the delete throws, the setString calls below are
            // skipped, so this text shows after the exception report.
            Alert result = new Alert("AutoMessages", "Delete failed!",
                    this.midlet.infoIcon, AlertType.INFO);
            try {
                if (this.deleteAllPending) {
                    this.store.deleteAllRecords();
                    result.setString("All AutoMessages deleted");
                } else {
                    this.store.deleteRecord(this.getSelectedIndex() + 1,
                            false);
                    result.setString("AutoMessage deleted");
                }
            } catch (Exception e) {
                this.midlet.reportException(e, this);
            }
            // The alert closes after 3000 ms and the list returns; refreshList and startWorkers
            // run whether or not the delete succeeded.
            result.setTimeout(3000);
            Display.getDisplay(this.midlet).setCurrent(result, this);
            // refresh list to reflect deletion
            this.refreshList();
            // restart workers
            this.home.startWorkers();
            // Confirmation alert dismissed, cancel
        } else if ((d == this.confirmAlert)
                & (c.getCommandType() == Command.CANCEL)) {
            // go back to list
            Display.getDisplay(this.midlet).setCurrent(this);
            // View command
        } else if (c == this.viewCommand) {

            // Fills the view form built in the constructor with the selected entry, using the same
            // +1 mapping to store positions.
            this.viewForm.loadRecord(this.getSelectedIndex() + 1);
            Display.getDisplay(this.midlet).setCurrent(viewForm);
        }
    }

    private void refreshList() {
        // erase current list items
        this.deleteAll();
        try {
            int count;
            // Entries are read from 1 to count inclusive, matching the +1 used by the command
            // handlers.
            if ((count = this.store.getRecordCount(false)) != 0) {
                for (int i = 1; i <= count; i++) {
                    this.record.fromByteArray(this.store.getRecord(i, false));
                    // retrieve item and truncate as necessary
                    String s = this.record.title;
                    // Titles over 11 characters keep their first 9 plus "...": "Birthday wishes"
                    // with count 2 becomes "Birthday ... 2 msgs", and a count of 1 gives "msg".
                    if (s.length() > 11) {
                        s = s.substring(0, 9) + "...";
                    }
                    // append to list
                    this.append(s + " " + this.record.count + " msg"
                            + ((this.record.count > 1) ? "s" : ""), null);
                }
                // add item commands
                this.addCommand(this.rescheduleCommand);
                // Commands removed while the list was empty are added back, and adding one already
                // present has no effect; making delete the select command means choosing a row
                // opens the delete confirmation.
                this.addCommand(this.viewCommand);
                this.addCommand(this.deleteCommand);
                this.addCommand(this.deleteAllCommand);
                // set select command
                this.setSelectCommand(this.deleteCommand);
            } else {
                // remove item commands
                this.removeCommand(this.viewCommand);
                // With no entries only Back stays on the list.
                this.removeCommand(this.rescheduleCommand);
                this.removeCommand(this.deleteCommand);
                this.removeCommand(this.deleteAllCommand);
            }
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is reported with the home menu as the next screen; any other
            // exception returns to this list.
            this.midlet.reportException(e, this.home);
        } catch (Exception e) {
            this.midlet.reportException(e, this);
        }
    }

}

/*
 * Edits one scheduled message, either a new one or the store entry at a given index, and writes it
 * back to the message store. Both constructors call buildForm to create the commands, fields,
 * alerts and a blank AutoMsgRecord. The editing constructor then fills the fields through
 * loadFromStore. commandAction sends Save, Save As New and the unsaved-changes alert's Yes to
 * save. save runs validateInput, copies the fields into the shared record, serializes it with
 * toByteArray, and either adds a store entry or overwrites the one at index depending on
 * editingExisting, then returns to the list screen.
 */
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class MessageEditForm extends Form implements CommandListener,
        Runnable, ItemStateListener {

    private AutoMsgMidlet midlet;
    private MessageListForm listScreen;
    private Command cancelCommand;
    private Command saveCommand;
    private Command saveAsNewCommand;
    private TextField titleField;
    private TextField phoneField;
    private TextField messageField;
    private TextField countField;
    private DateField timeField;
    private AutoMsgRecord record;
    private MessageStore store;
    /**
     * When true, save overwrites the entry at index; when false it adds a new entry. Save As New
     * and setNewEntry change it.
     */
    private boolean editingExisting;
    /**
     * Set by any item edit; together with saved it decides whether Cancel asks before leaving the
     * form.
     */
    private boolean changed;
    private boolean saved;
    /**
     * Store position handed to getRecord and setRecord; only the editing constructor assigns it.
     */
    private int index;
    private ChoiceGroup statusGroup;
    private Alert unsavedAlert;
    private Alert errorAlert;

    /*
     * Edit Existing Entry
     */
    public MessageEditForm(AutoMsgMidlet midlet, MessageListForm listScreen,
            int index) {
        super("New AutoMsg"); // will be set after data is loaded
        // create necessary indicators
        this.midlet = midlet;
        this.listScreen = listScreen;
        this.index = index;
        editingExisting = true;
        // create UI items
        buildForm();
        // load data from MessageStore
        loadFromStore();
    }

    /*
     * Create New Entry
     */
    public MessageEditForm(AutoMsgMidlet midlet, MessageListForm listScreen) {
        super("New AutoMsg");
        this.midlet = midlet;
        this.listScreen = listScreen;
        editingExisting = false;
        // create UI items
        buildForm();
        // store reference for database access
        try {
            // The editing constructor opens the store in loadFromStore instead; here it is opened
            // up front so save can add to it, and a failure is reported with the list screen as
            // the next screen.
            this.store = new MessageStore(AutoMsgMidlet.AUTOMSGSTORE);
        } catch (Exception e) {
            midlet.reportException(e, listScreen);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // The form's own commands are matched by identity first; the alert's Yes and No are
        // separate Command objects, so they fall through to the checks on d and command type.
        if (c == this.cancelCommand) {
            // Asks only when itemStateChanged has set changed and cleared saved; otherwise it goes
            // straight back to the list.
            if (this.changed & !this.saved) {
                Display.getDisplay(this.midlet).setCurrent(this.unsavedAlert);
            } else {
                Display.getDisplay(this.midlet).setCurrent(this.listScreen);
            }
        } else if (c == this.saveCommand) {
            this.save();
        } else if ((d == this.unsavedAlert)
                & (c.getCommandType() == Command.OK)) {
            this.save(); // user wants to save changes
        } else if ((d == this.unsavedAlert)
                & (c.getCommandType() == Command.CANCEL)) {
            Display.getDisplay(this.midlet).setCurrent(this.listScreen);
            // user has decided to exit without saving
        } else if (c == this.saveAsNewCommand) {
            // Set flag to save as a new entry, for this save only
            boolean existing = this.editingExisting;
            // Cleared for one call so save adds a new entry instead of overwriting index, then
            // restored so a later Save still overwrites the original entry.
            this.editingExisting = false;
            this.save();
            this.editingExisting = existing;
        }
    }

    public final void run() {
    }

    public final void itemStateChanged(Item item) {
        // any change marks the form as modified and unsaved
        if (item == this.statusGroup) {
            // Choice 0 is On and 1 is Off, as appended in buildForm; only this item writes to the
            // record at once, while text and date fields are copied in save.
            if (this.statusGroup.getSelectedIndex() == 0) {
                this.record.active = true;
            } else {
                this.record.active = false;
            }
        }
        this.changed = true;
        this.saved = false;
    }

    private void buildForm() {
        // add commands
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        this.saveCommand = new Command("Save", Command.OK, 0);
        this.saveAsNewCommand = new Command("Save As New", Command.OK, 1);
        this.addCommand(this.saveCommand);
        this.addCommand(this.cancelCommand);
        this.addCommand(this.saveAsNewCommand);
        this.setCommandListener(this);

        // handle item events
        this.setItemStateListener(this);

        // add UI items to form
        this.titleField = new TextField("Title:", "", 64,
                TextField.INITIAL_CAPS_WORD);
        this.phoneField = new TextField("Phone Number:", "", 24,
                TextField.PHONENUMBER);
        this.messageField = new TextField("Message:", "", 160,
                TextField.INITIAL_CAPS_SENTENCE);
        // Maximum size 1 keeps the count to a single numeric character, so the parsed count is at
        // most 9.
        this.countField = new TextField("No. of messages:", "1", 1,
                TextField.NUMERIC);
        this.timeField = new DateField("Time:", DateField.DATE_TIME);
        // validateInput rejects a time earlier than the clock at save time, so this default must
        // be moved forward before saving.
        this.timeField.setDate(new Date(System.currentTimeMillis()));
        // Active message (state)
        this.statusGroup = new ChoiceGroup("AutoMsg send status:",
                Choice.EXCLUSIVE);
        this.statusGroup.append("On", null);
        this.statusGroup.append("Off", null);
        this.statusGroup.setSelectedIndex(0, true);

        // add Alert(s)
        this.unsavedAlert = new Alert("AutoMsg",
                "Changes not saved! Save now?", this.midlet.warnIcon,
                AlertType.WARNING);
        this.unsavedAlert.addCommand(new Command("Yes", Command.OK, 0));
        this.unsavedAlert.addCommand(new Command("No", Command.CANCEL, 0));
        this.unsavedAlert.setCommandListener(this);
        this.unsavedAlert.setTimeout(Alert.FOREVER);
        // add error alert to display when invalid details are given
        this.errorAlert = new Alert(this.getTitle(), "Invalid input",
                this.midlet.warnIcon, AlertType.WARNING);
        // The title is read while buildForm runs, so it is still "New AutoMsg" even when
        // loadFromStore sets a real title later; validateInput replaces the message text before
        // each display.
        this.errorAlert.setTimeout(Alert.FOREVER);
        // add items to form
        this.append(this.titleField);
        this.append(this.timeField);
        this.append(this.phoneField);
        this.append(this.messageField);
        this.append(this.countField);
        this.append(this.statusGroup);

        // set value of flags
        this.changed = false;
        // A fresh form counts as saved, so Cancel leaves without asking until an item changes.
        this.saved = true;

        // One record reused for loading and saving; itemStateChanged writes its active flag
        // directly.
        this.record = new AutoMsgRecord();
    }

    /*
     * Save method
     */
    private void save() {

        try {
            // The branch runs only when every check passes.
            if (this.validateInput()) {
                this.record.time = this.timeField
                        .getDate();
                this.record.title = this.titleField.getString();
                this.record.phoneNumber = this.phoneField.getString();
                this.record.message = this.messageField.getString();
                // A count that Integer.parseInt rejects throws NumberFormatException, which the
                // catch below reports with this form as the next screen.
                this.record.count = Integer
                        .parseInt(this.countField.getString());

                int result;
                if (!this.editingExisting) {
                    result = this.store.addRecord(this.record.toByteArray());
                } else {
                    result = this.store.setRecord(this.index,
                            this.record.toByteArray());
                }

                // -1 is the store's failure result; the alert is followed by the list screen, and
                // reloadList rebuilds it so the saved entry shows.
                if (result != -1) {
                    Alert info = new Alert("AutoMsg", "Message saved",
                            this.midlet.infoIcon, AlertType.INFO);
                    Display.getDisplay(this.midlet).setCurrent(info,
                            this.listScreen);
                    this.listScreen.reloadList();
                } else {
                    Alert info = new Alert("AutoMsg", "Memory insufficient",
                            this.midlet.fatalIcon, AlertType.ERROR);
                    Display.getDisplay(this.midlet).setCurrent(info,
                            this.listScreen);
                }
            } else {
                // Stays on this form after the error alert, whose text was set by the failing
                // check in validateInput.
                Display.getDisplay(this.midlet).setCurrent(this.errorAlert,
                        this);
            }
        } catch (Exception e) {
            this.midlet.reportException(e, this);
        }
    }

    public final void setNewEntry(boolean b) {
        // true makes later saves add a new entry; false makes them overwrite the entry at index.
        this.editingExisting = !b;
    }

    /*
     * Load data from database
     */
    private void loadFromStore() {
        try {
            this.store = new MessageStore(AutoMsgMidlet.AUTOMSGSTORE);
            // If this fails, the record keeps the values of a fresh AutoMsgRecord and the fields
            // below are filled from those.
            this.record.fromByteArray(this.store.getRecord(this.index, false));
        } catch (Exception e) {
            this.midlet.reportException(e, this);
        }
        this.titleField.setString(this.record.title);
        this.phoneField.setString(this.record.phoneNumber);
        this.messageField.setString(this.record.message);
        this.timeField.setDate(this.record.time);
        this.countField.setString(String.valueOf(this.record.count));
        // set title, truncating titles longer than 18 chars
        if (record.title.length() > 18) {
            // A 20-character title such as "Weekly team reminder" becomes "Weekly team remin..."
            // (17 characters plus the dots); an 18-character title is shown whole.
            this.setTitle(record.title.substring(0, 17) + "...");
        } else {
            this.setTitle(this.record.title);
        }
        // set status ChoiceGroup
        if (this.record.active) {
            // Keeps the selection in step with record.active, since itemStateChanged updates the
            // flag only when the user changes the choice.
            this.statusGroup.setSelectedIndex(0, true);
        } else {
            this.statusGroup.setSelectedIndex(1, true);
        }
    }

    private boolean validateInput() {
        boolean valid = true;
        // Checks stop at the first failure, whose text becomes the error alert message; later
        // checks are not run.
        if (this.titleField.getString().length() == 0) {
            this.errorAlert.setString("Title can't be empty");
            valid = false;
        } else if (this.phoneField.getString().length() == 0) {
            this.errorAlert.setString("Phone number can't be empty");
            valid = false;
        } else if (this.timeField.getDate() == null) {
            this.errorAlert.setString("Time can't be empty");
            this.timeField.setDate(new Date(System.currentTimeMillis()));
            valid = false;
        } else if (System.currentTimeMillis() > this.timeField.getDate()
                .getTime()) {
            // Only a strictly earlier time fails; one equal to the current millisecond passes.
            // Both time failures reset the field to the current moment.
            this.errorAlert.setString("Time can't be before current time");
            this.timeField.setDate(new Date(System.currentTimeMillis()));
            valid = false;
        } else if (this.countField.getString().length() == 0) {
            this.errorAlert.setString("Message should be sent at least once");
            valid = false;
            // The field is refilled with 1 after an empty count, but valid stays false, so the
            // user must save again.
            this.countField.setString("1");
        }
        return valid;
    }
}

/*
 * A read-only form that loadRecord fills with one entry from the sent-message store. Its Back
 * command returns to the list screen passed to the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the details of one sent message
 */
public class MessageViewForm extends Form implements CommandListener {

	private AutoMsgMidlet midlet;

	private SentMessagesList listScreen;

	private Command backCommand;

	public MessageViewForm(AutoMsgMidlet midlet, SentMessagesList listScreen) {

		super("Sent Message");
		this.midlet = midlet;
		this.listScreen = listScreen;
		backCommand = new Command("Back", Command.BACK, 0);
		this.addCommand(backCommand);
		this.setCommandListener(this);

	}

	public void loadRecord(int position) {

		// Removes the items from any earlier load, so calling loadRecord again does not stack a
		// second set of fields.
		this.deleteAll();
		try {
			AutoMsgRecord record = new AutoMsgRecord();
			// The position counts all sent records, active or not, in time order.
			record.fromByteArray(new MessageStore(AutoMsgMidlet.SENTMSGSTORE).getRecord(position, false));
			this.append(new StringItem("Title:", record.title));
			this.append(new StringItem("Phone Number:", record.phoneNumber));
			this.append(new StringItem("Message:", record.message));
			this.append(new StringItem("Time:", midlet.getTime(record.time.getTime())));
			this.append(new StringItem("No. of messages:", String.valueOf(record.count)));
		} catch (Exception e) {
			// On failure, the report returns to the list screen. The items appended before the
			// failing step stay on the form.
			midlet.reportException(e, listScreen);
		}

	}

	public void commandAction(Command c, Displayable d) {

		if (c == backCommand) {
			Display.getDisplay(midlet).setCurrent(listScreen);
		}

	}

}

/*
 * Builds a fixed help screen from three labelled text items in Vietnamese, covering the app, how
 * it is used and where it is published. A single Back command returns to whichever screen was
 * passed in at construction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The Help dialog for AutoMsg
 */
public final class HelpForm extends Form

implements CommandListener

{

	private AutoMsgMidlet midlet;

	private Displayable returnScreen;

	private Command backCommand;

	private StringItem appItem, usageItem, infoItem;

	/**
	 * returnScreen is the only place Back can lead; MainMenu builds one HelpForm and passes
	 * itself.
	 */
	public HelpForm(AutoMsgMidlet midlet, Displayable returnScreen) {

		super("Trợ giúp:");

		this.midlet = midlet;

		this.returnScreen = returnScreen;

		new AutoMsgRecord();

		new MessageStore(AutoMsgMidlet.SENTMSGSTORE);

		appItem = new StringItem("AutoMessages", "");

		usageItem = new StringItem("Sử dụng:", "");

		infoItem = new StringItem("Thông tin:", "");

		// Back is the only command added, so it is the only one commandAction has to tell apart.
		backCommand = new Command("Back", Command.BACK, 1);

		appItem.setText("\nPhần mềm hẹn giờ gửi tin nhắn hỗ trợ điện thoại java.");

		usageItem
		.setText("\nBạn có thể soạn sẵn một tin nhắn đặt thời gian và đi làm việc khác, đến giờ phần mềm sẽ tự động gửi sms đến số người nhận,");

		infoItem.setText("\nPhần mềm được upload tại downloads.example");

		this.append(appItem);

		this.append(usageItem);

		this.append(infoItem);

		this.addCommand(backCommand);

		this.setCommandListener(this);

	}

	/**
	 * Commands other than backCommand are ignored; this form registers no other command.
	 */
	public final void commandAction(Command cmd, Displayable d) {

		if (cmd == backCommand) {

			Display.getDisplay(midlet).setCurrent(returnScreen);

		}

	}

}

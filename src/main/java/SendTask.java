/*
 * send reads a record by position from the scheduled store and sends it count times, opening a new
 * SMS connection for each copy. It then deletes the record and adds it to the sent store. A log
 * line is written whether or not that succeeded. run applies this to the first active record and
 * then exits the midlet.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends an AutoMsg as SMS, moves it to the sent store and logs it
 */
public class SendTask implements Runnable {

	private AutoMsgMidlet midlet;

	public SendTask(AutoMsgMidlet midlet) {

		this.midlet = midlet;

	}

	// sends the earliest active AutoMsg, the one startApp found due, then exits the midlet
	public void run() {

		send(1, true);
		midlet.exit();

	}

	public void send(int position, boolean activeOnly) {

		AutoMsgRecord record = new AutoMsgRecord();
		// Changes to " sent to " only after every step up to the sent-store write has succeeded,
		// so a failure at any earlier step is logged as not sent.
		String result = " not sent to ";
		try {
			MessageStore autoMsgStore = new MessageStore(AutoMsgMidlet.AUTOMSGSTORE);
			record.fromByteArray(autoMsgStore.getRecord(position, activeOnly));
			// A count of 0 or less sends nothing, but the record is still moved to the sent store.
			for (int i = 0; i < record.count; i++) {
				MessageConnection connection = (MessageConnection) Connector.open("sms://" + record.phoneNumber);
				TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				sms.setPayloadText(record.message);
				connection.send(sms);
				connection.close();
			}
			// The record is deleted by its position, which is looked up again in time order, so it
			// must still name the same record as when it was read.
			autoMsgStore.deleteRecord(position, activeOnly);
			new MessageStore(AutoMsgMidlet.SENTMSGSTORE).addRecord(record.toByteArray());
			result = " sent to ";
			if (AutoMsgMidlet.AUDIO) {
				Manager.playTone(ToneControl.C4, 300, 80);
			}
		} catch (Exception e) {
			midlet.reportException(e, Display.getDisplay(midlet).getCurrent());
		}
		try {
			SettingsStore logStore = new SettingsStore(AutoMsgMidlet.LOGSTORE);
			// The log keys run 1, 2, 3 and so on: the new key is the current entry count plus one,
			// so two entries give key "3".
			logStore.put(String.valueOf(logStore.count() + 1), midlet.getCurrentTime() + " " + record.title + result + record.phoneNumber);
			logStore.save();
		} catch (Exception e) {
			midlet.reportException(e, Display.getDisplay(midlet).getCurrent());
		}

	}

}

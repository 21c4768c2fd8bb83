/*
 * Stand-in for the phone's SMS network, which MicroEmulator does not have: it registers the "sms"
 * connection and delivers each text message by printing one line, "SMS <address>: <text>", on
 * standard output. MicroEmulator loads it with --impl SmsNetwork; it is not part of the MIDlet.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) {
				return new SmsConnection(name);
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	static class SmsConnection implements MessageConnection {

		private final String address;

		SmsConnection(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			return newMessage(type, address);
		}

		public Message newMessage(String type, String to) {
			return new Sms(to);
		}

		public void send(Message message) throws IOException {
			System.out.println("SMS " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
		}

		/**
		 * Always 1 here, whatever the text length. A real connection counts the segments the text
		 * needs.
		 */
		public int numberOfSegments(Message message) {
			return 1;
		}

		public Message receive() throws IOException {
			throw new IOException("no incoming SMS");
		}

		public void setMessageListener(MessageListener listener) {
		}

		public void close() {
		}
	}

	static class Sms implements TextMessage {

		private String address;

		private String text;

		Sms(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}
	}
}

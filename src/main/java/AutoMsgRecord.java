/*
 * Holds one scheduled message and converts it to bytes and back with data streams. fromByteArray
 * reads the fields in exactly the order toByteArray writes them: three UTF strings, the time in
 * milliseconds, the count, then the flag. Any change to one method must be made in the other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * One scheduled message as kept in a MessageStore record
 */
public class AutoMsgRecord {

	public String title = "";

	public String phoneNumber = "";

	public String message = "";

	public Date time;

	public int count = 1;

	public boolean active = true;

	public byte[] toByteArray() throws IOException {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(title);
		out.writeUTF(phoneNumber);
		out.writeUTF(message);
		// time has no default value, so calling this before time is set throws
		// NullPointerException.
		out.writeLong(time.getTime());
		out.writeInt(count);
		out.writeBoolean(active);
		out.close();
		return bytes.toByteArray();

	}

	public void fromByteArray(byte[] data) throws IOException, ClassNotFoundException {

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		title = in.readUTF();
		phoneNumber = in.readUTF();
		message = in.readUTF();
		time = new Date(in.readLong());
		count = in.readInt();
		active = in.readBoolean();
		in.close();

	}

}

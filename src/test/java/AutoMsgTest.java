/*
 * Each test starts a fresh midlet on a headless emulator thread and drives it as a user would.
 * press finds a soft key by its label through reflection and calls the screen's listener, and
 * settle waits until the display's queued work has run. SMS lines printed by the SmsNetwork
 * connection reach the sms buffer because standard output is teed into it. Results are checked by
 * reading the in-memory record stores directly through MessageStore and SettingsStore, which share
 * them with the running midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs AutoMsg in headless MicroEmulator and uses it through its screens and soft keys.
 */
public class AutoMsgTest {

	/**
	 * Static so that the next start can exit the previous midlet. Tests that end the midlet
	 * themselves set it to null, so it is not exited twice.
	 */
	static AutoMsgMidlet midlet;

	static final ByteArrayOutputStream sms = new ByteArrayOutputStream();

	static final PrintStream stdout = System.out;

	@Before
	public void start() throws Exception {
		if (midlet != null) {
			midlet.exit();
		}
		// These flags are static and outlive the midlet, so a previous test may have left them
		// off.
		AutoMsgMidlet.ON = true;
		AutoMsgMidlet.AUDIO = true;
		// Remembered so the wait below does not accept the midlet left over from the previous
		// test.
		Object old = MIDletBridge.getCurrentMIDlet();
		Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader",
				"--impl", "SmsNetwork", "AutoMsgMidlet"}));
		// A daemon thread, so the emulator does not keep the test JVM running.
		host.setDaemon(true);
		host.start();
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof AutoMsgMidlet && MIDletBridge.getCurrentMIDlet() != old);
		midlet = (AutoMsgMidlet) MIDletBridge.getCurrentMIDlet();
		// Output is cleared and captured only once the midlet is up, so SMS lines from earlier
		// tests are not counted.
		sms.reset();
		System.setOut(new PrintStream(new TeeStream(), true));
	}

	@Test
	public void startShowsSplashThenMainMenuAndStoresStatusOn() throws Exception {
		SplashCanvas splash = waitFor(SplashCanvas.class);
		assertEquals("AutoMsg 1.0", splash.getTitle());
		MainMenu menu = waitFor(MainMenu.class);
		String[] entries = {"AutoMessages", "Sent Messages", "Log", "Settings", "Help", "About"};
		assertEquals(entries.length, menu.size());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], menu.getString(i));
		}
		// The start itself writes status "on" into the settings store.
		assertEquals("on", new SettingsStore(AutoMsgMidlet.SETTINGSSTORE).get("status"));
	}

	@Test
	public void mainMenuEntriesOpenTheirScreens() throws Exception {
		MainMenu menu = waitFor(MainMenu.class);
		Class<?>[] screens = {MessageListForm.class, SentMessagesList.class, LogForm.class, SettingsForm.class, HelpForm.class};
		for (int i = 0; i < screens.length; i++) {
			select(menu, i);
			assertTrue(screens[i].isInstance(current()));
			press("Back");
			assertSame(menu, current());
		}
		select(menu, 5);
		assertEquals("AutoMsg v1.0\nSam Rivers", dismiss());
		assertSame(menu, current());
		press("Exit");
		// Exit ends the midlet. midlet is then cleared so the next start does not try to exit it
		// again.
		waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof AutoMsgMidlet));
		midlet = null;
	}

	@Test
	public void newMessageIsSavedAndListed() throws Exception {
		Date time = new Date(System.currentTimeMillis() + 3600000);
		MessageListForm list = openAutoMessages();
		// a 15-character title is shown whole
		assertEquals("Message saved", newMessage("Birthday party!", "5550101", "Happy birthday!", "3", time));
		assertEquals(1, list.size());
		assertEquals("Birthday party!\n3 msgs " + midlet.getTime(time.getTime()), list.getString(0));
		// The icon's colour shows the active flag; a new message starts active.
		assertEquals(CHECKED, iconColour(list, 0));
		AutoMsgRecord record = stored(AutoMsgMidlet.AUTOMSGSTORE, 1);
		assertEquals("5550101", record.phoneNumber);
		assertEquals("Happy birthday!", record.message);
		assertEquals(time, record.time);
		assertEquals(3, record.count);
		assertTrue(record.active);
	}

	// each invalid input is refused with its own text
	@Test
	public void editorRefusesInvalidInput() throws Exception {
		Date future = new Date(System.currentTimeMillis() + 3600000);
		// Each case holds, in order: title, phone, time, count, and the expected alert text.
		Object[][] cases = {
				{"", "5550101", future, "1", "Title can't be empty"},
				{"Call", "", future, "1", "Phone number can't be empty"},
				{"Call", "5550101", new Date(System.currentTimeMillis() - 60000), "1", "Time can't be before current time"},
				{"Call", "5550101", future, "", "Message should be sent at least once"}};
		MessageListForm list = openAutoMessages();
		for (Object[] c : cases) {
			assertEquals(c[4], newMessage((String) c[0], (String) c[1], "Hi", (String) c[3], (Date) c[2]));
			assertTrue(current() instanceof MessageEditForm);
			// A refused save leaves the editor showing, so the test returns to the list by hand.
			setCurrent(list);
		}
		assertEquals(0, new MessageStore(AutoMsgMidlet.AUTOMSGSTORE).getRecordCount(false));
	}

	// Cancel after a change asks to save; Yes saves, No leaves without saving
	@Test
	public void cancelAfterChangeAsksToSave() throws Exception {
		MessageListForm list = openAutoMessages();
		for (String answer : new String[] {"No", "Yes"}) {
			press("New");
			MessageEditForm editor = (MessageEditForm) current();
			fill(editor, "Meeting", "5550102", "At ten", "1", new Date(System.currentTimeMillis() + 3600000));
			// Setting strings from code fires no item events, so the change is reported to the
			// editor by hand to make Cancel ask to save.
			editor.itemStateChanged(editor.get(0));
			press("Cancel");
			assertEquals("Changes not saved! Save now?", ((Alert) current()).getString());
			press(answer);
			// Only Yes leads to a "saved" alert that has to be dismissed; No goes straight back to
			// the list.
			if (answer.equals("Yes")) {
				dismiss();
			}
			assertSame(list, current());
		}
		// The No round saved nothing and the Yes round saved one message.
		assertEquals(1, list.size());
		assertTrue(list.getString(0).startsWith("Meeting\n1 msg "));
	}

	@Test
	public void editOverwritesTheSelectedMessage() throws Exception {
		MessageListForm list = openAutoMessages();
		newMessage("First", "5550101", "One", "1", new Date(System.currentTimeMillis() + 3600000));
		newMessage("Second", "5550102", "Two", "2", new Date(System.currentTimeMillis() + 7200000));
		// List index 1 is the later message, because the list follows time order.
		list.setSelectedIndex(1, true);
		press("Edit");
		MessageEditForm editor = (MessageEditForm) current();
		assertEquals("Second", editor.getTitle());
		assertEquals("5550102", ((TextField) editor.get(2)).getString());
		((TextField) editor.get(3)).setString("Two, changed");
		press("Save");
		dismiss();
		assertEquals(2, list.size());
		// Store positions also follow time, so "First", which is an hour earlier, is at position
		// 1.
		assertEquals("One", stored(AutoMsgMidlet.AUTOMSGSTORE, 1).message);
		assertEquals("Two, changed", stored(AutoMsgMidlet.AUTOMSGSTORE, 2).message);
	}

	@Test
	public void replicateAndSaveAsNewAddCopies() throws Exception {
		MessageListForm list = openAutoMessages();
		newMessage("Origin", "5550101", "Same", "1", new Date(System.currentTimeMillis() + 3600000));
		press("Replicate");
		press("Save");
		dismiss();
		list.setSelectedIndex(0, true);
		press("Edit");
		press("Save As New");
		dismiss();
		assertEquals(3, list.size());
		// All three records have the same time, so this checks only that every position holds a
		// copy of the original.
		for (int i = 1; i <= 3; i++) {
			assertEquals("Origin", stored(AutoMsgMidlet.AUTOMSGSTORE, i).title);
		}
	}

	@Test
	public void toggleFlipsActiveFlagAndIcon() throws Exception {
		MessageListForm list = openAutoMessages();
		newMessage("Toggle", "5550101", "x", "1", new Date(System.currentTimeMillis() + 3600000));
		press("Toggle On/Off");
		// Toggling rewrites the stored record and also redraws its icon.
		assertFalse(stored(AutoMsgMidlet.AUTOMSGSTORE, 1).active);
		assertEquals(UNCHECKED, iconColour(list, 0));
		press("Toggle On/Off");
		assertTrue(stored(AutoMsgMidlet.AUTOMSGSTORE, 1).active);
		assertEquals(CHECKED, iconColour(list, 0));
	}

	@Test
	public void deleteAndDeleteAllAfterConfirmation() throws Exception {
		MessageListForm list = openAutoMessages();
		for (int i = 1; i <= 3; i++) {
			newMessage("M" + i, "555010" + i, "x", "1", new Date(System.currentTimeMillis() + i * 3600000L));
		}
		list.setSelectedIndex(1, true);
		press("Delete");
		// No on the confirmation deletes nothing.
		press("No");
		assertEquals(3, list.size());
		press("Delete");
		press("Yes");
		assertEquals("AutoMessage deleted", dismiss());
		assertEquals(2, list.size());
		// After M2 is deleted, position 2 holds M3, the latest message.
		assertEquals("M3", stored(AutoMsgMidlet.AUTOMSGSTORE, 2).title);
		press("Delete All");
		press("Yes");
		assertEquals("All AutoMessages deleted", dismiss());
		assertEquals(0, list.size());
	}

	@Test
	public void sendNowSendsCountTimesMovesAndLogs() throws Exception {
		MessageListForm list = openAutoMessages();
		newMessage("Reminder", "5550199", "Take the pills", "3", new Date(System.currentTimeMillis() + 3600000));
		press("Send Now");
		// A count of 3 prints three identical SMS lines.
		assertEquals(3, occurrences(sms.toString(), "SMS sms://5550199: Take the pills"));
		assertEquals(0, list.size());
		assertEquals("Reminder", stored(AutoMsgMidlet.SENTMSGSTORE, 1).title);
		SettingsStore log = new SettingsStore(AutoMsgMidlet.LOGSTORE);
		assertEquals(1, log.count());
		assertTrue(log.get("1").endsWith(" Reminder sent to 5550199"));
	}

	// sends at start only when sending is On and the earliest active message is due
	@Test
	public void startSendsOnlyADueActiveMessageWithSendingOn() throws Exception {
		waitFor(MainMenu.class);
		MessageStore store = new MessageStore(AutoMsgMidlet.AUTOMSGSTORE);
		// Two minutes ahead is not due yet, so the start shows the splash and sends nothing.
		AutoMsgRecord record = record("Later", System.currentTimeMillis() + 120000, true);
		store.addRecord(record.toByteArray());
		restart();
		assertTrue(current() instanceof SplashCanvas);
		waitFor(MainMenu.class);

		// This record is due but inactive, and only active records are considered for sending, so
		// the start again sends nothing.
		record = record("Due", System.currentTimeMillis() - 30000, false);
		store.addRecord(record.toByteArray());
		restart();
		assertTrue(current() instanceof SplashCanvas);

		record.active = true;
		record.time = new Date(System.currentTimeMillis() - 10000);
		// Now the earliest of all records, it sits at position 1, so setRecord overwrites this
		// same record and makes it active and due.
		store.setRecord(1, record.toByteArray());
		setSending(1);
		restart();
		assertTrue(current() instanceof SplashCanvas);
		// Sending is off, so even a due active message is not sent.
		assertEquals(0, occurrences(sms.toString(), "SMS "));

		setSending(0);
		// the start returns, its alert up, while the SMS is still going out
		Thread start = new Thread(midlet::pauseApp);
		// Holding the monitor of sms stalls any printed SMS line, because
		// ByteArrayOutputStream.write is synchronized. The start therefore has to return, with its
		// alert shown, without waiting for the send to finish.
		synchronized (sms) {
			start.start();
			start.join(5000);
			assertFalse(start.isAlive());
			assertEquals("Sending message", ((Alert) current()).getString());
		}
		// After sending, the midlet exits by itself.
		waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof AutoMsgMidlet));
		midlet = null;
		assertEquals(1, occurrences(sms.toString(), "SMS sms://5550100: Due"));
		// Only "Later" remains scheduled; "Due" has been moved to the sent store.
		assertEquals(1, store.getRecordCount(false));
		assertEquals("Due", stored(AutoMsgMidlet.SENTMSGSTORE, 1).title);
	}

	@Test
	public void sentMessagesViewAndDelete() throws Exception {
		MessageListForm list = openAutoMessages();
		newMessage("Sent one", "5550101", "First", "2", new Date(System.currentTimeMillis() + 3600000));
		newMessage("A longer title", "5550102", "Second", "1", new Date(System.currentTimeMillis() + 7200000));
		press("Send Now");
		press("Send Now");
		press("Back");
		SentMessagesList sent = openSentMessages();
		assertEquals(2, sent.size());
		assertEquals("Sent one 2 msgs", sent.getString(0));
		// The longer title is shown shortened with "...", and a count of 1 is shown with the
		// singular "msg".
		assertEquals("A longer ... 1 msg", sent.getString(1));
		press("View");
		Form view = (Form) current();
		assertEquals("Sent one", ((StringItem) view.get(0)).getText());
		assertEquals("5550101", ((StringItem) view.get(1)).getText());
		assertEquals("First", ((StringItem) view.get(2)).getText());
		// Item 3 is the formatted time and is not checked; item 4 is the count.
		assertEquals("2", ((StringItem) view.get(4)).getText());
		press("Back");
		assertSame(sent, current());
		press("Delete");
		press("Yes");
		assertEquals("AutoMessage deleted", dismiss());
		assertEquals(1, sent.size());
		press("Delete All");
		press("Yes");
		assertEquals("All AutoMessages deleted", dismiss());
		assertEquals(0, sent.size());
		// Both messages were moved out when sent, so the scheduled list stays empty.
		assertEquals(0, list.size());
	}

	@Test
	public void rescheduleMovesSentMessageBackInactive() throws Exception {
		openAutoMessages();
		newMessage("Again", "5550101", "x", "1", new Date(System.currentTimeMillis() + 3600000));
		press("Send Now");
		press("Back");
		SentMessagesList sent = openSentMessages();
		press("Reschedule");
		assertEquals(0, sent.size());
		AutoMsgRecord record = stored(AutoMsgMidlet.AUTOMSGSTORE, 1);
		assertEquals("Again", record.title);
		// A rescheduled message comes back inactive, so it is not sent again until it is turned
		// on.
		assertFalse(record.active);
	}

	@Test
	public void logShowsNewestFirstAndClears() throws Exception {
		LogForm log = (LogForm) open(2);
		// An empty log shows a single "(empty)" item. The form fills in after opening, hence the
		// wait.
		waitUntil(() -> log.size() == 1 && "(empty)".equals(((StringItem) log.get(0)).getText()));
		press("Back");
		openAutoMessages();
		newMessage("Older", "5550101", "x", "1", new Date(System.currentTimeMillis() + 3600000));
		newMessage("Newer", "5550102", "x", "1", new Date(System.currentTimeMillis() + 7200000));
		press("Send Now");
		press("Send Now");
		press("Back");
		LogForm filled = (LogForm) open(2);
		waitUntil(() -> filled.size() == 2);
		// The log lists its newest entry first.
		assertTrue(((StringItem) filled.get(0)).getText().contains("Newer sent to 5550102"));
		assertTrue(((StringItem) filled.get(1)).getText().contains("Older sent to 5550101"));
		press("Clear");
		assertEquals("(empty)", ((StringItem) filled.get(0)).getText());
		// Clear also empties the stored log, not only the form.
		assertEquals(0, new SettingsStore(AutoMsgMidlet.LOGSTORE).count());
	}

	@Test
	public void settingsSaveKeepsStatusAcrossStartsAndBackAsksToSave() throws Exception {
		// Choice 1 turns off both ON and AUDIO in the running midlet.
		assertEquals("Settings saved", setSending(1));
		assertFalse(AutoMsgMidlet.ON);
		assertFalse(AutoMsgMidlet.AUDIO);
		// ON is forced on before the restart, so finding it off afterwards shows that it was read
		// back from the store.
		AutoMsgMidlet.ON = true;
		restart();
		assertFalse(AutoMsgMidlet.ON);
		SettingsForm form = (SettingsForm) open(3);
		ChoiceGroup sending = (ChoiceGroup) form.get(0);
		// Waits for the form to show the stored choice before changing it.
		waitUntil(() -> sending.getSelectedIndex() == 1);
		sending.setSelectedIndex(0, true);
		// As with the editor, the change is reported by hand so that Back asks to save.
		form.itemStateChanged(sending);
		press("Back");
		assertEquals("Changes not saved! Save now?", ((Alert) current()).getString());
		press("Yes");
		assertEquals("Settings saved", dismiss());
		assertTrue(AutoMsgMidlet.ON);
		assertEquals("on", new SettingsStore(AutoMsgMidlet.SETTINGSSTORE).get("status"));
	}

	// ---- helpers: the phone's user ----

	static MessageListForm openAutoMessages() throws Exception {
		MessageListForm list = (MessageListForm) open(0);
		// Waits for the list to be shown; every caller opens it with no scheduled messages.
		waitUntil(() -> list.size() == 0);
		return list;
	}

	static SentMessagesList openSentMessages() throws Exception {
		SentMessagesList list = (SentMessagesList) open(1);
		// Waits until the sent list has loaded at least one entry.
		waitUntil(() -> list.size() > 0);
		return list;
	}

	static Displayable open(int entry) throws Exception {
		MainMenu menu = waitFor(MainMenu.class);
		select(menu, entry);
		return current();
	}

	static String setSending(int choice) throws Exception {
		SettingsForm form = (SettingsForm) open(3);
		// A short pause after opening, before the test changes the choice.
		Thread.sleep(200);
		((ChoiceGroup) form.get(0)).setSelectedIndex(choice, true);
		press("Save");
		return dismiss();
	}

	static String newMessage(String title, String phone, String text, String count, Date time) throws Exception {
		press("New");
		fill((Form) current(), title, phone, text, count, time);
		press("Save");
		return dismiss();
	}

	/**
	 * The editor's items are, in order: title, time, phone number, message text, and count.
	 */
	static void fill(Form editor, String title, String phone, String text, String count, Date time) {
		((TextField) editor.get(0)).setString(title);
		((DateField) editor.get(1)).setDate(time);
		((TextField) editor.get(2)).setString(phone);
		((TextField) editor.get(3)).setString(text);
		((TextField) editor.get(4)).setString(count);
	}

	static AutoMsgRecord record(String text, long time, boolean active) {
		AutoMsgRecord record = new AutoMsgRecord();
		record.title = text;
		record.message = text;
		record.phoneNumber = "5550100";
		record.time = new Date(time);
		record.active = active;
		return record;
	}

	static AutoMsgRecord stored(String store, int position) throws Exception {
		AutoMsgRecord record = new AutoMsgRecord();
		// The position counts all records, active or not, in time order.
		record.fromByteArray(new MessageStore(store).getRecord(position, false));
		return record;
	}

	// presses OK on the alert shown and gives its text
	static String dismiss() throws Exception {
		String text = ((Alert) current()).getString();
		press("OK");
		return text;
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void setCurrent(Displayable d) throws Exception {
		Display.getDisplay(midlet).setCurrent(d);
		settle();
	}

	// waits for the screens already asked for to show
	static void settle() throws Exception {
		// Once the midlet has gone there is no display queue left to wait on.
		if (MIDletBridge.getCurrentMIDlet() != midlet) {
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the latch opens only when those
		// are done.
		Display.getDisplay(midlet).callSerially(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	static void restart() throws Exception {
		midlet.pauseApp();
		settle();
	}

	static void select(List list, int index) throws Exception {
		list.setSelectedIndex(index, true);
		press("Select");
	}

	// presses the soft key with that label on the current screen
	static void press(String label) throws Exception {
		Displayable d = current();
		// getCommands is not public, so it is reached through reflection. Its result is copied so
		// that adding the select command below leaves the screen's own list unchanged.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector<Object> all = new Vector<Object>((Vector<?>) commands.invoke(d));
		// A List keeps its implicit select command apart from the commands added to it.
		if (d instanceof List) {
			Field select = List.class.getDeclaredField("selCommand");
			select.setAccessible(true);
			all.add(select.get(d));
		}
		Field listener = Displayable.class.getDeclaredField("listener");
		listener.setAccessible(true);
		for (Object c : all) {
			// The null check skips a List that has no select command.
			if (c != null && ((Command) c).getLabel().equals(label)) {
				((CommandListener) listener.get(d)).commandAction((Command) c, d);
				settle();
				return;
			}
		}
		throw new AssertionError("no " + label + " on " + d);
	}

	/**
	 * The expected colours of the top-left pixel of a list icon, for an active and an inactive
	 * message.
	 */
	static final int CHECKED = 0x1EAA3C, UNCHECKED = 0xC8C8C8;

	static int iconColour(Choice list, int index) {
		int[] pixel = new int[1];
		list.getImage(index).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// The mask drops the alpha byte, leaving only the RGB value to compare.
		return pixel[0] & 0xFFFFFF;
	}

	static <T> T waitFor(Class<T> type) throws Exception {
		waitUntil(() -> type.isInstance(current()));
		return type.cast(current());
	}

	interface Condition {
		boolean holds();
	}

	static void waitUntil(Condition condition) throws Exception {
		// Polls every 50 ms up to 200 times, about 10 seconds. It then checks once more, so a
		// timeout fails the test.
		for (int i = 0; i < 200 && !condition.holds(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.holds());
	}

	static int occurrences(String text, String line) {
		// Split with limit -1 keeps trailing empty pieces, so n matches always give n + 1 pieces.
		// For example, "a|b|" split on "|" gives three pieces, meaning two matches. quote makes
		// the line match literally.
		return text.split(java.util.regex.Pattern.quote(line), -1).length - 1;
	}

	// keeps what the SMS stand-in prints, and shows it too
	static class TeeStream extends java.io.OutputStream {
		/**
		 * Each byte goes both to the buffer that the tests search and to the real standard output.
		 */
		public void write(int b) {
			sms.write(b);
			stdout.write(b);
		}
	}
}

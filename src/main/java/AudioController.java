/**
 * Switches the tone that SendTask plays after sending
 */
public class AudioController {

	public AudioController(AutoMsgMidlet midlet) {
	}

	public void setEnabled(boolean enabled) {

		// Static, so one call switches the tone for every SendTask.
		AutoMsgMidlet.AUDIO = enabled;

	}

}

/*
 * Paints a white canvas with the icon centred just above the middle and the title just below it.
 * Each time the canvas becomes visible, a one-shot timer hands the display to mainMenu after delay
 * milliseconds.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the splash icon and title, then hands the display to mainMenu after delay milliseconds
 */
public class SplashCanvas extends Canvas {

	public int delay;

	public Displayable mainMenu;

	private Display display;

	private Image icon;

	public SplashCanvas(Display display) {

		this.display = display;

	}

	public void setIcon(Image icon) {

		this.icon = icon;

	}

	protected void showNotify() {

		// A new timer is made on every showNotify. Cancelling it inside its own task ends the
		// timer thread after its single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				display.setCurrent(mainMenu);
				timer.cancel();
			}
		}, delay);

	}

	protected void paint(Graphics g) {

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (icon != null) {
			// The BOTTOM anchor puts the icon's lower edge at mid-height, and the title is drawn
			// starting 4 pixels below that line.
			g.drawImage(icon, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setColor(0x000000);
		g.drawString(getTitle(), getWidth() / 2, getHeight() / 2 + 4, Graphics.HCENTER | Graphics.TOP);

	}

}

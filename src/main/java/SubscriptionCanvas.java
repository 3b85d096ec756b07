/*
 * Checks a subscription over HTTP before the application starts and shows progress on a plain
 * canvas. start2 launches a thread whose loop acts on the static state. State 1 posts the request
 * and moves to 3 on a match or to 2 otherwise; state 3 calls mrcMIDlet.instance.exitGame and stops
 * the loop; state 2 waits for keyPressed to move to 4. Every pass ends in repaint, and in state 4
 * paint counts repaints and calls quitApp after more than five.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SubscriptionCanvas extends Canvas implements Runnable {
	private static int state = 1;
	static int exitKey = -7;
	private boolean running;
	public int width;
	public int height;
	public static String serverUrl;
	private static boolean valid = false;
	private int tick;
	private static Thread validationThread;
	
	public SubscriptionCanvas() {
		this.running = false;
		this.tick = 0;
	}
	
	public final void start2() {
		this.running = true;
		validationThread = new Thread(this);
		validationThread.start();
	}
	
	public final void run() {
		while (this.running) {
			switch (state) {
				case 1:
					try {
						String s = serverUrl;
						StringBuffer sb = new StringBuffer();
						// The query part after '?' becomes the form-encoded POST body and the rest
						// is the connection URL; without a '?' the body is empty.
						int idx = s.indexOf('?');
						if (idx > -1) {
							sb.append(s.substring(idx + 1));
							s = s.substring(0, idx);
						}
						HttpConnection conn = (HttpConnection)Connector.open(s);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						conn.setRequestProperty("Connection", "close");
						DataOutputStream out = new DataOutputStream(((OutputConnection)conn).openOutputStream());
						out.write(sb.toString().getBytes());
						boolean validNow = false;
						if (conn.getResponseCode() == 200) {
							StringBuffer resp = new StringBuffer();
							DataInputStream in = new DataInputStream(((InputConnection)conn).openInputStream());
							// The body is read only when the server reports a length. With -1 the
							// response stays empty and counts as no match.
							long len = ((ContentConnection)conn).getLength();
							if (len != -1L) {
								for (int i = 0; i < len; i = i + 1) {
									int ch = in.read();
									if (ch != -1) {
										resp.append((char)ch);
									} else {
										while (true) {
											ch = in.read();
											if (ch == -1) {
												break;
											}
											resp.append((char)ch);
										}
									}
								}
							}
							in.close();
							// Only a body exactly equal to the expected token sets valid. Any
							// exception leaves valid as it was, false at first, so the next state
							// is 2.
							if ("X".equals(resp.toString())) {
								validNow = false;
							} else {
								validNow = "S20500101".equals(resp.toString());
							}
						}
						valid = validNow;
					} catch (Exception validateError) {
						//ignore
					}
					if (valid) {
						state = 3;
					} else {
						state = 2;
					}
					break;
				case 2:
					//idle, wait for key press
					break;
				case 3:
					mrcMIDlet.instance.exitGame();
					this.running = false;
					break;
			}
			this.repaint();
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		// Sizes come from the public width and height fields rather than getWidth, so those fields
		// must be set before painting.
		g.fillRect(0, 0, this.width, this.height);
		g.setColor(16777215);
		switch (state) {
			case 1:
				g.drawString("Validating subscription", this.width / 2, this.height / 2, 33);
				break;
			case 2:
				g.drawString("Invalid subscription", this.width / 2, this.height / 2 - 20, 33);
				g.drawString("Please go to your", this.width / 2, this.height / 2, 33);
				g.drawString("account to renew", this.width / 2, this.height / 2 + 20, 33);
				g.drawString("#Exit", this.width - 2, this.height - 2, 40);
				break;
			case 3:
				g.drawString("Launching application", this.width / 2, this.height / 2, 33);
				break;
			case 4:
				if (this.tick > 5) {
					mrcMIDlet.instance.quitApp();
				}
				this.tick++;
				break;
		}
	}

	public final void keyPressed(int keyCode) {
		if (state == 2) {
			// The configured exit key, -7 by default, or '#' (key code 35) ends the app through
			// state 4.
			if (keyCode == exitKey || keyCode == 35) {
				state = 4;
				this.tick = 0;
			}
		}
	}
}

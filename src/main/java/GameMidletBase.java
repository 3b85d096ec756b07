import javax.microedition.midlet.MIDlet;

public abstract class GameMidletBase extends MIDlet {
	static GameMidletBase midlet;
	static KeyScreen current;

	public GameMidletBase() {
		midlet = this;
	}

	// Starts the game: the KeyScreen's GameCore constructor creates and shows DisplayHolder,
	// whose loop thread drives the screen once it is handed over here.
	final void startGame() {
		current = new KeyScreen();
		DisplayHolder.currentScreen = current;
	}

	protected void pauseApp() {
		// A pause can come before the canvas exists; then there is nothing to hide.
		if (DisplayHolder.instance != null) {
			DisplayHolder.instance.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional) {
	}
}

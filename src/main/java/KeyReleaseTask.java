/**
 * Holds one key code and, when run, passes it to the holder's onKeyUp as a deferred key release.
 */
final class KeyReleaseTask implements Runnable {
	private final DisplayHolder holder;
	private final int keyCode;

	KeyReleaseTask(DisplayHolder holder, int keyCode) {
		this.holder = holder;
		this.keyCode = keyCode;
	}

	public final void run() {
		this.holder.onKeyUp(this.keyCode);
	}
}

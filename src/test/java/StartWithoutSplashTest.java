import org.junit.Test;

public class StartWithoutSplashTest {
	// A resource file without the splash (entry 8 is absent): the splash is skipped, not waited for.
	@Test
	public void anAbsentSplashIsSkipped() throws Exception {
		// The table is static, so this change stays for any later test in the same JVM; the test
		// passes only if the list comes within 15 s.
		Dialog.widgetData[0] = 8;
		Emulator.startGame(Emulator.MANIFEST);
	}
}

import org.junit.Test;

public class SubscriptionNoServerTest {
	// With nothing listening at the Subscription-URL the gate refuses too; the right soft key ends it.
	@Test
	public void noServerMeansInvalidSubscription() throws Exception {
		// The port was free a moment ago and nothing binds it now, so the connection is refused.
		int port = SubscriptionGateTest.freePort();
		SubscriptionGateTest.checkRefused(Emulator.with(Emulator.JAD, "Subscription-URL", "http://localhost:" + port + "/subscription"), -7);
	}
}

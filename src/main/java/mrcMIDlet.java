/*
 * Starts the app on its first startApp call. When the Subscription-URL property is set, it builds
 * a query URL from several JAD properties, prepares a full-screen SubscriptionCanvas and shows it.
 * Otherwise it goes straight to startGame through exitGame.
 */
import javax.microedition.lcdui.Display;

public class mrcMIDlet extends GameMidletBase
{
   private static boolean firstStart = true;

   public static mrcMIDlet instance = null;

   public mrcMIDlet()
   {
   }

   private SubscriptionCanvas gameCanvas = null;

   public void startApp()
   {
		if( firstStart )
		{
			String subscriptionURL;
			if( (( subscriptionURL = getAppProperty( "Subscription-URL" ) ) != null) && (subscriptionURL.length() >= 1) )
			{
            try
            {
               gameCanvas = new SubscriptionCanvas();
               gameCanvas.setFullScreenMode(true);

               StringBuffer urlBuffer = new StringBuffer();
               String[] params;
               params = null;
               urlBuffer.append(getAppProperty("Subscription-URL"));
               // The first parameter is added with a leading "&", so the query begins "?&p=".
               urlBuffer.append("?");

               String skuId = getAppProperty("Mserver-SKU-Id");
               urlBuffer.append("&p=" + skuId);

               String carrierId = getAppProperty("Mserver-Carrier-Id");
               urlBuffer.append("&c=" + carrierId);

               String source = getAppProperty("HOM_arSource");
               urlBuffer.append("&source=" + source);

               String uuid = getAppProperty("HOM_arPrefix");
               urlBuffer.append("&uuid=" + uuid);
               // The CarrierDeviceId value is appended directly after the uuid value, with no
               // separator.
               urlBuffer.append(getAppProperty("CarrierDeviceId"));

               String userId = getAppProperty("Mserver-User-Id");
               urlBuffer.append("&msisdn=" + userId);

               String subId = getAppProperty("CarrierDeviceId");
               urlBuffer.append("&subid=" + subId);

               SubscriptionCanvas.serverUrl = urlBuffer.toString();

               gameCanvas.width = 13 * 16;
               gameCanvas.height = 13 * 16;

               // The same code that GameCore.mapKeyCode maps to 4.
               SubscriptionCanvas.exitKey = -7;

	            gameCanvas.start2();
				}
            catch (Exception e)
            {
            }

            instance = this;

            Display.getDisplay(this).setCurrent(gameCanvas);
			}
      	else
      	{
      		exitGame();
      	}
      	// Set only inside the first-start branch, so later startApp calls, for example after a
      	// pause, do nothing.
      	firstStart = false;
      }
   }
   
   public final void exitGame()
	{
		try
		{
			startGame();
		}
		catch(Exception exception)
		{
		}
	}

	public final void quitApp()
	{
		super.notifyDestroyed();
	}
}

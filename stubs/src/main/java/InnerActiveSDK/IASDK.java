package InnerActiveSDK;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the InnerActive ad SDK, which is not rebuilt. It shows no ads: each call prints
 * one line saying it was reached and answers 0, the code that lets the game go on.
 */
public class IASDK
{
	public static byte start(MIDlet midlet)
	{
		System.out.println("IASDK: start " + midlet.getClass().getName());
		return 0;
	}
	
	public static byte displayAd()
	{
		System.out.println("IASDK: displayAd");
		return 0;
	}
	
	public static byte displayAd(String playerName)
	{
		System.out.println("IASDK: displayAd " + playerName);
		return 0;
	}
	
	public static void exitApp()
	{
		System.out.println("IASDK: exitApp");
	}
}

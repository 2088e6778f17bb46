package com.MiraLor.Latestsong.SAINtJHN;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network, without a Context.
 */
final class NetworkChecker
{
	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// no interfaces to be read counts as no network
		}
		return false;
	}
}

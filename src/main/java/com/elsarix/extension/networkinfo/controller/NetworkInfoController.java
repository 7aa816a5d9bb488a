/*
 * Reports the device's network state: it lists every network interface with its addresses, marks
 * the one behind the system's active network, and answers whether that active network is cellular
 * or uses any of four common transports. Each query gets the connectivity service through the
 * activity held by the extension context. After dispose clears that context, these queries fail
 * inside their try blocks and the exception goes to the error handler. A telephony helper is
 * created on first request and released by dispose.
 */
package com.elsarix.extension.networkinfo.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.networkinfo.telephony.TelephonyController;
import com.elsarix.extension.networkinfo.utils.Errors;
import com.elsarix.extension.networkinfo.utils.Logger;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkInfoController 
{	
	private final static String TAG = NetworkInfoController.class.getSimpleName();
	
	
	///
	/// CONSTRUCTION
	/// 
	
	public NetworkInfoController( IExtensionContext context )
	{
		_extContext = context;
	}

	
	
	/**
	 * Builds the helper on first call and returns that same instance until dispose clears it.
	 */
	public TelephonyController telephony()
	{
		if (_telephony == null) 
		{
			_telephony = new TelephonyController(_extContext);
		}
		return _telephony;
	}
	

	
	public void dispose()
	{
		if (_telephony != null)
		{
			_telephony.dispose();
			// Clearing the reference makes a later telephony() call build a new helper instead of
			// returning the disposed one.
			_telephony = null;
		}
		_extContext = null;
	}

	
	
	///
	/// INFORMATION
	///
	
	private String byteToHexString( byte[] bytes, String delimiter ) 
	{
		if (bytes == null)
		{
			return "";
		}
		
		// The capacity is only a starting size, because each byte adds two hex digits plus a
		// delimiter. For example, {0x0A, 0xFF} with ":" gives "0A:FF".
		final StringBuilder hexString = new StringBuilder(bytes.length);
		for (byte aByte : bytes)
		{
			// The delimiter goes only between bytes, never before the first, and an empty array
			// gives "".
			if (hexString.length() > 0)
			{
				hexString.append(delimiter);
			}
			hexString.append(String.format("%02X", aByte));
		}
		return hexString.toString();
	}
		
	
	private String getHardwareAddress( byte[] bytes)
	{
		if (bytes == null) 
		{
			// Interfaces without a hardware address get this fixed MAC-form string rather than the
			// empty string byteToHexString would return.
			return "02:00:00:00:00:00";
		}
        return byteToHexString(bytes, ":");
	}
	
	
	public List<NetworkInterface> getInterfaces()
	{
		List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
		
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) _extContext.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // This stays empty when there is no active network or no link properties, and the
            // active flag is then left at its default on every interface.
            String activeInterfaceName = "";
            Network activeNetwork
                    = connectivityManager.getActiveNetwork();
            if ( activeNetwork != null )
            {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
                if (linkProperties != null)
                {
                    activeInterfaceName = linkProperties.getInterfaceName();
                }
            }
            Logger.d( TAG, "activeInterfaceName = %s", activeInterfaceName );

			// An exception anywhere in this loop ends it, and the interfaces collected before it
			// are still returned.
			for(java.net.NetworkInterface nif : Collections.list( java.net.NetworkInterface.getNetworkInterfaces())) 
			{
				NetworkInterface net = new NetworkInterface();
				
				net.name = nif.getName();
				net.displayName = nif.getDisplayName();
                if ( activeInterfaceName.length() > 0 ) {
                    // The name match ignores case.
                    net.active = nif.getName().equalsIgnoreCase( activeInterfaceName );
                }
				net.hardwareAddress = getHardwareAddress(nif.getHardwareAddress());
				net.mtu = nif.getMTU();
				net.addresses = new ArrayList<>();

				for (java.net.InterfaceAddress address : nif.getInterfaceAddresses())
				{
					InterfaceAddress ifAddress = new InterfaceAddress();
					
					ifAddress.address = address.getAddress().getHostAddress();
					// IPv6 addresses have no broadcast address, so null becomes "".
					ifAddress.broadcast = ( address.getBroadcast()==null ? "" : address.getBroadcast().getHostAddress() );
					// Any address that is not IPv4 is labelled IPV6.
					ifAddress.ipVersion = ( address.getAddress() instanceof Inet4Address ? "IPV4" : "IPV6" );
					ifAddress.prefixLength = address.getNetworkPrefixLength();
					
					net.addresses.add(ifAddress);
				}
				
				interfaces.add(net);
			}
		}
		catch (Exception e) 
		{
			Errors.handleException(e);
		}
		
		
		return interfaces;
	}

	
	public boolean isWWAN()
	{
		try 
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) _extContext.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			
			Network network = connectivityManager.getActiveNetwork();
			// With no active network this returns false. It also returns false when capabilities
			// are missing or an exception is caught.
			if (network == null)
			{
				return false;
			}
			
			NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
			if (capabilities == null)
			{
				return false;
			}
			
			return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
		}
		catch (Exception e)
		{
			Errors.handleException(e);
		}		
		
		return false;			
	}

	
	public boolean isReachable()
	{
		try 
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) _extContext.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			
			Network network = connectivityManager.getActiveNetwork();
			if (network == null)
			{
				return false;
			}
			
			NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
			if (capabilities == null)
			{
				return false;
			}
			
			// This checks only the transport type and not whether the network actually reaches the
			// internet. A network with none of these four transports gives false.
			return (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) 	||
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) 		||
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)	||
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)	);	
		}
		catch (Exception e)
		{
			Errors.handleException(e);
		}		
		
		return false;		
	}
		
	
	
	/// VARIABLES
	
	private IExtensionContext 	_extContext;
	
	private TelephonyController	_telephony = null;

	
}

package com.valtarex.protocols.aidp;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.snmp.AsnObject;

/*************************************************************
* Holds all information contained in an AIDP Discover
* Reply received from a CC
* */
public class AidpDiscoverInfo
{
  /**
   * Device hardware model number
   */
  private int model;

  /**
   * The mac address of the discovered device
   */
  MacAddress macAddress; 

  /**
   * The ip address of the discovered device
   */
  IpAddress ipAddress; 
  
  /**
   * The subnet mask address of the discovered device
   */
  IpAddress subnetMask;
  
  /**
   * The gateway address of the discovered device
   */
  IpAddress gateway;
  
  /**
   * The hostname of the discovered device
   */
  String hostname = "";

  //Bit values for field DISCOVER_REPLY_FIELD_SUPPORTED_MODES
  public static final int MODE_STATIC_IPV4 = 0x01;
  public static final int MODE_DYNAMIC_IPV4 = 0x02;
  public static final int MODE_STATIC_IPV6 = 0x04;
  public static final int MODE_DYNAMIC_IPV6 = 0x08;
  
  /**
   * A bit field indicating which networking modes are supported by this device.
   */
  int supportedModes = MODE_STATIC_IPV4;

  /**
   * IPv6 network prefix length. Used only if MODE_STATIC_IPV6 set in supportedModes.
   */
  int networkPrefixLength = 64;

  /**
   * Counter advanced by the full constructor while AsnObject.checkFlag is set.
   */
  public static int counter;
  
  
/*************************************************************
* Constructs a new instance.
* */
public AidpDiscoverInfo(int model,
                        MacAddress macAddress,
    					IpAddress ipAddress,
    					IpAddress subnetMask,
    					IpAddress gateway)
{
    this.model = model;
    this.macAddress = macAddress;
    this.ipAddress = ipAddress;
    this.subnetMask = subnetMask;
    this.gateway = gateway;
}


/*************************************************************
* Constructs a new instance.
* */
public AidpDiscoverInfo(int model,
                        MacAddress macAddress,
                        IpAddress ipAddress,
                        IpAddress subnetMask,
                        IpAddress gateway,
                        String hostname,
                        int networkPrefixLength,
                        int supportedModes)
{
    int count = AidpDiscoverInfo.counter;
    this.model = model;
    this.macAddress = macAddress;
    this.ipAddress = ipAddress;
    this.subnetMask = subnetMask;
    this.gateway = gateway;
    this.hostname = hostname;
    this.supportedModes = supportedModes;
    this.networkPrefixLength = networkPrefixLength;
    if (AsnObject.checkFlag != 0)
    {
        count++;
        AidpDiscoverInfo.counter = count;
    }
}


/*************************************************************
* Return the device hardware model number
* */
public  int getModel(){ return model; }


/*************************************************************
* Return the MAC address of the discovered device
* */
public  MacAddress getMacAddress(){ return macAddress ;}


/*************************************************************
* Return the IP address of the discovered device
* */
public  IpAddress getIpAddress(){ return ipAddress ;}


/*************************************************************
* Return the subnet mask of the discovered device
* */
public IpAddress getSubnetMask(){ return subnetMask ;}


/*************************************************************
* Return the gateway address of the discovered device
* */
public  IpAddress getGateway(){ return gateway ;}


/*************************************************************
* Return the hostname of the discovered device
* */
public  String getHostname(){ return hostname ;}


/*************************************************************
* Return a bit field indicating which networking modes are supported
* by this device.
* */
public int getSupportedModes()
{
    return supportedModes;
}


/*************************************************************
* Return boolean indicating whether the device supports 
* static IPv4 mode.
* */
public boolean isStaticIpv4Supported()
{
    return ((supportedModes & MODE_STATIC_IPV4) == MODE_STATIC_IPV4) ? true : false;
}


/*************************************************************
* Return boolean indicating whether the device supports 
* dynamic IPv4 mode.
* */
public boolean isDyanmicIpv4Supported()
{
    return ((supportedModes & MODE_DYNAMIC_IPV4) == MODE_DYNAMIC_IPV4) ? true : false;
}


/*************************************************************
* Return boolean indicating whether the device supports 
* static IPv6 mode.
* */
public boolean isStaticIpv6Supported()
{
    return ((supportedModes & MODE_STATIC_IPV6) == MODE_STATIC_IPV6) ? true : false;
}


/*************************************************************
* Return boolean indicating whether the device supports 
* dynamic IPv6 mode.
* */
public boolean isDyanmicIpv6Supported()
{
    return ((supportedModes & MODE_DYNAMIC_IPV6) == MODE_DYNAMIC_IPV6) ? true : false;
}


/**************************************************************
 * Sets the network prefix length. Used when static IPv6 mode is in use.
 * 
 * @param networkPrefixLength
 **************************************************************/
public void setNetworkPrefixLength(int networkPrefixLength)
{
    this.networkPrefixLength = networkPrefixLength;
}


/**************************************************************
 * Returns the network prefix length. Used when static IPv6 mode is in use.
 * 
 * @return network prefix length
 **************************************************************/
public int getNetworkPrefixLength()
{
    return networkPrefixLength;
}
}

/*
 * String constants naming the IP address modes: IPv4, IPv6 and DualStack.
 */
package com.bralelor.openstack.utils;

/** 资源常量 */
public class ResourceConstants {

  public static final String ipv4 = "ipv4";
  public static final String ipv6 = "ipv6";
  public static final String DualStack = "DualStack";
}

/*
 * Static helpers that check and look up IPv4 addresses and gather the local host's names and
 * addresses. Lookups go through InetAddress and NetworkInterface. Every failure is swallowed into
 * a null, an empty string or an empty or partial collection rather than an exception. The two set
 * getters share one interface walk, which differs only in skipping loopback interfaces.
 */
package com.dalsaro.st.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetworkUtils {
    
    private NetworkUtils() {
    }
    
    /**
     * Holds the pattern used to match IP Address formats.
     */
    private static Pattern sIPAddressPattern =  Pattern.compile( "\\d+\\.\\d+\\.\\d+\\.\\d+" );
    
    /**
     * This routine identifies if the String represents a valid IP Address.  The String must have the
     * dotted IPv4 format and must be accepted by InetAddress.getByName.
     */
    public static boolean isValidIPAddress( String sIPAddress ) {
        
        // A null argument makes matcher throw NullPointerException. The pattern only demands four
        // dot-separated digit runs, with no 0 to 255 range check here.
        Matcher match = sIPAddressPattern.matcher( sIPAddress );
        
        // If the format looks like an IP Address, then lets go ahead an attempt to resolve it.
        if ( match.matches() ) {
            try {
                // A failed lookup is swallowed and the method falls through to false.
                java.net.InetAddress.getByName( sIPAddress );
                return true;
            } catch ( java.net.UnknownHostException uhex ) {}
        }
        
        return false;
    }
    
    /**
     * Given a host name, resolve to the IP address from the nameservice.  This routine returns null if the
     * the hostname cannot resolve to an IPv4 address.
     */
    public static String getIPAddressFromNameService( String hostHqdn ) {
        
        java.net.InetAddress dnsResponse = null;
        try {
            dnsResponse = java.net.InetAddress.getByName( hostHqdn );
        } catch ( java.net.UnknownHostException uh ) {}

        if ( dnsResponse == null || dnsResponse.getAddress() == null ) {
            return null;
        }
        
        // An IPv6 result has 16 bytes, which convertToString rejects, so such a host yields null.
        return NetworkUtils.convertToString(dnsResponse.getAddress());
    }
    
    /**
     * This method converts a raw IP address (4 bytes in a byte[]) to the dotted ASCII representation.
     *
     * @param rawIP A byte[] that contains a 4-byte IP address
     * @return A string containing the dotted representation of the IP address or null if an invalid
     *         byte[] is passed in.
     */
    private static String convertToString( byte[] rawIP )
    {
        if (rawIP == null || rawIP.length != 4) {
            return (null);
        }
        StringBuffer output = new StringBuffer(20);
        output.append(0xFF & rawIP[0]).append(".").
            append(0xFF & rawIP[1]).append(".").
            append(0xFF & rawIP[2]).append(".").
            append(0xFF & rawIP[3]);

        return( output.toString() );
    }

    /**
     * This method returns the hostname of the system.  An empty string
     * is returned if the hostname cannot be ascertained
     *
     * @return The default hostname of the system or an empty String
     */
    public static String getLocalHostName() {
        try{
            // Returns a best-effort name. getAllIPAddress relies on the empty string below to mean
            // that no name was found.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch( UnknownHostException e ) {
            return "";
        }
    }
    
    /**
     * This method returns all of the IP addresses of the system's hostname.  An empty list
     * is returned if the hostname cannot be resolved.
     *
     * @return The IP addresses of the system or an empty list
     */
    public static List<String> getAllIPAddress(){
        List<String> addresses = new ArrayList<String>();
        String hostName = getLocalHostName();
        // With no host name there is nothing to resolve, so the empty list is returned at once.
        if (hostName.length() == 0) {
            return addresses;
        }
        try {
            // Resolves the host's own name, unlike the set getters, which read addresses from the
            // network interfaces.
            InetAddress[] localIps = InetAddress.getAllByName( hostName );
            for(InetAddress ip : localIps){
                addresses.add(ip.getHostAddress());
            }
        } catch (UnknownHostException e) {
            // ignore
        }
        return addresses;
    }

    /**
     * Gets all IP addresses and hostnames of the system.
     * 
     * @return a set containing all IP addresses and hostnames.
     */
    public static Set<String> getAllIPAddressAndHostnames() {

        return getIPAddressesAndHostnames(false);
    }

    /**
     * Gets all non-loopback IP addresses and hostnames of the system.
     * 
     * @return a set containing all non-loopback IP addresses and hostnames.
     */

    public static Set<String> getNonLocalIPAddressAndHostnames() {

        return getIPAddressesAndHostnames(true);
    }

    /**
     * A HashSet holds the result, so an address or name seen on several interfaces appears once.
     */
    private static Set<String> getIPAddressesAndHostnames(final boolean excludeLoopback) {
        
        final Set<String> addresses = new HashSet<String>();
        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();

            while (nics.hasMoreElements()) {
                NetworkInterface nic = nics.nextElement();
                // A SocketException from isLoopback or from the interface listing ends the whole
                // walk, returning whatever was collected so far.
                if (excludeLoopback && nic.isLoopback()) {
                    continue;
                } else {
                    collectAddressesAndHostnames(nic, addresses);
                }
            }
        } catch (SocketException e) {
            // ignore
        }

        return addresses;
    }

    private static void collectAddressesAndHostnames(NetworkInterface nic, final Set<String> result) {
        
        final Enumeration<InetAddress> inetAddresses = nic.getInetAddresses();
        while (inetAddresses.hasMoreElements()) {
            InetAddress address = inetAddresses.nextElement();
            // Both the literal address and its host name are added. getHostName may do a reverse
            // lookup and returns the literal text when none is found, so the same string can be
            // added twice and collapse in the set.
            result.add(address.getHostAddress());
            result.add(address.getHostName());
        }
    }

}

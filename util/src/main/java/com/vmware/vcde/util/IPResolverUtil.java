package com.vmware.vcde.util;

import com.google.common.net.InetAddresses;
import com.vmware.vcde.util.process.ScriptException;
import com.vmware.vcde.util.process.ScriptExecutionResult;
import com.vmware.vcde.util.process.ScriptExecutionUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns host names or IP literals into InetAddress objects. On Linux, names are resolved by
 * running dig instead of the JVM resolver.
 */
public class IPResolverUtil {

    private static final Logger logger = LoggerFactory.getLogger(IPResolverUtil.class);
    /**
     * Matches the "; " separator plus four groups of one to three digits. The two separator
     * characters are stripped with ipv4AddressStartIndex, and the rest is checked again with
     * isIPv4Address before use.
     */
    private static final String SEMICOLON_AND_IPV4ADDRESS_PATTERN = "; [0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}";

    private enum IpAddressType {
        IPV4, IPV6;
    }

    /**
     * Retrieves the InetAddress for the given origin host.
     *
     * @param originHost
     *            hostname or IP address
     * @return the InetAddress object for the given origin host. If origin host
     *         is already an IP address, a proper InetAddress object will be
     *         returned. Returned object may be <code>null</code> if this origin
     *         host is unresolvable.
     */
    public static InetAddress getInetAddress(String originHost) {
        InetAddress inetAddress = null;
        try {
            // If the origin host is a valid IP, initialize the InetAddress
            // instance with an IP (so that it does not issue a network request
            // to resolve it.)
            inetAddress = InetAddresses.forString(originHost);
        } catch (IllegalArgumentException e) {
            logger.debug("Origin host {} is not an IP", originHost);
        }

        // Reached only when originHost did not parse as an IP literal, so only real names cause a
        // lookup.
        if (inetAddress == null) {
            if (SystemUtils.IS_OS_LINUX) {
                // On Linux the IP address is fetched using the dig command
                // and then used as argument for InetAddress.getByName().
                inetAddress = getInetAddressByHostName(originHost);
            } else {
                // If the origin host is not a valid IP, the previous method
                // returns a null InetAddress. In this case, initialize the
                // InetAddress instance with the origin host, which will issue a
                // network request to resolve its IP.
                try {
                    inetAddress = InetAddress.getByName(originHost);
                } catch (UnknownHostException e) {
                    logger.debug("Unknown origin host: {}", originHost);
                }
            }
        }

        return inetAddress;
    }

    /**
     * Retrieves the InetAddress for the given host name.
     * The method first tries to fetch IPv4 address using the dig command and use it with
     * InetAddress.getByName().
     * If no IPv4 address exists then IPv6 address is fetched and used with InetAddress.getByName()
     * method.
     *
     * @param hostName hostname
     * @return the InetAddress object for the given host name. Returned object may be
     *         <code>null</code> if this host name is unresolvable.
     */
    private static InetAddress getInetAddressByHostName(String hostName) {

        InetAddress addr = null;
        byte[] ip = null;

        // IPv4 is always tried first. IPv6 is queried only when no usable IPv4 answer came back.
        String ipAddress = getIpAddressWithType(hostName, IpAddressType.IPV4);
        // If No IPV4 address exists then try with IPV6 address.
        if (ipAddress == null) {
            logger.debug("Cannot get IPv4 address for host name: {}, trying IPv6", hostName);
            ipAddress = getIpAddressWithType(hostName, IpAddressType.IPV6);
        }

        // If Resolved a valid address build InetAddress.
        if (ipAddress != null) {
            try {
                // ipAddress is a literal from dig, so getByName parses it instead of looking it
                // up.
                ip = InetAddress.getByName(ipAddress).getAddress();
                // Attach the host name to the resolved address.
                addr = InetAddress.getByAddress(hostName, ip);
                logger.info("Resolved the InetAddress for host {}: {}", hostName, addr);

            } catch (UnknownHostException ex) {
                logger.error("Unable to resolve host for host name {} and ip {}", hostName, ipAddress,
                        ex);
            }
        }

        return addr;
    }

    /**
     * Fetch IP address based on IP address type.
     *
     * @param hostName
     * @return String ip address based on IP address type
     */
    private static String getIpAddressWithType(String hostName, IpAddressType ipAddressType) {

        List<String> ipCmdList = new ArrayList<String>();
        ipCmdList.add("/usr/bin/dig");
        ipCmdList.add("+short");
        ipCmdList.add(hostName);

        if (ipAddressType == null) {
            logger.warn("Argument ipAddressType is null, returning null IP address.");
            return null;
        }
        // A leading '-' or '+' would be read by dig as an option.
        if (StringUtils.startsWithAny(hostName, "-", "+")) {
            logger.warn("Invalid host name {}, returning null IP address.", hostName);
            return null;
        }
        // The record type goes after the host name: "dig +short host a" or "dig +short host aaaa".
        switch (ipAddressType) {
            case IPV4:
                ipCmdList.add("a");
                break;
            case IPV6:
                ipCmdList.add("aaaa");
                break;
        }
        // dig +short hostname a
        ProcessBuilder processBuilder = new ProcessBuilder(ipCmdList.toArray(new String[ipCmdList
                .size()]));
        ScriptExecutionResult result = null;
        try {
            result = ScriptExecutionUtils.runScriptProcess("IPResolverUtil-resolve-ip",
                    processBuilder);
        } catch (ScriptException ex) {
            // ScriptException is unchecked, and a failed run is only logged, so this method
            // returns null instead of throwing.
            logger.error("Error executing dig ip cmd {}.", ipCmdList, ex.getCause() != null ? ex.getCause() : ex);
        }

        String ipAddress = null;
        // A non-zero exit code or a failed run leaves ipAddress null, which callers read as
        // unresolvable.
        if (result != null && result.getReturnCode() == 0) {
            int ipv4AddressStartIndex = 2;
            if (ipAddressType.equals(IpAddressType.IPV4)
                    && !InetAddressUtils.isIPv4Address(result.getOutput())) {
                Pattern pattern = Pattern.compile(SEMICOLON_AND_IPV4ADDRESS_PATTERN);
                Matcher matcher = pattern.matcher(result.getOutput());
                // Output lines are joined by "; ", so take the first IPv4
                // address that follows a separator.
                if (matcher.find()
                        && InetAddressUtils.isIPv4Address(matcher.group().substring(ipv4AddressStartIndex))) {
                    ipAddress = matcher.group().substring(ipv4AddressStartIndex);
                }
            } else if (StringUtils.isNotEmpty(result.getOutput())) {
                // Output lines are joined by "; ": take the first one that is an address, which
                // skips alias lines and further records.
                for (String line : result.getOutput().split("; ")) {
                    if (InetAddresses.isInetAddress(line)) {
                        ipAddress = line;
                        break;
                    }
                }
            }
        }
        return ipAddress;
    }
}

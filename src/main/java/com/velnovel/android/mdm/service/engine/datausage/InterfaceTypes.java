package com.velnovel.android.mdm.service.engine.datausage;

import java.io.Serializable;

/**
 * Maps interface names and numeric network ids to type names.
 */
public final class InterfaceTypes implements Serializable
{
    public static String classifyInterface(final String iface)
    {
        return classifyInterfaceWithDefault(iface, "Mobile");
    }

    /**
     * Classifies an interface into a type.
     *
     * @param iface name of the network interface
     * @return A string representing the type of the provided <br/>
     * interface, or if no matching type was found, the given interfaceType.
     */
    public static String classifyInterfaceWithDefault(final String iface, final String interfaceType)
    {
        // Matching is by prefix and the first branch wins. For example, "eth0" and "en0" are Wifi,
        // and "lo" wins over later prefixes. A null iface throws an exception.
        if (iface.startsWith("wlan") || iface.startsWith("eth") || iface.startsWith("en"))
        {
            return "Wifi";
        }
        else if (iface.startsWith("p2p"))
        {
            return "WifiLink";
        }
        else if (iface.startsWith("rmnet") || iface.startsWith("ccmni"))
        {
            return "Mobile";
        }
        else if (iface.startsWith("lo"))
        {
            return "LoopBack";
        }
        else if (iface.startsWith("sit") || iface.startsWith("tunl") || iface.startsWith("ip6tnl") || iface
                .startsWith("tun"))
        {
            return "Vpn";
        }
        else
        {
            // The message is built but not used.
            new StringBuilder("Couldn't find a network type for ").append(iface).append(". Default it to ").append(interfaceType);
            return interfaceType;
        }
    }

    /**
     * Transforms a numeric network type id into its type name.
     */
    public static String typeNameFromId(int networkType)
    {
        switch (networkType)
        {
            case 7:
                return "Bluetooth";
            case 13:
                return "WifiLink";
            case 17:
                return "Vpn";
            case 1:
                return "Wifi";
            // Unknown ids fall through to "Mobile".
            case 0:
            default:
                return "Mobile";
        }
    }
}

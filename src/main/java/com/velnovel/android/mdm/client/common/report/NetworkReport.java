/*
 * Writes a JSON report of the active plan configuration, followed by an array describing every
 * network interface the platform reports, each with its addresses. The plan comes from the
 * context, which must implement IDataManagerServiceActivity, and is fetched through
 * syncFetchActivePlan during writeJson. Byte arrays such as hardware and IP addresses go through
 * formatHardwareAddress. Any exception on this path, such as a failed cast or a null plan, ends
 * with serialize returning false.
 */
package com.velnovel.android.mdm.client.common.report;

import android.content.Context;
import android.util.JsonWriter;

import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.IDataManagerServiceActivity;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.StringFormatUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class NetworkReport extends JsonReport
{
	public NetworkReport(Context context)
	{
		super(context);
	}

	@Override
	protected final void writeJson(JsonWriter writer) throws IOException
	{
		writer.beginObject();

		// The plan object is written first, so it always comes before the interfaces array in the
		// output.
		writePlanConfig(writer, getServiceActivity().syncFetchActivePlan());

		writer.name("interfaces");
		writer.beginArray();
		{
			writeInterfaces(writer);
		}
		writer.endArray();

		writer.endObject();
	}

	@Override
	public final String getFileName()
	{
		return "network.json";
	}
	
	private IDataManagerServiceActivity getServiceActivity()
	{
		// A context that does not implement the interface causes a ClassCastException here, which
		// serialize catches.
		return (IDataManagerServiceActivity)context;
	}

	// region - Private Methods -

	private static void writeInterfaces(JsonWriter writer) throws IOException
	{
		// The array keeps whatever order the platform enumerates the interfaces in.
		Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();

		while (enumeration.hasMoreElements())
		{
			writeNetworkInterface(writer, enumeration.nextElement());
		}
	}

	private static void writeNetworkInterface(JsonWriter writer, NetworkInterface networkInterface) throws IOException
	{
		String name = networkInterface.getDisplayName();

		writer.beginObject();
		{
			writer.name("display_name").value(name);
			writer.name("").value(networkInterface.getMTU());
			writer.name("is_loopback").value(networkInterface.isLoopback());
			writer.name("").value(networkInterface.isPointToPoint());
			writer.name("name").value(networkInterface.getName());
			writer.name("").value(networkInterface.getIndex());
			writer.name("").value(networkInterface.isUp());
			writer.name("is_virtual").value(networkInterface.isVirtual());
			writer.name("supports_multicast").value(networkInterface.supportsMulticast());
			// An interface with no hardware address gives null bytes, so this field becomes JSON
			// null.
			writer.name("hardware_address").value(formatHardwareAddress(networkInterface.getHardwareAddress()));
			writer.name("interface_addresses");

			writer.beginArray();
			{
				for (InterfaceAddress ia : networkInterface.getInterfaceAddresses())
				{
					writeInterfaceAddress(writer, ia);
				}
			}
			writer.endArray();
		}
		writer.endObject();
	}

	private static void writeInterfaceAddress(JsonWriter writer, InterfaceAddress interfaceAddress) throws IOException
	{
		writer.beginObject();

		writer.name("network_prefix_length").value(interfaceAddress.getNetworkPrefixLength());
		// writeAddress omits the key entirely for a null address, which is the case for
		// getBroadcast on IPv6 addresses.
		writeAddress(writer, "address", interfaceAddress.getAddress());
		writeAddress(writer, "broadcast", interfaceAddress.getBroadcast());
		
		writer.endObject();
	}

	private static void writeAddress(JsonWriter writer, String name, InetAddress inetAddress) throws IOException
	{
		if (inetAddress != null)
		{
			writer.name(name);
			
			writer.beginObject();
			{
				writer.name("host_address").value(inetAddress.getHostAddress());
				// The raw address bytes go through the same formatter as hardware addresses, so an
				// IPv4 address yields four colon-separated parts and an IPv6 address sixteen.
				writer.name("address").value(formatHardwareAddress(inetAddress.getAddress()));
			}
			writer.endObject();
		}
	}

	// Joins the formatted bytes with ':'; null when there are no bytes
	private static String formatHardwareAddress(byte[] bytes)
	{
		String result = null;

		try
		{
			if (bytes != null)
			{
				// An empty array is handled like null, so the caller gets null rather than an
				// empty string.
				if (bytes.length > 0)
				{
					StringBuilder sb = new StringBuilder();

					for (byte b : bytes)
					{
						if (sb.length() > 0)
						{
							sb.append(":");
						}

						// A separator goes before every byte except the first, so three bytes give
						// three formatted parts joined by two colons.
						sb.append(StringFormatUtil.format("", b));
					}

					result = sb.toString();
				}
			}
		}
		catch (Exception e)
		{
			Logger.logFault("LeanplumReport", Logger.format("getHardwareAddress(Error [%s])", e.getMessage()));
		}

		return result;
	}

	private static void writePlanConfig(JsonWriter writer, PlanConfig planConfig) throws IOException
	{
		writer.name("active_plan_config");

		writer.beginObject();
		{
			// Enum-valued fields are written by name(), so the JSON holds constant names; a null
			// enum field throws and fails the whole serialization.
			writer.name("plan_mode_type").value(planConfig.getPlanModeType().name());
			writer.name("usage_limit_adjustment").value(planConfig.getPlanAdjustmentValueAtTime(null));
			writer.name("interval_count").value(planConfig.getIntervalCount());
			writer.name("is_configured").value(planConfig.getIsConfigured());
			writer.name("is_recurring").value(planConfig.getIsRecurring());
			writer.name("is_roaming").value(planConfig.getIsRoaming());
			writer.name("is_rollover").value(planConfig.getIsRollover());
			writer.name("is_shared").value(planConfig.getIsShared());
			writer.name("usage_limit").value(planConfig.getUsageLimit());
			writer.name("interval_type").value(planConfig.getIntervalType().name());
			writer.name("start_date").value(planConfig.getStartDate().getTime());
			writer.name("usage_category").value(planConfig.getUsageCategory().name());
		}
		writer.endObject();
	}
	// endregion

}

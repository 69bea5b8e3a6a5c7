package com.ixdatia.driver;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * As on a device, DefaultHttpClient takes its proxy from the system's settings (stock
 * httpclient 4.0.3 does not).
 */
@Implements(DefaultHttpClient.class)
public class ShadowDefaultHttpClient
{
	@RealObject
	private DefaultHttpClient real;

	@Implementation
	protected HttpRoutePlanner createHttpRoutePlanner()
	{
		// A null selector makes the planner use ProxySelector.getDefault(), which follows
		// -Dhttps.proxyHost, so requests go through the configured proxy.
		return new ProxySelectorRoutePlanner(real.getConnectionManager().getSchemeRegistry(), null);
	}
}

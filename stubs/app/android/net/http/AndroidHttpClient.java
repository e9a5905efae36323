// Stand-in: android.net.http.AndroidHttpClient left the platform after SDK 22; the app's
// Volley setup (com.android.volley.toolbox.Volley) names it for SDK levels below 9 only. A plain Apache client.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {
	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}
}

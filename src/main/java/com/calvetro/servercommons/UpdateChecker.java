package com.calvetro.servercommons;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

/**
 * Asks the pipeline server's version page for the newest version of a module and tells the user
 * when it is newer than the running one. Offline, or on any error, it says nothing.
 */
public class UpdateChecker {

	public static void do_ckeck(final String moduleName, final String appVersion) {
		final String host = PreferenceManager.getInstance().get("ssh_host", "");
		if (host.isEmpty())
			return;
		final Display display = Display.getCurrent();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try (CloseableHttpClient client = HttpClients.createDefault()) {
					HttpGet get = new HttpGet("http://" + host + "//gpro/gpro/version.php?module="
							+ URLEncoder.encode(moduleName, StandardCharsets.UTF_8));
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() != 200)
						return;
					final String newest = EntityUtils.toString(response.getEntity()).trim();
					if (display != null && isNewer(newest, appVersion))
						display.asyncExec(new Runnable() {
							public void run() {
								MessageDialog.openInformation(WorkspaceUtils.getShell(), "Update available",
										"A new version of " + moduleName + " is available: " + newest
												+ ". You are using version " + appVersion + ".");
							}
						});
				} catch (Exception e) {
					// Offline or no version page: nothing to tell.
				}
			}
		}, "Update check");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Compares dotted versions number by number, e.g. "1.10.0" is newer than "1.9.2".
	 */
	static boolean isNewer(String version, String current) {
		String[] a = version.split("\\.");
		String[] b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}
}

/*
 * Lets each test boot the app against local servers and drive its plug-ins. The constructor first
 * copies the server data and lets a Prepare hook change it. It then starts the servers and
 * rewrites the static URL settings, and only after that builds the activity, so the activity sees
 * the new addresses. exec and results share the calls map and lastUrl: every callback URL the
 * WebView loads is filed under its callback id, whatever call is waiting, so a later wait can
 * still find it. stop must run after each test to end the activity and free the ports.
 */
package com.midero.uclass;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.midero.uclass.statistics.StatisticServerInfo;

import localserver.LocalServer;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The program in its host: the stand-in servers on loopback over a copy of stubs/server-data, then
 * UclassApplication and UclassActivity started by Robolectric from the manifest. The servers take
 * free ports and the addresses uclass.cfg gave are pointed at them, so that test runs can overlap.
 * Plug-in actions go the page's way, through the bridge's exec.
 */
public class AppHost {
	public final LocalServer servers;
	public final ActivityController<UclassActivity> controller;
	public final UclassActivity activity;
	public final CordovaWebView appView;
	/**
	 * Counter that gives each exec a fresh callback id.
	 */
	private int callbackIds;
	/**
	 * Maps each callback id to the javascript: URLs loaded for it, in the order they arrived.
	 */
	private final Map<String, List<String>> calls = new HashMap<String, List<String>>();
	/**
	 * Last URL seen, so a URL that stays loaded across several looper tasks is counted once.
	 */
	private String lastUrl;

	/** Writes into the servers' data folder before the activity starts. */
	public interface Prepare {
		void into(File data) throws Exception;
	}

	public AppHost() throws Exception {
		this(null);
	}

	public AppHost(Prepare prepare) throws Exception {
		File data = Files.createTempDirectory("server-data").toFile();
		FileUtils.copyDirectory(new File("stubs/server-data"), data);
		if (prepare != null) {
			prepare.into(data);
		}
		// Port 0 for each server lets the system pick free ports, so parallel runs do not collide.
		servers = new LocalServer(0, 0, 0).start(data);
		UclassConfig.HOMEWORK_URL = UclassConfig.BASE_URL = servers.appUrl();
		UclassConfig.UPDATE_INFO_URL = servers.updateUrl();
		UclassConfig.EPOINT_ATTACH_SERVER_URL = servers.attachUrl();
		UclassConfig.EPOINT_AUTH_SERVER_URL = servers.authUrl();
		StatisticServerInfo.ftpHost = LocalServer.HOST;
		StatisticServerInfo.serverPort = servers.ftpPort;
		// setup runs create, start and resume, so the page and the plug-ins exist when it returns.
		controller = Robolectric.buildActivity(UclassActivity.class).setup();
		activity = controller.get();
		// The activity's content view holds the Cordova web view as its first child.
		appView = (CordovaWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Runs service.action(args) as cordova.exec does and returns the page calls it led to. */
	public List<String> exec(String service, String action, Object... args) {
		// Service name plus the shared counter. If two calls already ran, this one becomes
		// UclassPlugin3, so ids never repeat within one host.
		String id = service + (++callbackIds);
		((CordovaWebView.NativeBridge) shadow().getJavascriptInterface("_cordovaNative"))
				.exec(service, action, id, new JSONArray(java.util.Arrays.asList(args)).toString());
		// A count of 0 drains the looper once and returns what came synchronously or was already
		// queued. Asynchronous answers need results with a higher count.
		return results(id, 0);
	}

	/**
	 * The page calls for callback id so far, running the main looper until at least count arrived or
	 * 20 s passed.
	 */
	public List<String> results(String id, int count) {
		String prefix = "javascript:cordova.callbackFromNative('";
		long end = System.currentTimeMillis() + 20000;
		do {
			// Runs queued main-thread tasks one at a time, so each loaded URL can be checked
			// before the next task replaces it.
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				String url = shadow().getLastLoadedUrl();
				if (url != null && !url.equals(lastUrl) && url.startsWith(prefix)) {
					// The id sits between the prefix and the next quote. For example,
					// ...callbackFromNative('UclassPlugin3', true, ... is filed under
					// UclassPlugin3.
					calls(url.substring(prefix.length(), url.indexOf('\'', prefix.length()))).add(url);
				}
				lastUrl = url;
			}
			// Checked only once the looper is idle. Work still coming from other threads gets a 20
			// ms sleep before another pass.
			if (calls(id).size() >= count) {
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and returns whatever has arrived.
				break;
			}
		} while (System.currentTimeMillis() < end);
		// Returns a copy, so later results do not change the list a test holds.
		return new ArrayList<String>(calls(id));
	}

	private List<String> calls(String id) {
		if (!calls.containsKey(id)) {
			calls.put(id, new ArrayList<String>());
		}
		return calls.get(id);
	}

	public ShadowWebView shadow() {
		return shadowOf(appView);
	}

	public void stop() {
		controller.pause().stop().destroy();
		servers.stop();
	}
}

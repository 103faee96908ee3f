/*
 * Starts the app as the other tests do and checks two things. The first is the first page and the
 * registered plug-ins, which are also printed for a run from the command line. The second is the
 * classroom daemon: a message sent from port 43100 to port 43001 must bring the uid back to port
 * 43101 and then lock the device.
 */
package com.midero.uclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, as README's start command runs it: prints the page the app loaded and its plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppHost app;

	@Before
	public void start() throws Exception {
		app = new AppHost();
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void startsWithTheLoginPageAndItsPlugins() {
		String page = app.shadow().getLastLoadedUrl();
		System.out.println("page: " + page);
		assertEquals("file:///android_asset/www/login.html", page);
		// assertSame checks that the object the page reaches as ucbook is the activity's own
		// interop object.
		assertSame(app.activity.getInterop(), app.shadow().getJavascriptInterface("ucbook"));
		for (String service : new String[] {"UclassPlugin", "HomeworkPlugin", "ExercisePlugin"}) {
			System.out.println("plug-in " + service + ": " + app.appView.getPlugin(service).getClass().getName());
			// Each service name maps to a class of the same name in the plugins package.
			assertEquals("com.midero.uclass.plugins." + service, app.appView.getPlugin(service).getClass().getName());
		}
	}

	@Test
	public void classroomDaemonAnswersItsGroupWithTheUidAndLocks() throws Exception {
		DevicePolicyManager dpm = (DevicePolicyManager) app.activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Makes the app's device admin active, so its lock request is allowed.
		shadowOf(dpm).setActiveAdmin(new ComponentName(app.activity, LockScreen.UclassDeviceAdminReceiver.class));
		// The uid the daemon is expected to send back.
		app.activity.getInterop().setPropertySync("uid", "student-7");
		DatagramSocket teacher = new DatagramSocket(43100, InetAddress.getLoopbackAddress());
		// Bound before anything is sent, so the reply has a socket waiting on port 43101.
		DatagramSocket answers = new DatagramSocket(43101, InetAddress.getLoopbackAddress());
		// If no answer comes within 5 s, receive throws and the test fails instead of hanging.
		answers.setSoTimeout(5000);
		try {
			byte[] odd = "{\"group\":\"_default\",\"isLocked\":\"yes\"}".getBytes("UTF-8"); // dropped, the daemon listens on
			teacher.send(new DatagramPacket(odd, odd.length, InetAddress.getLoopbackAddress(), 43001));
			// Here isLocked is a boolean, unlike the string in the dropped message above.
			byte[] msg = "{\"group\":\"_default\",\"startTime\":1,\"isLocked\":true,\"teacher\":\"t\"}".getBytes("UTF-8");
			teacher.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), 43001));
			// A 64-byte buffer leaves room for the uid reply.
			DatagramPacket reply = new DatagramPacket(new byte[64], 64);
			answers.receive(reply);
			assertEquals("student-7", new String(reply.getData(), 0, reply.getLength(), "UTF-8"));
			// After this message, the interop holds a classroom host.
			assertNotNull(app.activity.getInterop().getPropertySync("currentClassRoomHost"));
			KeyguardManager keyguard = (KeyguardManager) app.activity.getSystemService(Context.KEYGUARD_SERVICE);
			// The lock may land after the reply, so this polls up to about 1 s.
			for (int i = 0; i < 50 && !keyguard.isKeyguardLocked(); i++) {
				Thread.sleep(20);
			}
			assertTrue(keyguard.isKeyguardLocked());
		} finally {
			// Closed in finally so the fixed ports are free for the next run.
			teacher.close();
			answers.close();
		}
	}
}

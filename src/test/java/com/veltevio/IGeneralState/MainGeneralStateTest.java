/*
 * Runs MainGeneralState over real HTTP against StateServerStandIn and records every state code
 * from sendState and every item list from sendObject. Constant.HOST and Constant.DBDIR are static,
 * so setUp resets both before any SDK is built. The SDK's work finishes off the test thread; drain
 * waits for AsyncTask's serial executor and then idles the main looper, and assertStates compares
 * and then clears the codes, so each check covers only the calls since the previous one.
 */
package com.veltevio.IGeneralState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.veltevio.Constant.Constant;
import com.veltevio.Util.DBControler;
import com.veltevio.Util.MD5Encryption;
import com.veltevio.stub.StateServerStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A game's calls into the purchase-record SDK against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainGeneralStateTest {
	private Application context;
	private StateServerStandIn server;
	private final List<Integer> states = new ArrayList<Integer>();
	private final List<ArrayList<String>> lists = new ArrayList<ArrayList<String>>();

	private final MainGeneralState.IDoBack back = new MainGeneralState.IDoBack() {
		@Override
		public void sendState(int s) {
			states.add(s);
		}

		@Override
		public void sendObject(Bundle b) {
			// Only each bundle's UNLOCKITEMID list is kept.
			lists.add(b.getStringArrayList("UNLOCKITEMID"));
		}
	};

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// DBDIR is fixed when Constant loads; each test gets its own storage folder.
		Constant.DBDIR = Environment.getExternalStorageDirectory() + "/.Flamingo/user/";
		server = new StateServerStandIn();
		Constant.setHOST(server.url());
	}

	@After
	public void tearDown() throws InterruptedException {
		// Drains before stopping so tasks the test started finish while the server still answers.
		drain();
		server.stop();
	}

	private MainGeneralState sdk(String path) {
		MainGeneralState sdk = new MainGeneralState(context, "1001", path);
		sdk.setDebug(true);
		sdk.setMode(MainGeneralState.GS_MODE_2);
		return sdk;
	}

	/** Lets the SDK's background tasks finish, then runs their results on the main looper. */
	private void drain() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this latch counts down only after
		// every task queued there before it; the 20 s wait fails the test instead of hanging it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Results that tasks post to the main looper, such as the callbacks, run here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks that the SDK has sent these states, in this order, since the last check. */
	private void assertStates(Integer... expected) throws InterruptedException {
		drain();
		assertEquals(List.of(expected), states);
		states.clear();
	}

	private Set<String> serverItems(String path) {
		// Same appid and uid as sdk() sends, so this reads exactly the records uploaded for that
		// path.
		return server.items("1001", path, MD5Encryption.getUid(context));
	}

	@Test
	public void gameStartsUploadsAndListsItsUnlockedItems() throws Exception {
		// Mounted storage lets the SDK keep Information.db under DBDIR; the storage-less test
		// leaves this state unset.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainGeneralState sdk = sdk("google");

		sdk.intiGameStart(back);
		assertStates(2, -6);
		assertTrue(new File(Constant.DBDIR + "Information.db").exists());

		sdk.uploadState("mickey_1", back);
		assertStates(3, 0, 1);
		assertEquals(Set.of("mickey_1"), serverItems("google"));

		sdk.getUnlockItemId(back);
		assertEquals(List.of(List.of("mickey_1")), lists);
	}

	@Test
	public void withoutStorageItUploadsDirectlyAndListsFromTheServer() throws Exception {
		MainGeneralState sdk = sdk("google");
		sdk.uploadState("goofy_2", back);
		assertStates(-12, 0, -13);
		assertEquals(Set.of("goofy_2"), serverItems("google"));

		sdk.getUnlockItemId(back);
		assertStates(-9);
		assertEquals(List.of(List.of("goofy_2")), lists);
	}

	@Test
	public void unsentRecordsAreResentAndANewDatabaseIsRefilled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Binding port 0 and closing it yields a port nothing listens on, so the upload fails to
		// connect and the record stays local.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Constant.setHOST("http://127.0.0.1:" + closed.getLocalPort() + "/");
		MainGeneralState sdk = sdk("google");
		sdk.intiGameStart(back);
		sdk.uploadState("pluto_3", back);
		assertStates(3, -4);
		assertTrue(serverItems("google").isEmpty());

		// With the host restored, starting again resends the stored record: -4 before, now 4, 0,
		// 1, and the server holds pluto_3.
		Constant.setHOST(server.url());
		sdk.intiGameStart(back);
		assertStates(4, 0, 1);
		assertEquals(Set.of("pluto_3"), serverItems("google"));

		// After the database file is removed, start reports -8 and a fresh upload of the same item
		// goes through with -5, 0, 1.
		assertTrue(new File(Constant.DBDIR + "Information.db").delete());
		sdk.intiGameStart(back);
		assertStates(-8);
		sdk.uploadState("pluto_3", back);
		assertStates(-5, 0, 1);
		sdk.getUnlockItemId(back);
		assertEquals(List.of(List.of("pluto_3")), lists);
	}

	@Test
	public void aRejectedSignLeavesTheRecordUnsent() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The path is sent unencoded, so the server reads "chan" and the sign does not match.
		MainGeneralState sdk = sdk("chan&1");
		sdk.intiGameStart(back);
		sdk.uploadState("daisy_4", back);
		assertStates(3, -1);
		assertTrue(serverItems("chan").isEmpty());
		// The record stays in DBControler's not-updated list under the path as given, "chan&1".
		assertEquals("daisy_4", new DBControler(context).getNotUpdateRecord("1001", "chan&1").get(0).get("UNLOCKITEMID"));
	}

	@Test
	public void aTestFileThatCannotBeDeletedFailsTheStorageTest() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A non-empty folder named test.txt stands where the storage test writes its file.
		assertTrue(new File(Constant.DBDIR + "test.txt/left").mkdirs());
		MainGeneralState sdk = sdk("google");
		sdk.intiGameStart(back);
		sdk.uploadState("minnie_5", back);
		// Storage is mounted, so the SDK still records the upload afterwards.
		assertStates(-12, 0, 1);
		assertEquals(Set.of("minnie_5"), serverItems("google"));
	}
}

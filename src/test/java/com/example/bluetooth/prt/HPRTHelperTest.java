/*
 * Checks HPRTHelper against a StubScanner under Robolectric, one feature per test. Before each
 * test, the real BluetoothLeService is registered as the bind target, the helper singleton is
 * cleared, and a new helper connects to the scanner's address and idles until connected. Tests
 * then call the helper, idle the main looper so broadcasts reach the callbacks, and compare what a
 * Recorder collected; setter results and scanner fields are checked without idling. Expected
 * answer frames are built with frame, whose last byte is the checksum worked out in each test.
 */
package com.example.bluetooth.prt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.example.bluetooth.stub.StubScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HPRTHelperTest {
	/**
	 * Used for both the scanner and the helper's device; the two must match for a connection.
	 */
	static final String ADDRESS="00:11:22:33:AA:BB";
	StubScanner scanner;
	HPRTHelper helper;
	/**
	 * Reused by disconnectEndsTheLink for the second connection.
	 */
	final Recorder connection=new Recorder();

	/** Records what each callback hands on: byte arrays as text, "succeed" and "failure" as such. */
	static class Recorder implements HPRTHelper.onConnect,HPRTHelper.onDisconnect,HPRTHelper.onReadData,HPRTHelper.onGattdata,
			HPRTHelper.onReaddeviceversion,HPRTHelper.onElectricity,HPRTHelper.onDeviceName,HPRTHelper.onWorkModel,HPRTHelper.onShock,
			HPRTHelper.onTemporarilySaveCount,HPRTHelper.onUpLodeTemporarilyData{
		/**
		 * Entries keep arrival order, so assertions also check how often and in what order
		 * callbacks ran.
		 */
		final List<String> results=new ArrayList<>();
		public void succeed(){ results.add("succeed"); }
		public void failure(){ results.add("failure"); }
		public void succeed(byte[] data){ results.add(Arrays.toString(data)); }
		public void getdata(byte[] data){ results.add(new String(data)); }
		public void succeed(boolean flag,int len1,int len2){ results.add(flag+" "+len1+" "+len2); }
		public void succeed(byte[] data,int count){ results.add(count+" "+new String(data)); }
	}

	@Before
	public void connect(){
		Application app=RuntimeEnvironment.getApplication();
		scanner=new StubScanner(ADDRESS);
		BluetoothLeService service=Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,BluetoothLeService.class),service.onBind(null));
		// Clears HPRTHelper's static field named instance before getHPRTHelper is called.
		ReflectionHelpers.setStaticField(HPRTHelper.class,"instance",null);
		helper=HPRTHelper.getHPRTHelper(app);
		helper.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
		helper.buleconnect(new HidConncetUtil(),app,connection);
		// Lets the connection and service discovery finish before any test begins.
		idle();
	}

	static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectSucceeds(){
		assertEquals(List.of("succeed"),connection.results);
	}

	@Test
	public void disconnectEndsTheLink(){
		Recorder disconnect=new Recorder();
		helper.disconnect(disconnect);
		idle();
		assertEquals(List.of("succeed"),disconnect.results);
		// connected again, an answer reaches its callback once
		helper.buleconnect(new HidConncetUtil(),RuntimeEnvironment.getApplication(),connection);
		idle();
		Recorder battery=new Recorder();
		helper.getElectricity(battery);
		idle();
		// Any size other than 1 would mean the answer was lost or delivered more than once after
		// reconnecting.
		assertEquals(1,battery.results.size());
	}

	@Test
	public void requestsWhileNotConnectedFail(){
		helper.disconnect(null);
		idle();
		Recorder read=new Recorder();
		helper.getSettingData(read);
		helper.setReaddeviceversion(read);
		// Both failures are recorded without idling, so requests while not connected fail at once.
		assertEquals(List.of("failure","failure"),read.results);
		assertFalse(helper.printLight(3));
	}

	/** What a read hands to succeed: the answer frame as text. */
	static String frame(int... bytes){
		// Casting wraps values above 0x7f into negative bytes, matching how Arrays.toString prints
		// a received array.
		byte[] frame=new byte[bytes.length];
		for(int i=0;i<bytes.length;i++){
			frame[i]=(byte)bytes[i];
		}
		return Arrays.toString(frame);
	}

	@Test
	public void settingsChangeTheScannerAndReadBack(){
		assertTrue(helper.printSound(2,3));
		assertTrue(helper.printLight(5));
		assertTrue(helper.printShock(4));
		assertEquals(Arrays.asList(2,3,5,4),Arrays.asList(scanner.workSound,scanner.warnSound,scanner.light,scanner.shockStrength));
		Recorder settings=new Recorder();
		helper.getSettingData(settings);
		idle();
		// 13 payload bytes: light 5, sounds 2 and 3, strength 4, mode 1, vibration 1, storage 0,
		// six zeros; checksum 1+13+5+2+3+4+1+1=30=0x1e.
		assertEquals(List.of(frame(0x01,13,5,2,3,4,1,1,0,0,0,0,0,0,0,0x1e)),settings.results);
		// A raw frame is written as given: code 3, length 1, value 7, checksum 3+1+7=11=0x0b.
		assertTrue(helper.setSetting(new byte[]{0x03,0x01,0x07,0x0b}));
		assertEquals(7,scanner.light);
	}

	@Test
	public void readsBattery(){
		scanner.battery=57;
		Recorder battery=new Recorder();
		helper.getElectricity(battery);
		idle();
		// Checksum 6+3+57=66=0x42.
		assertEquals(List.of(frame(0x06,3,57,0,0,0x42)),battery.results);
	}

	@Test
	public void deviceNameIsSetOnlyWhenValidAndReadBack(){
		// An empty name, a 13-character name and one with '!' are each rejected, and the scanner
		// keeps its first name.
		for(String name:new String[]{"","Thirteen char","name!"}){
			assertFalse(name,helper.setDeviceName(name));
		}
		assertEquals(StubScanner.FIRST_NAME,scanner.name);
		Recorder names=new Recorder();
		for(String name:new String[]{"Desk 2","Gate"}){
			assertTrue(helper.setDeviceName(name));
			helper.getDeviceName(names);
			idle();
		}
		// Name reads hand over only the name's bytes, not the whole frame as setting reads do.
		assertEquals(List.of(Arrays.toString("Desk 2".getBytes()),Arrays.toString("Gate".getBytes())),names.results);
	}

	@Test
	public void workModeIsOneOrTwo(){
		assertFalse(helper.setWorkModel(3));
		assertTrue(helper.setWorkModel(2));
		Recorder mode=new Recorder();
		helper.getWorkModel(mode);
		idle();
		// Checksum 0x32+1+2=0x35.
		assertEquals(List.of(frame(0x32,1,2,0x35)),mode.results);
	}

	@Test
	public void vibrationIsOnOrOff(){
		assertFalse(helper.setShock(2));
		assertTrue(helper.setShock(0));
		Recorder shock=new Recorder();
		helper.getShock(shock);
		idle();
		// Checksum 0x36+1+0=0x37.
		assertEquals(List.of(frame(0x36,1,0,0x37)),shock.results);
	}

	@Test
	public void powerOffEndsTheLink(){
		Recorder disconnect=new Recorder();
		// setPowerOff takes no callback, so the disconnect callback is set directly on the field.
		helper.disconnectCallback=disconnect;
		assertTrue(helper.setPowerOff());
		idle();
		assertEquals(List.of("succeed"),disconnect.results);
	}

	@Test
	public void factoryResetBringsBackFirstSettings(){
		helper.setDeviceName("Desk 2");
		helper.printLight(5);
		assertTrue(helper.setRestorefactory());
		assertEquals(StubScanner.FIRST_NAME,scanner.name);
		assertEquals(0,scanner.light);
	}

	@Test
	public void readsFirmwareVersion(){
		Recorder version=new Recorder();
		helper.setReaddeviceversion(version);
		idle();
		// The expected value is the scanner's raw version bytes, with no frame around them.
		assertEquals(List.of(Arrays.toString(scanner.version)),version.results);
	}

	@Test
	public void scannedCodesReachTheApp(){
		Recorder codes=new Recorder();
		helper.getGattData(codes);
		// codes that begin with an answer's code byte ('6' is 0x36, '8' is 0x38) are codes all the same
		scanner.scan("6901234567892");
		scanner.scan("8000");
		// One idle delivers both codes, in scan order.
		idle();
		assertEquals(List.of("6901234567892","8000"),codes.results);
	}

	/** Storage on, then two codes scanned: the scanner keeps them. */
	void storeTwoCodes(){
		assertTrue(helper.setTemporarilySave(1));
		scanner.scan("6901234567892");
		scanner.scan("8000");
	}

	@Test
	public void storageKeepsScannedCodes(){
		// 2 is refused; only storeTwoCodes' value of 1 turns storage on.
		assertFalse(helper.setTemporarilySave(2));
		Recorder codes=new Recorder();
		helper.getGattData(codes);
		storeTwoCodes();
		idle();
		// Stored codes never reach the scan listener.
		assertEquals(List.of(),codes.results);
	}

	@Test
	public void countsStoredCodes(){
		storeTwoCodes();
		Recorder count=new Recorder();
		helper.getTemporarilySaveCount(count);
		idle();
		// Storage on, 2 codes, 13+4=17 bytes.
		assertEquals(List.of("true 2 17"),count.results);
	}

	@Test
	public void uploadsStoredCodes(){
		storeTwoCodes();
		Recorder upload=new Recorder();
		helper.upLodeTemporarilyData(upload);
		idle();
		// Each uploaded code comes with its position counted from 1.
		assertEquals(List.of("1 6901234567892","2 8000"),upload.results);
	}

	@Test
	public void cleanEmptiesTheStore(){
		storeTwoCodes();
		assertTrue(helper.cleanTemporarilySaveData());
		Recorder count=new Recorder();
		helper.getTemporarilySaveCount(count);
		idle();
		// Clearing empties the store but leaves storage on.
		assertEquals(List.of("true 0 0"),count.results);
	}

	@Test
	public void byteHelpersTakeBytesAbove0x7f(){
		// 0xab is -85 as a signed byte; the helpers must give "ab", 0x0a and 0x0b without the sign
		// bits.
		assertEquals("ab",HPRTHelper.bytetohex((byte)0xab));
		assertEquals(0x0a,HPRTHelper.BinaryHigh((byte)0xab));
		assertEquals(0x0b,HPRTHelper.BinaryLow((byte)0xab));
	}
}

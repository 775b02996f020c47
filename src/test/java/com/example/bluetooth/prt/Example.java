/*
 * Runs a scripted session against a StubScanner under Robolectric, printing each result instead of
 * asserting it. The real BluetoothLeService is created and registered as the bind target before
 * HPRTHelper connects to the scanner's address. The session then sets values, reads them back and
 * walks through scanning, storage, counting, upload, cleaning and disconnecting. Asynchronous
 * answers arrive only when the main looper is idled, so each request that expects a callback is
 * followed by idle.
 */
package com.example.bluetooth.prt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.example.bluetooth.stub.StubScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays an app that drives a scanner through HPRTHelper; the scanner is the stand-in in stubs/. Run: see README. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run(){
		Application app=RuntimeEnvironment.getApplication();
		// The same address must be given to the scanner and to setDevice, or the connection
		// reaches no scanner.
		String address="00:11:22:33:AA:BB";
		StubScanner scanner=new StubScanner(address);
		// the host's part: Android would start the service that HPRTHelper binds
		BluetoothLeService service=Robolectric.setupService(BluetoothLeService.class);
		// Routes any bindService for BluetoothLeService to this instance's binder, since
		// Robolectric starts no services by itself.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,BluetoothLeService.class),service.onBind(null));
		// Keeps unbindService from calling onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

		HPRTHelper helper=HPRTHelper.getHPRTHelper(app);
		helper.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		helper.buleconnect(new HidConncetUtil(),app,new HPRTHelper.onConnect(){
			public void succeed(){ System.out.println("connected to "+address); }
			public void failure(){ System.out.println("connection failed"); }
		});
		idle();
		// Setters return at once; the next line shows that their writes have already changed the
		// scanner's fields without idling.
		System.out.println("light 5: "+helper.printLight(5)+", sounds 2 and 3: "+helper.printSound(2,3)+", name: "+helper.setDeviceName("Desk 2"));
		System.out.println("scanner now: light "+scanner.light+", sounds "+scanner.workSound+" "+scanner.warnSound+", name "+scanner.name);
		helper.setReaddeviceversion(new Printer("firmware version",true));
		idle();
		helper.getSettingData(new Printer("settings",false));
		idle();
		helper.getElectricity(new Printer("battery",false));
		idle();
		helper.getDeviceName(new Printer("name",true));
		idle();
		helper.getWorkModel(new Printer("work mode",false));
		idle();
		helper.getShock(new Printer("vibration on/off",false));
		// The scan listener is registered before scanning so that the scanned code is printed once
		// the looper is idled.
		helper.getGattData(data->System.out.println("scanned: "+new String(data)));
		scanner.scan("6901234567892");
		idle();
		// With storage on, the next two codes are kept by the scanner and not printed as scanned.
		System.out.println("storage on: "+helper.setTemporarilySave(1));
		scanner.scan("4006381333931");
		scanner.scan("HELLO-42");
		// Expected result: storage on, 2 codes, 13+8=21 bytes.
		helper.getTemporarilySaveCount(new HPRTHelper.onTemporarilySaveCount(){
			public void succeed(boolean on,int codes,int bytes){ System.out.println("stored: "+codes+" codes, "+bytes+" bytes, storage "+(on?"on":"off")); }
			public void failure(){ System.out.println("stored: failed"); }
		});
		idle();
		helper.upLodeTemporarilyData(new HPRTHelper.onUpLodeTemporarilyData(){
			public void succeed(byte[] data,int count){ System.out.println("uploaded "+count+": "+new String(data)); }
			public void failure(){ System.out.println("upload failed"); }
		});
		idle();
		// Cleaning is a plain write whose result is only the returned boolean.
		System.out.println("store cleaned: "+helper.cleanTemporarilySaveData());
		helper.disconnect(()->System.out.println("disconnected"));
		idle();
	}

	/** Prints what a read hands on: text as text, other answers in hex. */
	static class Printer implements HPRTHelper.onReaddeviceversion,HPRTHelper.onReadData,HPRTHelper.onElectricity,
			HPRTHelper.onDeviceName,HPRTHelper.onWorkModel,HPRTHelper.onShock{
		final String what;
		final boolean text;
		Printer(String what,boolean text){ this.what=what; this.text=text; }
		public void succeed(byte[] data){ System.out.println(what+": "+(text?new String(data):BluetoothLeService.bytetoString(data))); }
		public void failure(){ System.out.println(what+": failed"); }
	}

	/**
	 * Runs everything posted to the main looper, including the connection and the broadcasts that
	 * carry answers.
	 */
	static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Drives a BLE device through a bound BluetoothLeService: one shared instance binds the service,
 * connects to the device chosen with setDevice, and sends framed commands whose replies come back
 * as broadcasts. Each command method checks that the service is bound, re-runs initialize and
 * connect on the stored address, then writes a frame of command byte, length byte, payload and a
 * one-byte sum to characteristic 0 of service 0. Query methods first store a callback and most
 * enable notifications on characteristic 1; gattReceiver later hands the matching broadcast's
 * payload to the callback stored for that action. setDevice must come before buleconnect, since
 * the connect step after binding is skipped when no device is set.
 */
package com.example.bluetooth.prt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class HPRTHelper {
	boolean isok=false;
	private boolean gattConnected = false;
	Context context;
	ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();
	private BluetoothLeService bluetoothLeService;
	BluetoothDevice device;
	private final String nameKey="NAME";
	private final String uuidKey="UUID";
	private final String emptyString="";
	private static HPRTHelper instance;
	private String deviceAddress;
	onGattdata gattDataCallback;
	static onConnect connectCallback;
	onReadData settingReadCallback;
	onDisconnect disconnectCallback;
	onReaddeviceversion deviceVersionCallback;
	onElectricity electricityCallback;
	onDeviceName deviceNameCallback;
	onWorkModel workModelCallback;
	onShock shockCallback;
	onTemporarilySaveCount temporarilySaveCountCallback;
	onUpLodeTemporarilyData upLodeDataCallback;
	private Intent serviceIntent;
	private HPRTHelper(Context context){
		this.context=context;
	}
	/**
	 * Double-checked lazy singleton: only the first caller's context is stored here, later calls
	 * return the same object and ignore their argument, and buleconnect replaces the context
	 * afterwards.
	 */
	public static HPRTHelper getHPRTHelper(Context context){
		if(instance==null){
			synchronized(HPRTHelper.class){
				if(instance==null){
					instance=new HPRTHelper(context);
				}
			}
		}
		return instance;
	}
	/**
	 * Caches the address that every command later passes to connect; onServiceConnected also reads
	 * device and only connects when it is set. A null device throws here.
	 */
	public void setDevice(BluetoothDevice device){
		this.device=device;
		deviceAddress=device.getAddress();
	}
	boolean bound=false;
	/**
	 * Starts the connect sequence asynchronously: binding with BIND_AUTO_CREATE creates the
	 * service if needed, the bind result arrives in serviceConnection (failure if connect is
	 * refused), and success arrives later through the ACTION_GATT_CONNECTED broadcast. The
	 * callback lives in a static field and is also used when the service is lost. bound records
	 * only whether binding was accepted, not whether the device is connected.
	 */
	public void buleconnect(HidConncetUtil hidConncetUtil,Context context,onConnect callback){
		connectCallback=callback;	
		this.context=context;
		BluetoothLeService.isok=true;
		serviceIntent = new Intent(context, BluetoothLeService.class);
		bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	/**
	 * Unbinds and stops the service only when a binding is recorded, then always drops the service
	 * reference so every command method fails its null check until the next bind. gattReceiver
	 * stays registered.
	 */
	public void unBundService(){
		if(bound&context!=null&&serviceConnection!=null){
			context.unbindService(serviceConnection); 
	        if(serviceIntent!=null)	        
	        context.stopService(serviceIntent); 
	        bound=false;
			System.out.println("unBundService");
		}
		bluetoothLeService=null;
	}
	/**
	 * The callback is not called here; it fires when ACTION_GATT_DISCONNECTED arrives. Without a
	 * bound service or a chosen device nothing is sent and the callback is only stored.
	 */
	public void disconnect(onDisconnect callback){
		disconnectCallback=callback;
		if(bluetoothLeService!=null&&device!=null){
			bluetoothLeService.disconnect();
			unBundService();
		}
	}
	/**
	 * Frame {0x04,0x02,work,warn,sum}: the trailing byte is the sum of the four bytes before it,
	 * e.g. work 1 and warn 2 give 0x04+0x02+1+2 = 9. Returns false if the service is missing,
	 * cannot initialize or refuses to connect, otherwise the write result.
	 */
	public boolean printSound(int workSound,int WarnSound){
		boolean flag=false;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){
				if (bluetoothLeService.connect(deviceAddress)) {
					int ck=6;
					ck+=workSound;
					ck+=WarnSound;
					byte[]data={0x04,0x02,(byte) workSound,(byte) WarnSound,(byte)ck};
					// Index 0 of service 0 is the command characteristic that all the write
					// methods use; replies are subscribed on index 1.
					BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					flag=bluetoothLeService.writeCharacteristic(writechar, data);
				}
			}
		}
		return flag;
	}
	/**
	 * Sends the caller's bytes unchanged, so the caller must build the command byte, length and
	 * checksum itself.
	 */
	public boolean setSetting(byte[]data){
		boolean flag=false;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){
				if (bluetoothLeService.connect(deviceAddress)) {
					BluetoothGattCharacteristic write=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					flag= bluetoothLeService.writeCharacteristic(write, data);
				}
			}
		}
		return flag;
	}
	/**
	 * Enables notifications on characteristic 1 before writing the read request
	 * {0x01,0x01,0x00,0x02}, so the reply arrives as ACTION_DATA_AVAILABLE and is passed on only
	 * if it is 16 bytes long. Each failed gate calls failure at once; the write result itself is
	 * not checked.
	 */
	public void getSettingData(onReadData callback){
		settingReadCallback=callback;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){
				if (bluetoothLeService.connect(deviceAddress)) {
					BluetoothGattCharacteristic characteristic=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 1);
					if(bluetoothLeService.setCharacteristicNotification(characteristic, true)){					
						BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
						byte[]data={0x01,0x01,0x00,0x02};
						bluetoothLeService.writeCharacteristic(writechar, data);
					}else{
						settingReadCallback.failure();
					}
				}else{
					settingReadCallback.failure();
				}
			}else{
				settingReadCallback.failure();
			}
		}else{
			settingReadCallback.failure();
		}
	}
	/**
	 * Same frame shape with a one-byte payload and sum 0x03+0x01+light, so light 5 gives
	 * {0x03,0x01,0x05,0x09}. Values above 255 keep only their low byte through the casts.
	 */
	public boolean printLight(int light){
		boolean flag=false;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){
				if (bluetoothLeService.connect(deviceAddress)) {
					byte[]data={0x03,0x01,(byte) light,(byte)(0x04+light)};
					BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					flag=bluetoothLeService.writeCharacteristic(writechar, data);
				}
			}
		}
		return flag;
	}
	/**
	 * Command 0x05 with checksum 0x06+shock, e.g. shock 2 gives {0x05,0x01,0x02,0x08}. Unlike
	 * setShock, the value is not limited to 0 or 1.
	 */
	public boolean printShock(int shock){
		System.out.println("send shock");
		boolean flag=false;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){
				if (bluetoothLeService.connect(deviceAddress)) {
					byte[]data={0x05,0x01,(byte) shock,(byte)(0x06+shock)};
					BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					flag=bluetoothLeService.writeCharacteristic(writechar, data);
				}
			}
		}
		return flag;
	}
	/**
	 * Reads characteristic 3 of service 2 directly rather than writing a command; the value
	 * returns as ACTION_READ_DATA. If the first read is refused it sleeps 500 ms on the calling
	 * thread and tries once more after re-running initialize and connect; failure is reported only
	 * when neither path returns early.
	 */
	public void setReaddeviceversion(onReaddeviceversion callback){
		deviceVersionCallback=callback;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){			
				if (bluetoothLeService.connect(deviceAddress)) {
					BluetoothGattCharacteristic read=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(2), 3);
					if(bluetoothLeService.readCharacteristic(read)){
						return;
					}else{
						try {
							// The pause runs on the calling thread; an interrupt is only printed
							// and the retry still happens.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(bluetoothLeService.initialize()){			
							if (bluetoothLeService.connect(deviceAddress)) {
								BluetoothGattCharacteristic read1=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(2), 3);
								if(bluetoothLeService.readCharacteristic(read1)){
									return;
								}
							}
						}
					}
				}
			}
		}
		deviceVersionCallback.failure();
	}
	/**
	 * Enables notifications without checking the result, then writes {0x06,0x01,0x00,0x07}; the
	 * reply is ACTION_READ_POWER_DATA and must be 6 bytes. A refused write gets one retry after
	 * 500 ms that repeats every step.
	 */
	public void getElectricity(onElectricity callback){
		electricityCallback=callback;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){
				if (bluetoothLeService.connect(deviceAddress)) {							
					BluetoothGattCharacteristic notifychar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 1);
					bluetoothLeService.setCharacteristicNotification(notifychar, true);
					BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					byte[]data={0x06,0x01,0x00,0x07};
					if(bluetoothLeService.writeCharacteristic(writechar, data)){
						return;
					}else{
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(bluetoothLeService.initialize()){
							if (bluetoothLeService.connect(deviceAddress)) {							
								BluetoothGattCharacteristic notifychar1=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 1);
								bluetoothLeService.setCharacteristicNotification(notifychar1, true);
								BluetoothGattCharacteristic writechar1=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
								byte[]data1={0x06,0x01,0x00,0x07};
								if(bluetoothLeService.writeCharacteristic(writechar1, data1)){
									return;
								}
							}
						}
					}
				}
			}
		}
		electricityCallback.failure();
	}
	/**
	 * Accepts 1 to 12 characters that pass Utiltools.StringNumberLetterBlank; anything else
	 * returns false without sending. The frame is 0x37, the length, the string bytes and a sum
	 * byte: "AB" gives {0x37,0x02,0x41,0x42,0xBC} since 0x37+2+0x41+0x42 = 0xBC.
	 */
	public boolean setDeviceName(String str){
		boolean flag=false;
		if(!"".equals(str)&&str.length()<=12&&Utiltools.StringNumberLetterBlank(str)){
			byte[] sendData = new byte[str.length()+3];
			sendData[0] = 0x37;
			sendData[1] = (byte) str.length();
			// Encodes with the platform default charset.
			byte[] data = str.getBytes();
			int checkSum=0;
			for (int i = 0; i < data.length; i++) {
				sendData[i + 2] = data[i];
				checkSum+=data[i];
			}			
			sendData[sendData.length - 1] = (byte) (sendData[0] + sendData[1]+checkSum);
			if(bluetoothLeService!=null){
				if(bluetoothLeService.initialize()){
					if (bluetoothLeService.connect(deviceAddress)) {
						BluetoothGattCharacteristic write=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
						flag= bluetoothLeService.writeCharacteristic(write, sendData);
					}
				}
			}
		}else{
			System.out.println("");
		}	
	return flag;
	}
	/**
	 * Requests the name with {0x38,0x01,0x00,0x39}; the reply arrives as ACTION_DEVICE_NAME, where
	 * gattReceiver strips the header and checksum. A refused write gets one retry after 500 ms, as
	 * in getElectricity.
	 */
	public void getDeviceName(onDeviceName callback){
		deviceNameCallback=callback;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){
				if (bluetoothLeService.connect(deviceAddress)) {
					BluetoothGattCharacteristic characteristic=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 1);
					bluetoothLeService.setCharacteristicNotification(characteristic, true);
					BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					byte[]data={0x38,0x01,0x00,0x39};
					if(bluetoothLeService.writeCharacteristic(writechar, data)){
						return;
					}else{
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(bluetoothLeService.initialize()){
							if (bluetoothLeService.connect(deviceAddress)) {
								BluetoothGattCharacteristic characteristic1=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 1);
								bluetoothLeService.setCharacteristicNotification(characteristic1, true);
								BluetoothGattCharacteristic writechar1=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
								byte[]data1={0x38,0x01,0x00,0x39};
								if(bluetoothLeService.writeCharacteristic(writechar1, data1)){
									return;
								}
							}
						}
					}
				}
			}
		}
		deviceNameCallback.failure();
	}
	/**
	 * Only modes 1 and 2 are sent; any other value returns false at once. Checksum is
	 * 0x31+0x01+mode, so mode 2 gives {0x31,0x01,0x02,0x34}.
	 */
	public boolean setWorkModel(int workmodel){
		boolean flag=false;
		if(workmodel!=0x01&&workmodel!= 0x02){
			return flag;
		}
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){
				if (bluetoothLeService.connect(deviceAddress)) {
					byte[]data={0x31,0x01,(byte) workmodel,(byte) (0x32+workmodel)};
					BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					flag= bluetoothLeService.writeCharacteristic(writechar, data);
				}
			}
		}
		return flag;
	}
	/**
	 * Unlike getElectricity, a refused notification setup skips the write and goes straight to
	 * failure; only a refused write earns the single 500 ms retry. The 4-byte reply comes back as
	 * ACTION_DATA_WORK_MODEL.
	 */
	public void getWorkModel(onWorkModel callback){
		workModelCallback=callback;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize() ){
				if(bluetoothLeService.connect(deviceAddress)){
					BluetoothGattCharacteristic characteristic=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 1);
					if(bluetoothLeService.setCharacteristicNotification(characteristic, true)){
						BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
						byte[]data={0x32,0x01,0x00,0x33};
						if(bluetoothLeService.writeCharacteristic(writechar, data)){
							return;
						}else{
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(bluetoothLeService.initialize()){
								if(bluetoothLeService.connect(deviceAddress)){
									BluetoothGattCharacteristic characteristic1=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 1);
									if(bluetoothLeService.setCharacteristicNotification(characteristic1, true)){
										BluetoothGattCharacteristic writechar1=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
										byte[]data1={0x32,0x01,0x00,0x33};
										if(bluetoothLeService.writeCharacteristic(writechar1, data1)){
											return;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		workModelCallback.failure();
	}
	/**
	 * Fixed frame with a zero payload and checksum command+1; setRestorefactory uses the same
	 * shape with command 0x34.
	 */
	public boolean setPowerOff(){
		boolean flag=false;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize() ){
				if(bluetoothLeService.connect(deviceAddress)){
					byte[]data={0x33,0x01,0x00,0x34};
					BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					flag=bluetoothLeService.writeCharacteristic(writechar, data);
				}
			}
		}
		return flag;
	}
	public boolean setRestorefactory(){
		boolean flag=false;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize() ){
				if(bluetoothLeService.connect(deviceAddress)){
					byte[]data={0x34,0x01,0x00,0x35};
					BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					flag=bluetoothLeService.writeCharacteristic(writechar, data);
				}
			}
		}
		return flag;
	}
	/**
	 * Only subscribes and stores the callback; every ACTION_GATT_SCAN_DATA payload is then
	 * forwarded without checks. Must run after onServiceConnected has set bluetoothLeService,
	 * since it is used directly.
	 */
	public void getGattData(onGattdata callback){
		gattDataCallback=callback;
		BluetoothGattCharacteristic characteristic=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 1);
		bluetoothLeService.setCharacteristicNotification(characteristic, true);
	}
	/**
	 * Accepts 0 or 1 only; checksum is shock+0x35+1, e.g. 1 gives {0x35,0x01,0x01,0x37}.
	 */
	public boolean setShock(int shock){
		boolean flag=false;
		if(shock!=0x00&&shock!= 0x01){
			return flag;
		}
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){
				if (bluetoothLeService.connect(deviceAddress)) {
					byte[] data = new byte[] { 0x35, 0x01, (byte) shock,
							(byte)(shock+0x35+1)};
					BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					flag= bluetoothLeService.writeCharacteristic(writechar, data);
				}
			}
		}
		return flag;
	}
	/**
	 * Single attempt with no retry: a refused notification setup or write reports failure
	 * immediately. The ACTION_SHOCK_DATA reply must be 4 bytes.
	 */
	public void getShock(onShock callback){
		shockCallback=callback;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize() ){
				if(bluetoothLeService.connect(deviceAddress)){
					BluetoothGattCharacteristic characteristic=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 1);
					if(bluetoothLeService.setCharacteristicNotification(characteristic, true)){
						BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
						byte[]data={0x36,0x01,0x00,0x37};
						if(bluetoothLeService.writeCharacteristic(writechar, data)){
							return;
						}
					}
				}
			}
		}
		shockCallback.failure();
	}
	/**
	 * Switch value 0 or 1 under command 0x11, with checksum save+0x12.
	 */
	public boolean setTemporarilySave(int save){
		boolean flag=false;
		if(save!=0x00&&save!= 0x01){
			return flag;
		}
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){
				if (bluetoothLeService.connect(deviceAddress)) {
					byte[] data = new byte[] { 0x11, 0x01, (byte) save,
							(byte)(save+0x11+1)};
					BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					flag= bluetoothLeService.writeCharacteristic(writechar, data);
				}
			}
		}
		return flag;
	}
	/**
	 * Fixed frame {0x13,0x01,0x00,0x14}; the constant sum fits in a byte without a cast.
	 */
	public boolean cleanTemporarilySaveData(){
		boolean flag=false;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize()){
				if (bluetoothLeService.connect(deviceAddress)) {
					byte[] data = new byte[] { 0x13, 0x01,0x00,
							0x00+0x13+1};
					BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
					flag= bluetoothLeService.writeCharacteristic(writechar, data);
				}
			}
		}
		return flag;
	}
	/**
	 * Requests {0x12,0x01,0x00,0x13} in one attempt; gattReceiver decodes the 8-byte
	 * ACTION_SAVE_COUNT reply into a flag and two counts.
	 */
	public void getTemporarilySaveCount(onTemporarilySaveCount callback){
		temporarilySaveCountCallback=callback;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize() ){
				if(bluetoothLeService.connect(deviceAddress)){
					BluetoothGattCharacteristic characteristic=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 1);
					if(bluetoothLeService.setCharacteristicNotification(characteristic, true)){
						BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
						byte[]data={0x12,0x01,0x00,
								0x00+0x12+1};
						if(bluetoothLeService.writeCharacteristic(writechar, data)){
							return;
						}
					}
				}
			}
		}
		temporarilySaveCountCallback.failure();
	}
	/**
	 * The request carries payload 0x00,0x00,0xFF under length 3; the sum 0x14+0x03+0xFF = 0x116 is
	 * stored as its low byte 0x16. The ACTION_UPLODE_DATA reply yields the payload plus data[2] as
	 * a count.
	 */
	public void upLodeTemporarilyData(onUpLodeTemporarilyData callback){
		upLodeDataCallback=callback;
		if(bluetoothLeService!=null){
			if(bluetoothLeService.initialize() ){
				if(bluetoothLeService.connect(deviceAddress)){
					BluetoothGattCharacteristic characteristic=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 1);
					if(bluetoothLeService.setCharacteristicNotification(characteristic, true)){
						BluetoothGattCharacteristic writechar=bluetoothLeService.getCharacteristic(bluetoothLeService.getService(0), 0);
						byte[]data={0x14,0x03,0x00,0x00,
								(byte)(0xFF),0x16};
						if(bluetoothLeService.writeCharacteristic(writechar, data)){
							return;
						}
					}
				}
			}
		}
		upLodeDataCallback.failure();
	}
	/**
	 * Completes the bind: takes the service from its local binder, then, if a device is set,
	 * registers gattReceiver and starts the GATT connect.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
			bluetoothLeService = binder.getService();
			System.out.println("bindservice");
			// 初始化蓝牙对象，目标时机器绑定后可用。
			if (!bluetoothLeService.initialize()) {
				Log.e("TAG", "Unable to initialize Bluetooth");
			}
			if(device!=null){			
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
				filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
				filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
				filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");			
				filter.addAction("com.example.bluetooth.le.ACTION_DATA_WORK_MODEL");
				filter.addAction("com.example.bluetooth.le.ACTION_READ_POWER_DATA");
				filter.addAction("com.example.bluetooth.le.ACTION_GATT_SCAN_DATA");
				filter.addAction("com.example.bluetooth.le.ACTION_SHOCK_DATA");
				filter.addAction("com.example.bluetooth.le.ACTION_READ_DATA");
				filter.addAction("com.example.bluetooth.le.ACTION_DEVICE_NAME");
				filter.addAction("com.example.bluetooth.le.ACTION_SAVE_COUNT");
				filter.addAction("com.example.bluetooth.le.ACTION_UPLODE_DATA");
				// Drops an earlier registration first so repeated binds do not leave two
				// registrations that each deliver every broadcast.
				if(receiverContext!=null){
					receiverContext.unregisterReceiver(gattReceiver);
				}
				receiverContext=context;
				context.registerReceiver(gattReceiver, filter);
				// A true result reports nothing here; succeed comes only from the
				// ACTION_GATT_CONNECTED broadcast.
				connected = bluetoothLeService.connect(device.getAddress());//进行连接
				System.out.println("BLE connection："+connected);		
				if(!connected){
					connectCallback.failure();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Runs when the bound service goes away unexpectedly; clearing the reference makes
			// commands fail their null check, and the connect callback hears failure.
			bluetoothLeService = null;
			connectCallback.failure();
		}
	};
	/**
	 * Result of the last connect attempt made after binding; nothing resets it on disconnect.
	 */
	boolean connected;
	/**
	 * The context gattReceiver is registered with, kept so a later bind can unregister from that
	 * same context.
	 */
	private Context receiverContext;
	/**
	 * Routes each action from BluetoothLeService to the callback last stored by the matching
	 * request method. Callbacks are never cleared, so later unsolicited broadcasts of that action
	 * reach the same callback until a new request replaces it.
	 */
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				gattConnected = true;
				if(connectCallback!=null){
					try {
						// Delays succeed by 500 ms; a receiver registered without a handler runs
						// on the main thread, so the pause happens there.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connectCallback.succeed();
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				gattConnected = false;
				if(disconnectCallback!=null){
					disconnectCallback.succeed();
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				System.out.println("BroadcastReceiver："+BluetoothLeService.bytetoString(data));
				if(settingReadCallback!=null){
					// The settings frame must be exactly 16 bytes.
					if(data.length==16){
					settingReadCallback.succeed(data);
					}else{
						settingReadCallback.failure();
					}
				}
			} 
			else if("com.example.bluetooth.le.ACTION_READ_DATA".equals(action)){
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				// Forwarded without a length check.
				deviceVersionCallback.succeed(data);
			}else if ("com.example.bluetooth.le.ACTION_READ_POWER_DATA".equals(action)) {
				byte[]data=intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				if(electricityCallback!=null){
					if(data.length==6){
					electricityCallback.succeed(data);
					}else{
						electricityCallback.failure();
					}
				}				
			} 
			else if("com.example.bluetooth.le.ACTION_DATA_WORK_MODEL".equals(action)){
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				if(workModelCallback!=null){
					if(data.length==4){
						workModelCallback.succeed(data);
					}else{
						workModelCallback.failure();
					}	
				}
			}else if ("com.example.bluetooth.le.ACTION_GATT_SCAN_DATA".equals(action)) {
				System.out.println("");
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				if(gattDataCallback!=null){
				gattDataCallback.getdata(data);
				}
			}
			else if("com.example.bluetooth.le.ACTION_SHOCK_DATA".equals(action)){
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				if(shockCallback!=null){
					if(data.length==4){
						shockCallback.succeed(data);
					}else{
						shockCallback.failure();
					}	
				}
			}else if("com.example.bluetooth.le.ACTION_DEVICE_NAME".equals(action)){
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				if(deviceNameCallback!=null){
					// Keeps bytes 2 to length-2, dropping the command, length and checksum bytes:
					// a 5-byte reply {cmd,len,'A','B',sum} yields "AB". Three bytes or fewer
					// counts as failure.
					if(data.length>3){
						byte[] result=new byte[data.length-3];
						for(int i=0;i<result.length;i++){
							result[i]=data[i+2];
						}						
						deviceNameCallback.succeed(result);
					}else{
						deviceNameCallback.failure();
					}	
				}
			}
			else if("com.example.bluetooth.le.ACTION_SAVE_COUNT".equals(action)){
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				if(temporarilySaveCountCallback!=null){
					if(data.length==8){
						// Bytes 2-3 and 4-5 are read as big-endian 16-bit counts by joining their
						// hex text: 0x01 and 0x2C give "012c", which parses to 300. bytetohex
						// yields two digits even for negative bytes, so 0xFF reads as 255.
						int len1=Integer.parseInt((bytetohex(data[2])+bytetohex(data[3])).trim(),16);
						int len2=Integer.parseInt((bytetohex(data[4])+bytetohex(data[5])).trim(),16);
						// Byte 6 is a flag: zero reports false, any other value true.
						if(data[6]==0x00){
							temporarilySaveCountCallback.succeed(false,len1,len2);
						}else{
							temporarilySaveCountCallback.succeed(true,len1,len2);
						}
					}else{
						temporarilySaveCountCallback.failure();
					}
				}
			}
			else if("com.example.bluetooth.le.ACTION_UPLODE_DATA".equals(action)){
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				if(upLodeDataCallback!=null){
					// data[1] counts the byte at index 2 as well, so the payload is data[1]-1
					// bytes from index 3: {0x14,0x04,0x05,a,b,c,sum} gives resultLength 3 and
					// count 5. Null or frames shorter than 3 bytes get -1 and fail.
					int resultLength=(data!=null&&data.length>=3)?data[1]-1:-1;
					// Rejects a negative length and any frame too short to hold the payload; a
					// trailing checksum byte is not required.
					if(resultLength>=0&&resultLength+3<=data.length){
						byte[] result=new byte[resultLength];
						for(int i=0;i<result.length;i++){
							result[i]=data[i+3];
						}
						// data[2] widens to int with its sign, so count bytes above 0x7F arrive
						// negative.
						upLodeDataCallback.succeed(result,data[2]);
					}else{
						upLodeDataCallback.failure();
					}
				}
			}
			
		}
	};
	/**
	 * succeed follows the ACTION_GATT_CONNECTED broadcast; failure comes from a refused connect or
	 * a lost service.
	 */
	public interface onConnect{
		public void succeed();
		public void failure();
	}
	/**
	 * Once stored by disconnect, succeed fires on every ACTION_GATT_DISCONNECTED broadcast.
	 */
	public interface onDisconnect{
		public void succeed();
	}
	public interface onReadData{
		public void succeed(byte[]data);
		public void failure();
	}
	public interface onGattdata{
		public void getdata(byte[]data);
	}
	public interface onReaddeviceversion{
		public void succeed(byte[]data);
		public void failure();
	}
	public interface onElectricity{
		public void succeed(byte[]data);
		public void failure();
	}
	public interface onDeviceName{
		public void succeed(byte[]data);
		public void failure();
	}
	public interface onWorkModel{
		public void succeed(byte[]data);
		public void failure();
	}
	public interface onShock{
		public void succeed(byte[]data);
		public void failure();
	}
	public interface onTemporarilySaveCount{
		/**
		 * flag is the byte-6 state; len1 and len2 are the two 16-bit counts from the save-count
		 * reply.
		 */
		public void succeed(boolean flag,int len1,int len2);
		public void failure();
	}
	public interface onUpLodeTemporarilyData{
		/**
		 * count is the signed byte at index 2 of the upload reply.
		 */
		public void succeed(byte[]data,int count);
		public void failure();
	}
	/**
	 * Two lowercase hex digits; Formatter treats a negative byte as unsigned, so (byte)0xFF gives
	 * "ff".
	 */
	public static String bytetohex(byte b){
		return String.format("%02x", b);
	}
	/**
	 * Upper nibble of the low byte: 0xAB gives 0xA; masking first drops sign bits before the
	 * shift.
	 */
	public static int BinaryHigh(int b){
		b=b &0xff;
		b=b>>4;
		return b;
	}
	/**
	 * Lower nibble: 0xAB gives 0xB.
	 */
	public static int BinaryLow(int b){
		b=b&0x0f;
		return b;
	}
}

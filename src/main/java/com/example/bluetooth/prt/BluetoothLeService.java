/*
 * Wraps an Android GATT connection to a single device as a bound service and turns GATT callbacks
 * into broadcasts. Clients bind through LocalBinder and call initialize before connect. Once
 * services are discovered, they fetch services and characteristics by index and write, read or
 * enable notifications on them. The gattCallback keeps connectionState current and starts service
 * discovery on each connection. Every broadcast uses the prefix LE plus a name as its action and
 * carries any value under LE plus EXTRA_DATA; notifications are sorted by answerAction into answer
 * frames and scanned codes.
 */
package com.example.bluetooth.prt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

public class BluetoothLeService extends Service {
	public static boolean isok=false;
	/**
	 * Prefix shared by every broadcast action and by the extra key, so receivers must register the
	 * full prefixed names.
	 */
	private static final String LE="com.example.bluetooth.le.";
	private final IBinder binder=new LocalBinder();
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	private String bluetoothDeviceAddress;
	/**
	 * Set to STATE_CONNECTING by connect and then to each newState from the callback; connect
	 * reads it to decide whether an existing link can be reused.
	 */
	private int connectionState=BluetoothProfile.STATE_DISCONNECTED;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService(){
			return BluetoothLeService.this;
		}
	}
	@Override
	public IBinder onBind(Intent intent){
		return binder;
	}
	/**
	 * Fetches the adapter only on the first successful call; returns false when there is no
	 * Bluetooth manager or adapter, and connect refuses to run until this has succeeded.
	 */
	public boolean initialize(){
		if(bluetoothAdapter==null){
			BluetoothManager bluetoothManager=(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if(bluetoothManager!=null){
				bluetoothAdapter=bluetoothManager.getAdapter();
			}
		}
		return bluetoothAdapter!=null;
	}
	public boolean connect(String address){
		if(bluetoothAdapter==null||address==null){
			return false;
		}
		// Same address and a link not yet disconnected: keep the existing GATT object instead of
		// opening a second one.
		if(bluetoothGatt!=null&&address.equals(bluetoothDeviceAddress)&&connectionState!=BluetoothProfile.STATE_DISCONNECTED){
			return true;
		}
		// Any other previous GATT is closed before being replaced, so at most one stays open.
		if(bluetoothGatt!=null){
			bluetoothGatt.close();
		}
		// autoConnect false asks for a direct connection; connectGatt may give null, which leaves
		// the state at disconnected and makes connect return false.
		bluetoothGatt=bluetoothAdapter.getRemoteDevice(address).connectGatt(this,false,gattCallback);
		bluetoothDeviceAddress=address;
		connectionState=bluetoothGatt==null?BluetoothProfile.STATE_DISCONNECTED:BluetoothProfile.STATE_CONNECTING;
		return bluetoothGatt!=null;
	}
	public void disconnect(){
		if(bluetoothGatt!=null){
			bluetoothGatt.disconnect();
		}
	}
	/**
	 * Indexes follow the order of the discovered services; an index at or past the end gives null,
	 * while a negative one passes the check and makes get throw.
	 */
	public BluetoothGattService getService(int index){
		if(bluetoothGatt==null){
			return null;
		}
		List<BluetoothGattService> services=bluetoothGatt.getServices();
		return index<services.size()?services.get(index):null;
	}
	public BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service,int index){
		if(service==null){
			return null;
		}
		List<BluetoothGattCharacteristic> characteristics=service.getCharacteristics();
		return index<characteristics.size()?characteristics.get(index):null;
	}
	/**
	 * The value is stored on the characteristic first because writeCharacteristic sends whatever
	 * value it holds; true only means the write was started.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic,byte[] data){
		if(bluetoothGatt==null||characteristic==null){
			return false;
		}
		characteristic.setValue(data);
		return bluetoothGatt.writeCharacteristic(characteristic);
	}
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic){
		return bluetoothGatt!=null&&characteristic!=null&&bluetoothGatt.readCharacteristic(characteristic);
	}
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enabled){
		return bluetoothGatt!=null&&characteristic!=null&&bluetoothGatt.setCharacteristicNotification(characteristic,enabled);
	}
	/**
	 * Two uppercase hex digits per byte, space separated, trailing space trimmed: {0x06, 0x42}
	 * gives "06 42", an empty array gives "".
	 */
	public static String bytetoString(byte[] data){
		StringBuilder builder=new StringBuilder();
		for(byte b:data){
			builder.append(String.format("%02X ",b));
		}
		return builder.toString().trim();
	}
	/** The action for a notification: a whole answer frame goes to the receiver of its request, anything else is a scanned code. */
	static String answerAction(byte[] data){
		// Frame layout is code, payload length, payload, checksum, so byte 1 must equal length
		// minus 3; for 06 03 39 00 00 42, length 6 gives 3.
		if(data==null||data.length<3||(data[1]&0xff)!=data.length-3){
			return "ACTION_GATT_SCAN_DATA";
		}
		// Bytes are summed as signed values and only the low byte is compared, so overflow is
		// harmless: 0x06+3+57=66=0x42 matches the last byte.
		int sum=0;
		for(int i=0;i<data.length-1;i++){
			sum+=data[i];
		}
		if((byte)sum!=data[data.length-1]){
			return "ACTION_GATT_SCAN_DATA";
		}
		// A well-formed frame with a code not listed here is still treated as scanned data.
		switch(data[0]){
			case 0x01: return "ACTION_DATA_AVAILABLE";
			case 0x06: return "ACTION_READ_POWER_DATA";
			case 0x32: return "ACTION_DATA_WORK_MODEL";
			case 0x36: return "ACTION_SHOCK_DATA";
			case 0x38: return "ACTION_DEVICE_NAME";
			case 0x12: return "ACTION_SAVE_COUNT";
			case 0x14: return "ACTION_UPLODE_DATA";
			default: return "ACTION_GATT_SCAN_DATA";
		}
	}
	private void broadcastUpdate(String action,byte[] data){
		Intent intent=new Intent(LE+action);
		if(data!=null){
			intent.putExtra(LE+"EXTRA_DATA",data);
		}
		sendBroadcast(intent);
	}
	private final BluetoothGattCallback gattCallback=new BluetoothGattCallback(){
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt,int status,int newState){
			// Stored before broadcasting so that a connect called from a receiver already sees the
			// new state.
			connectionState=newState;
			if(newState==BluetoothProfile.STATE_CONNECTED){
				broadcastUpdate("ACTION_GATT_CONNECTED",null);
				// Discovery runs on every connection; getService and getCharacteristic return
				// useful results only after ACTION_GATT_SERVICES_DISCOVERED.
				gatt.discoverServices();
			}else if(newState==BluetoothProfile.STATE_DISCONNECTED){
				broadcastUpdate("ACTION_GATT_DISCONNECTED",null);
			}
		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt,int status){
			if(status==BluetoothGatt.GATT_SUCCESS){
				broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED",null);
			}
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status){
			if(status==BluetoothGatt.GATT_SUCCESS){
				// Read results are broadcast as ACTION_READ_DATA without the frame checks applied
				// to notifications.
				broadcastUpdate("ACTION_READ_DATA",characteristic.getValue());
			}
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){
			// Every notification goes through answerAction, so one characteristic carries both
			// answers and scanned codes.
			byte[] data=characteristic.getValue();
			broadcastUpdate(answerAction(data),data);
		}
	};
}

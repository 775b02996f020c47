/*
 * Stand-in for the Bluetooth LE barcode scanner, a device that is not rebuilt here.
 * Under Robolectric it attaches to a device address and plays the scanner's side of the GATT link:
 * it offers the scanner's services, keeps the settings that the frames written to it set and
 * answers requests from that state. Compiled for the tests and the example only.
 */
package com.example.bluetooth.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public class StubScanner {
	public static final String FIRST_NAME="Scanner";
	public int light,workSound,warnSound,shockStrength,workMode,shockOn,save,battery=80;
	public String name;
	public final byte[] version="V1.02".getBytes();
	private final List<byte[]> stored=new ArrayList<>();
	private final String address;
	private BluetoothGatt gatt;
	private BluetoothGattCallback client;
	private BluetoothGattCharacteristic notify;

	public StubScanner(String address){
		this.address=address;
		reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::attach);
	}

	private void attach(BluetoothGatt newGatt){
		gatt=newGatt;
		ShadowBluetoothGatt shadow=shadowOf(gatt);
		List<BluetoothGattService> services=new ArrayList<>();
		for(int s=0;s<3;s++){
			BluetoothGattService service=new BluetoothGattService(uuid(0xff00+s*0x10),BluetoothGattService.SERVICE_TYPE_PRIMARY);
			for(int c=0;c<4;c++){
				int properties=s==0&&c==0?BluetoothGattCharacteristic.PROPERTY_WRITE
						:s==0&&c==1?BluetoothGattCharacteristic.PROPERTY_NOTIFY:BluetoothGattCharacteristic.PROPERTY_READ;
				BluetoothGattCharacteristic characteristic=new BluetoothGattCharacteristic(uuid(0xff01+s*0x10+c),properties,0);
				characteristic.setValue(s==2&&c==3?version:new byte[0]);
				service.addCharacteristic(characteristic);
			}
			services.add(service);
		}
		// ShadowBluetoothGatt keeps them in a HashSet; the scanner offers them in a fixed order
		ReflectionHelpers.setField(shadow,"discoverableServices",new LinkedHashSet<>(services));
		notify=services.get(0).getCharacteristic(uuid(0xff02));
		shadow.allowCharacteristicNotification(notify);
		client=shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback(){
			@Override
			public void onConnectionStateChange(BluetoothGatt g,int status,int newState){
				client.onConnectionStateChange(g,status,newState);
			}
			@Override
			public void onServicesDiscovered(BluetoothGatt g,int status){
				client.onServicesDiscovered(g,status);
			}
			@Override
			public void onCharacteristicRead(BluetoothGatt g,BluetoothGattCharacteristic characteristic,byte[] value,int status){
				client.onCharacteristicRead(g,characteristic,value,status);
			}
			@Override
			public void onCharacteristicWrite(BluetoothGatt g,BluetoothGattCharacteristic characteristic,int status){
				client.onCharacteristicWrite(g,characteristic,status);
				received(characteristic.getValue());
			}
		});
		new Handler(Looper.getMainLooper()).post(()->shadow.notifyConnection(address));
	}

	/** The first settings and name, which a factory reset brings back. */
	private void reset(){
		light=workSound=warnSound=shockStrength=save=0;
		workMode=shockOn=1;
		name=FIRST_NAME;
	}

	private static UUID uuid(int shortId){
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb",shortId));
	}

	/** The scanner reads a code and sends it as plain bytes, or keeps it while storage is on. */
	public void scan(String code){
		if(save==1){
			stored.add(code.getBytes());
		}else{
			send(code.getBytes());
		}
	}

	/** The low byte of the sum of all bytes but the last. */
	private static byte checksum(byte[] frame){
		int sum=0;
		for(int i=0;i<frame.length-1;i++){
			sum+=frame[i];
		}
		return (byte)sum;
	}

	private void received(byte[] frame){
		if(frame.length<3||(frame[1]&0xff)!=frame.length-3||checksum(frame)!=frame[frame.length-1]){
			return;
		}
		switch(frame[0]){
			case 0x03: light=frame[2]; break;
			case 0x04: workSound=frame[2]; warnSound=frame[3]; break;
			case 0x05: shockStrength=frame[2]; break;
			case 0x31: workMode=frame[2]; break;
			case 0x35: shockOn=frame[2]; break;
			case 0x37: name=new String(frame,2,frame[1]); break;
			case 0x01: answer(0x01,light,workSound,warnSound,shockStrength,workMode,shockOn,save,0,0,0,0,0,0); break;
			case 0x06: answer(0x06,battery,0,0); break;
			case 0x32: answer(0x32,workMode); break;
			case 0x33: shadowOf(gatt).notifyDisconnection(address); break;
			case 0x34: reset(); break;
			case 0x36: answer(0x36,shockOn); break;
			case 0x38: answer(0x38,name.getBytes()); break;
			case 0x11: save=frame[2]; break;
			case 0x12: countStored(); break;
			case 0x13: stored.clear(); break;
			case 0x14: uploadStored(); break;
			default: break;
		}
	}

	private void countStored(){
		int bytes=0;
		for(byte[] code:stored){
			bytes+=code.length;
		}
		answer(0x12,stored.size()>>8,stored.size(),bytes>>8,bytes,save);
	}

	private void uploadStored(){
		for(int i=0;i<stored.size();i++){
			byte[] payload=new byte[stored.get(i).length+1];
			payload[0]=(byte)(i+1);
			System.arraycopy(stored.get(i),0,payload,1,stored.get(i).length);
			answer(0x14,payload);
		}
	}

	private void answer(int code,int... payload){
		byte[] bytes=new byte[payload.length];
		for(int i=0;i<payload.length;i++){
			bytes[i]=(byte)payload[i];
		}
		answer(code,bytes);
	}

	private void answer(int code,byte[] payload){
		byte[] frame=new byte[payload.length+3];
		frame[0]=(byte)code;
		frame[1]=(byte)payload.length;
		System.arraycopy(payload,0,frame,2,payload.length);
		frame[frame.length-1]=checksum(frame);
		send(frame);
	}

	private void send(byte[] data){
		notify.setValue(data);
		client.onCharacteristicChanged(gatt,notify,data);
	}
}

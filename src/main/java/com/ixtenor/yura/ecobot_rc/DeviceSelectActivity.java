/*
 * Lists the paired Bluetooth devices by name and address. A tap asks the application object to
 * connect to the chosen one and closes the picker; MainActivity learns of the link through its
 * Handler. With Bluetooth absent or off the list stays empty.
 */
package com.ixtenor.yura.ecobot_rc;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectActivity extends ListActivity {
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> names = new ArrayList<String>();
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
				devices.add(device);
				names.add(device.getName() + "\n" + device.getAddress());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		((BluetoothRemoteControlApp) getApplicationContext()).connect(devices
				.get(position));
		finish();
	}
}

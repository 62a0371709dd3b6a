/*
 * Drives a Bluetooth remote-controlled device from four arrow icons and three feature toggles.
 * Touch listeners flip a pressed flag per arrow, and sendMoveCommands then writes one-letter
 * commands through the application object's write. Icon clicks toggle the light, sound and warning
 * flags, swap their images and send the matching letter; the warning icon blinks through a
 * Runnable the Handler reposts every 500 ms. Link status arrives as Messages on a Handler
 * installed in onResume, and a disconnect resets all toggles. Lifecycle callbacks send STOP on
 * pause and switch everything off on destroy.
 */
package com.ixtenor.yura.ecobot_rc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Implements Handler.Callback so that the Handler built in onResume with this as its callback
 * delivers link messages to handleMessage on the main thread.
 */
public class MainActivity extends Activity implements View.OnClickListener,  Handler.Callback {
	private static final int VIBRATION_TIME = 100;
	private BluetoothRemoteControlApp appState;
	private boolean bluetoothState = false;
	private boolean lightState = false;
	private boolean soundState = false;
	private boolean warningState = false;
	private ImageView btn_bluetooth_off, btn_light_off, btn_sound_off,	btn_warning_off;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Used only to schedule the warning blink; the no-argument constructor binds it to the looper
	 * of the thread that constructs the activity.
	 */
	private Handler handler = new Handler();
	// Остановка моргания
	private Runnable runnable;
	// массив для моргания значков
	private int[] imageArray = { R.drawable.icon_on_color_warning,
			R.drawable.icon_off_warning };
	/**
	 * One flag per arrow, flipped on both ACTION_DOWN and ACTION_UP, so a press followed by a
	 * release leaves it false again; other touch actions leave it unchanged.
	 */
	private boolean up_IsPressed = false, down_IsPressed = false,
			left_IsPressed = false, right_IsPressed = false;
	/**
	 * Single-letter commands written to the device; for sound, light and warning the uppercase
	 * letter switches the feature on and the lowercase letter switches it off.
	 */
	private static final String FORWARD = "F";
	private static final String BACK = "B";
	private static final String LEFT = "L";
	private static final String RIGHT = "R";
	private static final String SOUNDON = "V";
	private static final String SOUNDOFF = "v";
	private static final String LIGHTON = "W";
	private static final String LIGHTOFF = "w";
	private static final String WARNINGON = "X";
	private static final String WARNINGOFF = "x";
	private static final String DOWN_LEFT = "H";
	private static final String DOWN_RIGHT = "J";
	private static final String UP_LEFT = "G";
	private static final String UP_RIGHT = "I";
	private static final String STOP = "S";
	/**
	 * Client for the App Indexing API.
	 */
	private GoogleApiClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// вибрация при нажатии
		final Vibrator vibe = (Vibrator) this
				.getSystemService(Context.VIBRATOR_SERVICE);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		appState = (BluetoothRemoteControlApp) getApplicationContext();

		btn_bluetooth_off = findViewById(R.id.iv_icon_bluetooth_off);
		btn_light_off = findViewById(R.id.iv_icon_off_light);
		btn_sound_off = findViewById(R.id.iv_icon_sound_off);
		btn_warning_off = findViewById(R.id.iv_icon_warning_off);
		// слушатели на кнопки
		btn_bluetooth_off.setOnClickListener(this);
		btn_light_off.setOnClickListener(this);
		btn_sound_off.setOnClickListener(this);
		btn_warning_off.setOnClickListener(this);

		final ImageView btn_control_up = findViewById(R.id.iv_control_up);
		final ImageView btn_control_down = findViewById(R.id.iv_control_down);
		final ImageView btn_control_right = findViewById(R.id.iv_control_right);
		final ImageView btn_control_left = findViewById(R.id.iv_control_left);

		btn_control_down.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Flips the flag rather than setting it, and returning true below consumes the
					// event so this listener also receives the matching ACTION_UP.
					down_IsPressed = !down_IsPressed ? true : false;
					vibe.vibrate(VIBRATION_TIME);
					sendMoveCommands();
					break;
				case MotionEvent.ACTION_UP:
					down_IsPressed = !down_IsPressed ? true : false;
					sendMoveCommands();
					break;
				}
				return true;
			}
		});
		btn_control_left.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					left_IsPressed = !left_IsPressed ? true : false;
					vibe.vibrate(VIBRATION_TIME);
					sendMoveCommands();
					break;
				case MotionEvent.ACTION_UP:
					left_IsPressed = !left_IsPressed ? true : false;
					sendMoveCommands();
					break;
				}
				return true;
			}
		});
		btn_control_up.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					up_IsPressed = !up_IsPressed ? true : false;
					vibe.vibrate(VIBRATION_TIME);
					sendMoveCommands();
					break;
				case MotionEvent.ACTION_UP:
					up_IsPressed = !up_IsPressed ? true : false;
					sendMoveCommands();
					break;
				}
				return true;
			}
		});
		btn_control_right.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					right_IsPressed = !right_IsPressed ? true : false;
					vibe.vibrate(VIBRATION_TIME);
					sendMoveCommands();
					break;

				case MotionEvent.ACTION_UP:
					right_IsPressed = !right_IsPressed ? true : false;
					sendMoveCommands();
					break;
				}
				return true;
			}
		});
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	//проверка нажатых кнопок и отправка сигнала на ардуину
	//так как возможно нажатие две кнопок одновременно (например вверх+вправо)
	
	private void sendMoveCommands() {

		// The checks are independent, so one call can send several commands. For example, up+right
		// sends only I, because the plain forward and right checks exclude a sideways or vertical
		// partner. Up+down sends B, then F, then S, in that order.
		if (down_IsPressed && !right_IsPressed && !left_IsPressed) {
			write(BACK);
		}
		if (up_IsPressed && !right_IsPressed && !left_IsPressed) {
			write(FORWARD);
		}
		if (left_IsPressed && !up_IsPressed && !down_IsPressed) {
			write(LEFT);
		}
		if (right_IsPressed && !up_IsPressed && !down_IsPressed) {
			write(RIGHT);
		}
		// Diagonals are sent only when a vertical and a horizontal arrow are held together.
		if (down_IsPressed && left_IsPressed) {
			write(DOWN_LEFT);
		}
		if (down_IsPressed && right_IsPressed) {
			write(DOWN_RIGHT);
		}
		if (up_IsPressed && left_IsPressed) {
			write(UP_LEFT);
		}
		if (up_IsPressed && right_IsPressed) {
			write(UP_RIGHT);
		}
		// остановка
		if ((up_IsPressed && down_IsPressed)
				|| (left_IsPressed && right_IsPressed)) {
			write(STOP);
		}
		// Nothing held, for example after the last arrow is released, sends STOP.
		if (!up_IsPressed && !down_IsPressed && !left_IsPressed
				&& !right_IsPressed) {
			write(STOP);
		}

	}

	/**
	 * Every caller in this class ignores the result.
	 */
	private boolean write(String message) {
		return appState.write(message);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// what 1 marks the link as up, 3 marks it as down with a String in msg.obj that is shown
		// as a toast, and 4 flips bluetoothState.
		switch (msg.what) {
		// соединение установлено
		case 1:
			btn_bluetooth_off
					.setImageResource(R.drawable.icon_on_color_bluetooth);
			bluetoothState = true;
			break;
		// соединение разорвано
		case 3:
			// Clears each active toggle, restoring its icon and sending its off letter, so the
			// screen and the flags match a device with nothing switched on.
			btn_bluetooth_off.setImageResource(R.drawable.icon_off_bluetooth);
			// вырубаем все кнопки
			if (lightState) {
				btn_light_off.setImageResource(R.drawable._icon_off_light_orig);
				write(LIGHTOFF);
				lightState = false;
			}
			// вырубаем звук
			if (soundState) {
				btn_sound_off.setImageResource(R.drawable.icon_off_sound);
				write(SOUNDOFF);
				soundState = false;
			}
			// вырубаем опасность
			if (warningState) {
				btn_warning_off.setImageResource(R.drawable.icon_off_warning);
				// Stops the self-reposting blink Runnable; without this it would keep swapping the
				// warning icon.
				handler.removeCallbacks(runnable);
				write(WARNINGOFF);
				warningState = false;
			}
			Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();

			break;
		case 4:
			bluetoothState = bluetoothState ? false : true;
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_icon_bluetooth_off:
			// While connected, switches off the active toggles before calling disconnect, so their
			// off letters are written while the link is still open. When not connected, opens the
			// device picker instead.
			if (bluetoothState) {
				// если включены какие-то кнопки выключаем их
				if (lightState) {
					btn_light_off
							.setImageResource(R.drawable._icon_off_light_orig);
					write(LIGHTOFF);
					lightState = false;
				}
				if (soundState) {
					btn_sound_off.setImageResource(R.drawable.icon_off_sound);
					write(SOUNDOFF);
					soundState = false;
				}
				if (warningState) {
					handler.removeCallbacks(runnable);
					btn_warning_off
							.setImageResource(R.drawable.icon_off_warning);
					write(WARNINGOFF);
					warningState = false;
				}
				// bluetoothState is true inside this branch, so this sets it to false.
				bluetoothState = bluetoothState ? false : true;
				appState.disconnect();
			} else {
				startActivity(new Intent(this, DeviceSelectActivity.class));
			}
			break;
		case R.id.iv_icon_off_light:
			if (lightState) {
				btn_light_off.setImageResource(R.drawable._icon_off_light_orig);
				write(LIGHTOFF);
				lightState = lightState ? false : true;
			} else {
				btn_light_off.setImageResource(R.drawable.icon_on_color_light);
				write(LIGHTON);
				lightState = lightState ? false : true;
			}
			break;
		case R.id.iv_icon_sound_off:
			if (soundState) {
				btn_sound_off.setImageResource(R.drawable.icon_off_sound);
				write(SOUNDOFF);
				soundState = soundState ? false : true;
			} else {
				btn_sound_off.setImageResource(R.drawable.icon_on_color_sound);
				write(SOUNDON);
				soundState = soundState ? false : true;
			}

			break;
		case R.id.iv_icon_warning_off:
			// Turning warning off sends the letter, stops the blink Runnable and restores the off
			// icon, so the last blink frame is not left showing.
			if (warningState) {
				write(WARNINGOFF);
				warningState = warningState ? false : true;
				handler.removeCallbacks(runnable);
				btn_warning_off.setImageResource(R.drawable.icon_off_warning);

			} else {
				write(WARNINGON);
				warningState = warningState ? false : true;
				blink();
			}
			break;
		}
	}

	private void blink() {
		// Each call builds a new Runnable whose index cycles 0, 1, 0 through imageArray; once i
		// passes length - 1, which is 1, it wraps to 0. The Runnable reposts itself every 500 ms
		// until removeCallbacks is given this same instance. Because the field is overwritten,
		// only the latest Runnable can be cancelled.
		runnable = new Runnable() {
			int i = 0;

			@Override
			public void run() {
				btn_warning_off.setImageResource(imageArray[i]);
				i++;
				if (i > imageArray.length - 1) {
					i = 0;
				}
				handler.postDelayed(this, 500);
			}

		};
		handler.postDelayed(runnable, 500);
	}

	private boolean checkBlueToothState() {

		// A null adapter means the device has no Bluetooth. A disabled adapter starts the system
		// enable request with request code 1. onStart ignores the returned flag.
		if (bluetoothAdapter == null) {
			Toast.makeText(getApplicationContext(), "Bluetooth not available.",
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!bluetoothAdapter.isEnabled()) {
			Intent enableBluetooth = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBluetooth, 1);
			return false;
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh Handler is registered on each resume so that link messages reach this instance.
		appState.setActivityHandler(new Handler(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// когда программа в фоне посылаем сигнал остановить движенье
		write(STOP);
	}

	
	@Override
	protected void onStart() {
		super.onStart();

		// Connected here and disconnected in onStop, so the client is only connected while the
		// activity is visible.
		client.connect();

		checkBlueToothState();
	}

	@Override
	public void onStop() {
		super.onStop();

		client.disconnect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// On destroy, stops the warning blink, sends sound, warning and light off and then STOP.
		handler.removeCallbacks(runnable);
		write(SOUNDOFF);
		write(WARNINGOFF);
		write(LIGHTOFF);
		write(STOP);
	}
}

package tasks;

import QualaLor.Start;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPin;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.event.GpioPinDigitalStateChangeEvent;
import com.pi4j.io.gpio.event.GpioPinListenerDigital;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RaspberryPi extends Task {
	/**
	 * Maps the number in a setting key such as 3.pin to its Pi4J pin; the constructor fills only
	 * indices 0 to 20.
	 */
	Pin[] PINS = new Pin[30];

	public RaspberryPi(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
		// The static controller is fetched only when no earlier instance has already set it.
		if(gpio==null)
			gpio = GpioFactory.getInstance();
		int x=0;

		PINS[x++] = RaspiPin.GPIO_00;
		PINS[x++] = RaspiPin.GPIO_01;
		PINS[x++] = RaspiPin.GPIO_02;
		PINS[x++] = RaspiPin.GPIO_03;
		PINS[x++] = RaspiPin.GPIO_04;
		PINS[x++] = RaspiPin.GPIO_05;
		PINS[x++] = RaspiPin.GPIO_06;
		PINS[x++] = RaspiPin.GPIO_07;
		PINS[x++] = RaspiPin.GPIO_08;
		PINS[x++] = RaspiPin.GPIO_09;
		PINS[x++] = RaspiPin.GPIO_10;
		PINS[x++] = RaspiPin.GPIO_11;
		PINS[x++] = RaspiPin.GPIO_12;
		PINS[x++] = RaspiPin.GPIO_13;
		PINS[x++] = RaspiPin.GPIO_14;
		PINS[x++] = RaspiPin.GPIO_15;
		PINS[x++] = RaspiPin.GPIO_16;
		PINS[x++] = RaspiPin.GPIO_17;
		PINS[x++] = RaspiPin.GPIO_18;
		PINS[x++] = RaspiPin.GPIO_19;
		PINS[x++] = RaspiPin.GPIO_20;
	}

	/**
	 * Runs the task on the calling thread and never returns a follow-on task.
	 */
	public Task go() {
		run();
		return null;
	}

	/**
	 * Maps a pin number, as a string, to that pin's settings and live state: mode, modal, state,
	 * changes, blocking, and the GpioPin under pin. It is shared with stateChange(), which locks
	 * on it.
	 */
	Properties pins = new Properties();
	static GpioController gpio = null;
	/**
	 * Any kill value except false shuts the controller down when run() ends.
	 */
	boolean kill_controller = true;
	int required_changes = 0;
	/**
	 * Upper bound on the wait loop in milliseconds; 0 waits without limit.
	 */
	long timeout = 0;
	/**
	 * When true, only pins with at least one recorded change are reported as items.
	 */
	boolean add_changed = true;
	public void run() {
		try {
			newItems.addAll(items);
			msg("Raspberry Pi");
			GpioController gpio = GpioFactory.getInstance();
			Properties p = null;
			Properties prop_item = new Properties();
			// Settings arrive as a Vector of Properties, each holding a key and a val, and are
			// flattened into one map, so a repeated key keeps its last val.
			Vector v = (Vector)prefs.get("prop_item");
			for(int x=0; x<v.size(); x++) {
				p = (Properties)v.elementAt(x);
				prop_item.put(p.getProperty("key"),p.getProperty("val",""));
			}
			Enumeration keys = prop_item.keys();
			while(keys.hasMoreElements()) {
				String key  = keys.nextElement().toString();
				String val = prop_item.getProperty(key, "").trim();
				// The pin number is the text before the first dot, so 7.read gives pin 7. Only the
				// value block makes a read pin modal here, but a later .pin entry defaults modal
				// to true when it is unset.
				if(key.endsWith(".read")) {
					int i = Integer.parseInt(key.substring(0, key.indexOf(".")).trim());
					p = (Properties)pins.get(i+"");
					if(p==null)
						p = new Properties();
					pins.put(i+"", p);
					p.put("mode", "read");
					if(val.equalsIgnoreCase("block"))
						p.put("modal", "true");
				}else if(key.endsWith(".write")) {
					int i = Integer.parseInt(key.substring(0, key.indexOf(".")).trim());
					p = (Properties)pins.get(i+"");
					if(p==null)
						p = new Properties();
					pins.put(i+"", p);
					p.put("mode", "write");
					p.put("modal", "false");
					// Write pins are never modal and start LOW unless the value is high, in any
					// letter case.
					p.put("state", val.equalsIgnoreCase("high")?"HIGH":"LOW");
				}else if(key.equalsIgnoreCase("state_changes")) {
					required_changes = Integer.parseInt(val);
				}else if(key.equalsIgnoreCase("timeout")) {
					timeout = Long.parseLong(val);
				}else if(key.equalsIgnoreCase("kill")) {
					kill_controller = !val.equalsIgnoreCase("false");
				}else if(key.equalsIgnoreCase("add_changed")) {
					add_changed = val.equalsIgnoreCase("true");
				}
			}
			// A second pass is needed because Properties gives no key order, and every pin's mode
			// must be known before that pin is provisioned.
			keys = prop_item.keys();
			while(keys.hasMoreElements()) {
				String key  = keys.nextElement().toString();
				String val = prop_item.getProperty(key);
				if(key.endsWith(".pin")) {
					int i = Integer.parseInt(key.substring(0, key.indexOf(".")).trim());
					// Pull resistance defaults to PULL_DOWN. DOWN is checked before UP, so a value
					// containing both gets PULL_DOWN.
					PinPullResistance ppr = PinPullResistance.PULL_DOWN;
					if(val.toUpperCase().indexOf("DOWN")>=0)
						ppr = PinPullResistance.PULL_DOWN;
					else if(val.toUpperCase().indexOf("UP")>=0)
						ppr = PinPullResistance.PULL_UP;
					else if(val.toUpperCase().indexOf("OFF")>=0)
						ppr = PinPullResistance.OFF;
					p = (Properties)pins.get(i+"");
					if(p==null)
						p = new Properties();
					pins.put(i+"", p);
					p.put("changes", "0");
					p.put("modal", p.getProperty("modal", "true"));
					p.put("name", i+"");
					// Looks for a pin already provisioned under this number's name, such as one
					// left by a run that did not shut the controller down, so it is reused rather
					// than provisioned twice.
					Collection col = gpio.getProvisionedPins();
					Object pinArray[] = col.toArray();
					GpioPin existingPin = null;
					for(int x=0; x<pinArray.length; x++) {
						existingPin = (GpioPin)pinArray[x];
						if(existingPin.getName().equals(i+""))
							break;
						else
							existingPin = null;
					}
					if(p.getProperty("mode", "read").equalsIgnoreCase("read")) {
						// A pin provisioned in the other direction is released first so it can be
						// provisioned again as an input.
						if(existingPin != null && !(existingPin instanceof GpioPinDigitalInput)) {
							gpio.unprovisionPin(existingPin);
							existingPin = null;
						}
						GpioPinDigitalInput pin = null;
						if(existingPin!=null)
							pin = (GpioPinDigitalInput)existingPin;
						else
							pin = gpio.provisionDigitalInputPin(PINS[i], ppr);
						pin.setName(i+"");
						p.put("pin", pin);
						p.put("state", pin.getState()+"");
					}else if(p.getProperty("mode", "read").equalsIgnoreCase("write")) {
						if(existingPin != null && !(existingPin instanceof GpioPinDigitalOutput)) {
							gpio.unprovisionPin(existingPin);
							existingPin = null;
						}
						GpioPinDigitalOutput pin = null;
						if(existingPin!=null)
							pin = (GpioPinDigitalOutput)existingPin;
						else
							pin = gpio.provisionDigitalOutputPin(PINS[i], p.getProperty("state", "LOW").equalsIgnoreCase("HIGH")?PinState.HIGH:PinState.LOW);
						// The state is set explicitly as well, because a reused output pin keeps
						// whatever state it had.
						pin.setState(p.getProperty("state", "LOW").equalsIgnoreCase("HIGH")?PinState.HIGH:PinState.LOW);
						pin.setName(i+"");
						p.put("pin", pin);
						p.put("state", pin.getState()+"");
					}
				}
			}
			for(int x=0; x< 31; x++) {
				p = (Properties)pins.get(x+"");
				if(p==null)
					continue;
				if(p.getProperty("mode", "read").equalsIgnoreCase("read")) {
					GpioPinDigitalInput pin = (GpioPinDigitalInput)p.get("pin");
					pin.setTag(this);
					// A reused pin keeps its old listener, and the tag routes its events to the
					// current task. Adding a listener only when none exists avoids duplicate
					// stateChange() calls.
					if(pin.getListeners().size()==0)
						pin.addListener(new GpioPinListenerDigital() {
							public void handleGpioPinDigitalStateChangeEvent(GpioPinDigitalStateChangeEvent event) { 
								RaspberryPi thisObj = ((RaspberryPi)event.getPin().getTag());
								if(thisObj!=null)
									thisObj.stateChange(Integer.parseInt(event.getPin().getName()), event.getState()+"");
							}
						} );
					if(p.getProperty("modal", "true").equals("true"))
						p.put("blocking", "true");
				}
			}
			long start = System.currentTimeMillis();
			// Starts at 1 so the loop body runs at least once and counts the blocking pins.
			int blocking_count = 1;
			// The loop ends once no modal read pin is still blocking and required_changes is 0 or
			// below, or once timeout elapses. For example, state_changes=2 with no modal pins
			// waits for two events on any read pins.
			while(blocking_count > 0 || required_changes > 0) {
				blocking_count = 0;
				Start.checkStatus(tracker, this);
				for(int x=0; x< 31; x++) {
					p = (Properties)pins.get(x+"");
					if(p==null)
						continue;
					if(p.getProperty("mode", "read").equalsIgnoreCase("read") && p.getProperty("modal", "true").equals("true") && p.getProperty("blocking", "").equalsIgnoreCase("true"))
						blocking_count++;
					Start.checkStatus(tracker, this);
				}
				if(timeout>0 && System.currentTimeMillis()-start > timeout)
					break;
				Thread.sleep(100);
			}
			if(kill_controller) {
				gpio.shutdown();
				gpio = null;
			}
			for(int x=newItems.size()-1; x>=0; x--) {
				p = (Properties)newItems.elementAt(x);
				if(p.getProperty("url").startsWith("pin:/")) {
					if(pins.containsKey(p.getProperty("name")))
						newItems.removeElementAt(x);
				}
				Start.checkStatus(tracker, this);
			}
			for(int x=0; x< 31; x++) {
				p = (Properties)pins.get(x+"");
				if(p==null)
					continue;
				p.put("url", "pin://"+x+"/"+p.getProperty("mode")+"/"+p.getProperty("state"));
				if(!add_changed || Integer.parseInt(p.getProperty("changes"))>0) {
					Properties copy = (Properties)p.clone();
					copy.remove("pin");
					newItems.addElement(copy);
				}
				Start.checkStatus(tracker, this);
				((GpioPin)p.get("pin")).setTag(null);
			}
		}catch(Exception e) {
			e.printStackTrace();
			msg(e);
			error = e;
		}
	}
	
	/**
	 * Runs on the GPIO event thread. It clears the pin's blocking flag and counts toward both the
	 * pin's own changes and the task-wide required_changes, so changes goes from 0 to 1 on the
	 * first event.
	 */
	public void stateChange(int i, String state) {
		synchronized(pins) {
			Properties p = (Properties)pins.get(i+"");
			p.put("state", state);
			p.put("blocking", "false");
			msg("State change for pin "+i+":"+state);
			p.put("changes",Integer.parseInt(p.getProperty("changes", "0"))+1+"");
			required_changes--;
		}
	}
}

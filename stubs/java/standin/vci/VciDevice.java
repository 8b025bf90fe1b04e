/*
 * Stand-in VCI device: the vehicle interface box the app talks to over Bluetooth (classic SPP or BLE)
 * or USB. It is not a library; it is written from the frames the app's own link code sends:
 *   55 AA LH LL ~LH ~LL payload CS   (L = payload + 5, CS = XOR of the four length bytes and the payload)
 * and answers each whole request frame with exactly one reply frame.
 * Settings (system properties): vci.name = its Bluetooth name (unset: a BLE scan finds nothing),
 * vci.serial = the 12-character serial it reports for 80 04 01 (default: the name).
 * Box commands: 80 04 01, 80 02 02, 80 09 01, 80 08 01, 80 0A 02, 81 05 02 and the bootloader sequence
 * (82 00 TOBOOT, 00 9F, 82 05, 00 62 erase, 00 61 blocks, 00 A1 file sum, 82 03 TOAPP, 82 04); after TOAPP
 * it reports as firmware the "Vxx.yy" found in the flashed image (or the old one + 0.01).
 * Engine payloads (OBD-II style, values from its own state that move over time):
 *   03 / 07 -> 43 / 47 N (hi lo)*N stored / pending trouble codes; 04 -> 44 clears both;
 *   01 pid [pid...] -> 41 (pid data)* for 05 coolant, 0C rpm, 0D speed, 0F intake air, 11 throttle, 42 volts;
 *   7F sid 12 when none of the pids is known; 09 02 -> 49 02 01 + 17-character VIN;
 *   2F F0 01 03 s -> 6F F0 01 03 s switches the cooling fan (the coolant then cools instead of warming up).
 * Any other request: its first bytes + "NO".
 */
package standin.vci;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VciDevice
{
	public static final String ADDRESS = "20:16:01:00:00:01";
	private static final String VIN = "LDEMO0VCI00000001";

	private static VciDevice instance;

	private final long start = System.currentTimeMillis();
	private int major = 3, minor = 0;
	private boolean boot;
	private byte[] image;
	private boolean verified;
	private final List<Integer> troubleCodes = new ArrayList<>(Arrays.asList(0x0301, 0x0420));
	private final List<Integer> pendingCodes = new ArrayList<>(Arrays.asList(0x0171));
	private boolean fan;
	private double coolant = 20;
	private long coolantTime = start;

	public static synchronized VciDevice get()
	{
		if (instance == null)
		{
			instance = new VciDevice();
		}
		return instance;
	}

	/** Its Bluetooth name, or null when it is off. */
	public static String name()
	{
		return System.getProperty("vci.name");
	}

	private static String serial()
	{
		return System.getProperty("vci.serial", name() == null ? "" : name());
	}

	/**
	 * Serves one link on a daemon thread: request frames read from {@code in}, reply frames written to
	 * {@code out}. The classic host joins a BluetoothSocket's streams with it.
	 */
	public static Thread join(final InputStream in, final OutputStream out)
	{
		Thread t = new Thread("vci-link")
		{
			@Override
			public void run()
			{
				Link link = new Link();
				byte[] buf = new byte[2048];
				while (true)
				{
					int n;
					try
					{
						while (in.available() == 0) sleepQuietly(2); // a pipe's read wakes only each second
						n = in.read(buf);
					}
					catch (IOException e)
					{
						// a pipe whose last writer thread ended: wait for the next writer
						if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage()))
						{
							return;
						}
						sleepQuietly(5);
						continue;
					}
					if (n < 0)
					{
						return;
					}
					byte[] reply = link.feed(buf, 0, n);
					try
					{
						if (reply.length > 0)
						{
							out.write(reply);
							out.flush();
						}
					}
					catch (IOException e)
					{
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** One link to the device: gathers request frames from the bytes fed in and returns the reply frames. */
	public static class Link
	{
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

		public synchronized byte[] feed(byte[] data, int off, int len)
		{
			pending.write(data, off, len);
			ByteArrayOutputStream replies = new ByteArrayOutputStream();
			byte[] p = pending.toByteArray();
			int pos = 0;
			while (p.length - pos >= 6)
			{
				int lh = p[pos + 2] & 0xFF, ll = p[pos + 3] & 0xFF;
				if ((p[pos] & 0xFF) != 0x55 || (p[pos + 1] & 0xFF) != 0xAA
						|| (p[pos + 4] & 0xFF) != (~lh & 0xFF) || (p[pos + 5] & 0xFF) != (~ll & 0xFF) || lh * 256 + ll < 5)
				{
					pos++;
					continue;
				}
				int total = lh * 256 + ll + 2;
				if (p.length - pos < total)
				{
					break;
				}
				int cs = 0;
				for (int i = pos + 2; i < pos + total - 1; i++)
				{
					cs ^= p[i] & 0xFF;
				}
				if (cs == (p[pos + total - 1] & 0xFF))
				{
					byte[] answer = get().answer(Arrays.copyOfRange(p, pos + 6, pos + total - 1));
					replies.write(frame(answer), 0, answer.length + 7);
				}
				pos += total;
			}
			pending.reset();
			pending.write(p, pos, p.length - pos);
			return replies.toByteArray();
		}
	}

	static byte[] frame(byte[] payload)
	{
		int l = payload.length + 5;
		byte[] f = new byte[payload.length + 7];
		f[0] = 0x55;
		f[1] = (byte) 0xAA;
		f[2] = (byte) (l >> 8);
		f[3] = (byte) l;
		f[4] = (byte) ~(l >> 8);
		f[5] = (byte) ~l;
		int cs = 0;
		for (int i = 2; i < 6; i++)
		{
			cs ^= f[i];
		}
		for (int i = 0; i < payload.length; i++)
		{
			f[6 + i] = payload[i];
			cs ^= payload[i];
		}
		f[f.length - 1] = (byte) cs;
		return f;
	}

	synchronized byte[] answer(byte[] q)
	{
		int c0 = q[0] & 0xFF, c1 = q.length > 1 ? q[1] & 0xFF : -1, c2 = q.length > 2 ? q[2] & 0xFF : -1;
		if (c0 == 0x80 && c1 == 0x04 && c2 == 0x01)
		{
			byte[] r = new byte[24];
			System.arraycopy(q, 0, r, 0, 3);
			byte[] sn = serial().getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(sn, 0, r, 4, Math.min(12, sn.length));
			String[] mac = ADDRESS.split(":");
			for (int i = 0; i < 6; i++)
			{
				r[16 + i] = (byte) Integer.parseInt(mac[i], 16);
			}
			return r;
		}
		if (c0 == 0x80 && c1 == 0x02 && c2 == 0x02)
		{
			return bytes(0x80, 0x02, 0x02, 0, 0x01, 0x00, major, minor);
		}
		if (c0 == 0x80 && c1 == 0x09 && c2 == 0x01)
		{
			return bytes(0x80, 0x09, 0x01, 0x41, 0x01, 0x01);
		}
		if (c0 == 0x80 && c1 == 0x08 && c2 == 0x01)
		{
			byte[] r = new byte[16];
			System.arraycopy(q, 0, r, 0, 3);
			byte[] sn = serial().getBytes(StandardCharsets.US_ASCII);
			for (int i = 0; i < 12; i++)
			{
				r[4 + i] = (byte) ((sn.length > 0 ? sn[i % sn.length] : 0) * 31 + i * 17);
			}
			return r;
		}
		if (c0 == 0x80 && c1 == 0x0A && c2 == 0x02)
		{
			return bytes(0x80, 0x0A, 0x01);
		}
		if (c0 == 0x81 && c1 == 0x05 && c2 == 0x02)
		{
			return bytes(0x81, 0x05, 'O', 'K');
		}
		if (c0 == 0x82 && c1 == 0x00)
		{
			if (boot)
			{
				return bytes(0x82, 0x00, 'I', 'S', 'B');
			}
			boot = true;
			return bytes(0x82, 0x00, 'O', 'K');
		}
		if (c0 == 0x82 && (c1 == 0x05 || c1 == 0x04))
		{
			return bytes(0x82, c1, 'O', 'K');
		}
		if (c0 == 0x00 && c1 == 0x9F)
		{
			return bytes(0x00, 0x9F, boot ? 0 : 1);
		}
		if (c0 == 0x00 && c1 == 0x62 && q.length >= 10)
		{
			image = new byte[int32(q, 6)];
			Arrays.fill(image, (byte) 0xFF);
			verified = false;
			return bytes(0x00, 0x62, boot ? 0 : 1);
		}
		if (c0 == 0x00 && c1 == 0x61 && q.length >= 10)
		{
			int addr = int32(q, 2), len = Math.min(int32(q, 6), q.length - 10);
			int sum = 0;
			for (int i = 0; i < len; i++)
			{
				sum += q[10 + i] & 0xFF;
				if (image != null && addr + i < image.length)
				{
					image[addr + i] = q[10 + i];
				}
			}
			return bytes(0x00, 0x61, boot && image != null ? 0 : 1, sum >>> 24, sum >> 16, sum >> 8, sum);
		}
		if (c0 == 0x00 && c1 == 0xA1 && q.length >= 6)
		{
			int sum = 0;
			for (int i = 0; image != null && i < image.length; i++)
			{
				sum += image[i] & 0xFF;
			}
			verified = image != null && sum == int32(q, 2);
			return bytes(0x00, 0xA1, verified ? 0 : 1);
		}
		if (c0 == 0x82 && c1 == 0x03)
		{
			if (!verified)
			{
				return bytes(0x82, 0x03, 'I', 'S', 'A');
			}
			boot = false;
			verified = false;
			takeVersionFromImage();
			return bytes(0x82, 0x03, 'O', 'K');
		}
		if (c0 == 0x03 || c0 == 0x07)
		{
			List<Integer> codes = c0 == 0x03 ? troubleCodes : pendingCodes;
			byte[] r = new byte[2 + 2 * codes.size()];
			r[0] = (byte) (c0 + 0x40);
			r[1] = (byte) codes.size();
			for (int i = 0; i < codes.size(); i++)
			{
				r[2 + 2 * i] = (byte) (codes.get(i) >> 8);
				r[3 + 2 * i] = (byte) (int) codes.get(i);
			}
			return r;
		}
		if (c0 == 0x04)
		{
			troubleCodes.clear();
			pendingCodes.clear();
			return bytes(0x44);
		}
		if (c0 == 0x09 && c1 == 0x02)
		{
			byte[] r = Arrays.copyOf(bytes(0x49, 0x02, 0x01), 20);
			System.arraycopy(VIN.getBytes(StandardCharsets.US_ASCII), 0, r, 3, 17);
			return r;
		}
		if (c0 == 0x2F && c1 == 0xF0 && c2 == 0x01 && q.length >= 5 && (q[3] & 0xFF) == 0x03)
		{
			coolant();
			fan = q[4] != 0;
			return bytes(0x6F, 0xF0, 0x01, 0x03, fan ? 1 : 0);
		}
		if (c0 == 0x01 && q.length > 1)
		{
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write(0x41);
			for (int i = 1; i < q.length; i++)
			{
				byte[] v = pid(q[i] & 0xFF);
				if (v != null)
				{
					r.write(q[i]);
					r.write(v, 0, v.length);
				}
			}
			return r.size() > 1 ? r.toByteArray() : bytes(0x7F, 0x01, 0x12);
		}
		return q.length > 1 ? bytes(c0, c1, 'N', 'O') : bytes(c0, 'N', 'O');
	}

	/** Live values: the engine idles and revs, the car drives slowly, the coolant warms up. */
	private byte[] pid(int pid)
	{
		double t = (System.currentTimeMillis() - start) / 1000.0;
		switch (pid)
		{
			case 0x05:
				return bytes((int) coolant() + 40);
			case 0x0C:
				int rpm = (int) (1200 + 400 * Math.sin(t / 2)) * 4;
				return bytes(rpm >> 8, rpm);
			case 0x0D:
				return bytes((int) (40 + 40 * Math.sin(t / 15)));
			case 0x0F:
				return bytes(25 + 40);
			case 0x11:
				return bytes((int) ((15 + 10 * Math.sin(t / 2)) * 255 / 100));
			case 0x42:
				int mv = (int) (13800 + 200 * Math.sin(t));
				return bytes(mv >> 8, mv);
			default:
				return null;
		}
	}

	/** Warms up by 1 degree a second towards 92, or with the fan on cools by 1 degree a second towards 80. */
	private double coolant()
	{
		long now = System.currentTimeMillis();
		double step = (now - coolantTime) / 1000.0;
		coolantTime = now;
		double target = fan ? 80 : 92;
		coolant = coolant < target ? Math.min(target, coolant + step) : Math.max(target, coolant - step);
		return coolant;
	}

	private void takeVersionFromImage()
	{
		String text = new String(image, StandardCharsets.ISO_8859_1);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("V(\\d\\d)\\.(\\d\\d)").matcher(text);
		if (m.find())
		{
			major = Integer.parseInt(m.group(1));
			minor = Integer.parseInt(m.group(2));
		}
		else
		{
			minor++;
		}
	}

	private static int int32(byte[] b, int off)
	{
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
	}

	private static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
		{
			b[i] = (byte) v[i];
		}
		return b;
	}

	private static void sleepQuietly(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}

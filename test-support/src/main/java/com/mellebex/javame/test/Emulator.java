package com.mellebex.javame.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in-process in MicroEmulator's headless mode, with memory record stores, and
 * drives it as a user would: keys and taps go through the emulator's display to the
 * current Canvas.
 *
 * One start per JVM (the build forks a JVM for each test class). The first start loads the
 * MIDlet with the system class loader, so a test can read its classes directly. restart() runs
 * a fresh copy of the program's classes (new static state); read that copy with field().
 */
public final class Emulator
{
	/** Frame time that every key and tap waits for, so that the game's loop latches it. */
	public static final int FRAME = 80;
	
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	
	public final MIDlet midlet;
	
	private Emulator(MIDlet midlet)
	{
		this.midlet = midlet;
	}
	
	/** Starts the MIDlet at a screen of width x height; props are JAD properties as key, value pairs. */
	public static Emulator start(String midletClass, int width, int height, String... props) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		System.setOut(new PrintStream(new Tee(System.out), true));
		File jad = File.createTempFile("emulator", ".jad");
		jad.deleteOnExit();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + 1 < props.length; i += 2)
		{
			text.append(props[i]).append(": ").append(props[i + 1]).append('\n');
		}
		FileOutputStream out = new FileOutputStream(jad);
		out.write(text.toString().getBytes("UTF-8"));
		out.close();
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "" + width, "" + height,
				midletClass, "--propertiesjad", jad.getPath() });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || !midlet.getClass().getName().equals(midletClass))
		{
			throw new IllegalStateException("MIDlet did not start: " + midlet);
		}
		return new Emulator(midlet);
	}
	
	/**
	 * Destroys the running MIDlet and starts a fresh copy of its classes, as a phone does when the
	 * program is started again. keepRecords false deletes the record stores first.
	 */
	public Emulator restart(boolean keepRecords) throws Exception
	{
		Common common = (Common) field(Common.class, "instance");
		if (!keepRecords)
		{
			MIDletBridge.getRecordStoreManager().deleteStores();
		}
		String name = midlet.getClass().getName();
		URL code = midlet.getClass().getProtectionDomain().getCodeSource().getLocation();
		ClassLoader fresh = new FreshLoader(new URL[] { code }, name.substring(0, name.lastIndexOf('.') + 1));
		Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		start.setAccessible(true);
		start.invoke(common, fresh.loadClass(name), MIDletBridge.getMIDletAccess());
		MIDlet next = MIDletBridge.getCurrentMIDlet();
		if (next == null || next == midlet)
		{
			throw new IllegalStateException("MIDlet did not restart");
		}
		return new Emulator(next);
	}
	
	/** What the program (and the stand-ins it calls) printed since the first start. */
	public static String output()
	{
		synchronized (output)
		{
			return output.toString();
		}
	}
	
	public Displayable current()
	{
		return display().getCurrent();
	}
	
	/** Presses a key for two frames, then releases it and waits two frames. */
	public void key(int keyCode) throws InterruptedException
	{
		press(keyCode);
		Thread.sleep(2 * FRAME);
		release(keyCode);
		Thread.sleep(2 * FRAME);
	}
	
	/** Presses the keys one after another. */
	public void keys(int... keyCodes) throws InterruptedException
	{
		for (int i = 0; i < keyCodes.length; i++)
		{
			key(keyCodes[i]);
		}
	}
	
	public void press(int keyCode)
	{
		display().keyPressed(keyCode);
	}
	
	public void release(int keyCode)
	{
		display().keyReleased(keyCode);
	}
	
	/** Touches the screen at x, y for two frames. */
	public void tap(int x, int y) throws InterruptedException
	{
		display().pointerPressed(x, y);
		Thread.sleep(2 * FRAME);
		display().pointerReleased(x, y);
		Thread.sleep(2 * FRAME);
	}
	
	private DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}
	
	/** A condition that waitUntil polls. */
	public interface Condition
	{
		boolean met() throws Exception;
	}
	
	/** Polls the condition every 20 ms; fails with what after timeoutMs. */
	public static void waitUntil(String what, long timeoutMs, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.met())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
	
	/** Reads a field, static if target is a Class, by name; a dotted path reads through fields. */
	public static Object field(Object target, String path) throws Exception
	{
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length; i++)
		{
			Field f = find(target, names[i]);
			target = f.get(target instanceof Class && java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : target);
		}
		return target;
	}
	
	/** Reads a static field of the named class as the given MIDlet's copy of the program sees it. */
	public Object staticField(String className, String path) throws Exception
	{
		return field(Class.forName(className, true, midlet.getClass().getClassLoader()), path);
	}
	
	/** Sets a field, static if target is a Class. */
	public static void setField(Object target, String name, Object value) throws Exception
	{
		Field f = find(target, name);
		f.set(target instanceof Class ? null : target, value);
	}
	
	private static Field find(Object target, String name) throws NoSuchFieldException
	{
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
	
	/** Loads the program's package itself, so that a restart begins with fresh static state. */
	private static final class FreshLoader extends URLClassLoader
	{
		private final String prefix;
		
		FreshLoader(URL[] urls, String prefix)
		{
			super(urls, Emulator.class.getClassLoader());
			this.prefix = prefix;
		}
		
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			synchronized (getClassLoadingLock(name))
			{
				if (!name.startsWith(prefix))
				{
					return super.loadClass(name, resolve);
				}
				Class<?> c = findLoadedClass(name);
				if (c == null)
				{
					try
					{
						c = findClass(name);
					}
					catch (ClassNotFoundException e)
					{
						c = super.loadClass(name, false);
					}
				}
				if (resolve)
				{
					resolveClass(c);
				}
				return c;
			}
		}
	}
	
	/** Copies what is printed to the console and keeps it for output(). */
	private static final class Tee extends OutputStream
	{
		private final OutputStream console;
		
		Tee(OutputStream console)
		{
			this.console = console;
		}
		
		public void write(int b)
		{
			synchronized (output)
			{
				output.write(b);
			}
			try
			{
				console.write(b);
			}
			catch (java.io.IOException e)
			{
				// the copy is kept all the same
			}
		}
	}
}

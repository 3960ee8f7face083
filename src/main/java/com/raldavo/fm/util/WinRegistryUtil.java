/*
 * Reads Windows registry values by looking up registry methods, through reflection, on the class
 * of Preferences.userRoot() and invoking them on Preferences.systemRoot().
 * updatedDriverExistsInRegistry only tests whether one key under HKEY_LOCAL_MACHINE can be opened.
 * Both getAppdataForVista methods open the Shell Folders key, read its "Common AppData" value and
 * close the handle. When the registry cannot be read, the Display overload falls back to a
 * directory path stored in app_log.properties; failing that, it asks the user for a directory,
 * saves it there and returns it. Key paths and value names pass through toCstr before every native
 * call.
 */
package com.raldavo.fm.util;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Methods that are responsible for retrieving values from Window Registeries
 */
public class WinRegistryUtil {
	static Logger log = Logger.getLogger("WinRegistryUtil");

	/**
	 * Access mask passed when opening a key; only querying is requested.
	 */
	public final static int KEY_QUERY_VALUE = 1;
	/**
	 * Root key handle passed as the first argument of every open call; both key paths below are
	 * relative to it.
	 */
	public final static int HKEY_LOCAL_MACHINE = 0x80000002;
	/**
	 * Supplies the directory dialog title and the startup error text shown when no directory is
	 * chosen.
	 */
	public static ResourceLocator appExceptionResource = MessageResourceFactory.getExceptionMessageResource();

	/**
	 * Returns true only when the key opens with a nonzero handle; a missing key, or any reflection
	 * or invocation failure (logged in the catch), yields false.
	 */
	public static boolean updatedDriverExistsInRegistry() {
		Preferences systemRoot = Preferences.systemRoot();
		Preferences userRoot = Preferences.userRoot();

		Class clz = userRoot.getClass();
		boolean exists = false;
		try {
			// getDeclaredMethod finds the method even when it is not public, and setAccessible
			// lets invoke call it.
			Method openKey = clz.getDeclaredMethod("WindowsRegOpenKey", new Class[] { int.class, byte[].class, int.class });
			openKey.setAccessible(true);

			Method closeKey = clz.getDeclaredMethod("WindowsRegCloseKey", new Class[] { int.class });
			closeKey.setAccessible(true);

			// Open key HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Updates\Windows XP\SP3\KB943198-v2
			int[] result = (int[]) openKey.invoke(systemRoot, new Object[] { new Integer(HKEY_LOCAL_MACHINE), toCstr("SOFTWARE\\Microsoft\\Updates\\Windows XP\\SP3\\KB943198-v2"),
					new Integer(KEY_QUERY_VALUE) });

			// The first element of the returned array is the key handle; zero means the key was
			// not opened, so there is nothing to close.
			int handle = result[0];
			if (handle != 0) {
				exists = true;
				// Close key handle
				closeKey.invoke(systemRoot, new Object[] { new Integer(handle) });
			}
		} catch (Exception e1) {
			log.error(e1.getStackTrace());
		}

		return exists;
	}

	/** Retrieves path for storage of application specific data on Windows Vista Machines */
	public static String getAppdataForVista() {

		// Same lookup as the Display overload, but on any failure it delegates to that overload
		// with a null Display, which tries the registry once more before using the saved file or
		// the dialog.
		Preferences systemRoot = Preferences.systemRoot();
		Preferences userRoot = Preferences.userRoot();

		Class clz = userRoot.getClass();
		String appData = null;
		try {
			Method openKey = clz.getDeclaredMethod("WindowsRegOpenKey", new Class[] { int.class, byte[].class, int.class });
			openKey.setAccessible(true);

			Method closeKey = clz.getDeclaredMethod("WindowsRegCloseKey", new Class[] { int.class });
			closeKey.setAccessible(true);

			Method queryKey = clz.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] { int.class, byte[].class });
			queryKey.setAccessible(true);

			// Open key HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Explorer\Shell Folders
			int[] result = (int[]) openKey.invoke(systemRoot, new Object[] { new Integer(HKEY_LOCAL_MACHINE),
					toCstr("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders"), new Integer(KEY_QUERY_VALUE) });

			int handle = result[0];
			if (handle != 0) {
				// The finally block closes the handle even when the query or the string conversion
				// throws.
				try {
					byte[] path = (byte[]) queryKey.invoke(systemRoot, new Object[] { new Integer(handle), toCstr("Common AppData") });
					// trim() at the return strips any trailing NUL or whitespace in these bytes,
					// since it removes characters up to U+0020.
					appData = new String(path, "US-ASCII");
				} finally {
					// Close key handle
					closeKey.invoke(systemRoot, new Object[] { new Integer(handle) });
				}
			}
		} catch (Exception e1) {
			log.error(e1.getStackTrace());
		}

		// Without a readable registry, the fallback below (app_log.properties) gives the path.
		return appData != null ? appData.trim() : getAppdataForVista((Display) null);
	}

	/** Retrieves path for storage of application specific data on Windows Vista Machines */
	public static String getAppdataForVista(Display display) {

		// Unlike the no-argument overload, this one never returns null: every failure either
		// yields a saved or chosen path or ends the process.
		Preferences systemRoot = Preferences.systemRoot();
		Preferences userRoot = Preferences.userRoot();

		Class clz = userRoot.getClass();
		String appData = null;
		try {
			Method openKey = clz.getDeclaredMethod("WindowsRegOpenKey", new Class[] { int.class, byte[].class, int.class });
			openKey.setAccessible(true);

			Method closeKey = clz.getDeclaredMethod("WindowsRegCloseKey", new Class[] { int.class });
			closeKey.setAccessible(true);

			Method queryKey = clz.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] { int.class, byte[].class });
			queryKey.setAccessible(true);

			// Open key HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Explorer\Shell Folders
			int[] result = (int[]) openKey.invoke(systemRoot, new Object[] { new Integer(HKEY_LOCAL_MACHINE),
					toCstr("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders"), new Integer(KEY_QUERY_VALUE) });

			int handle = result[0];
			if (handle != 0) {
				try {
					byte[] path = (byte[]) queryKey.invoke(systemRoot, new Object[] { new Integer(handle), toCstr("Common AppData") });
					appData = new String(path, "US-ASCII");
				} finally {
					// Close key handle
					closeKey.invoke(systemRoot, new Object[] { new Integer(handle) });
				}
			} else {
				// Throwing here sends a failed open into the same fallback as a reflection
				// failure.
				throw new FileNotFoundException("Shell Folders key not opened");
			}
		} catch (Exception e1) {
			log.error(e1.getStackTrace());
			e1.getStackTrace();
			// Fall back to a path saved earlier, or ask the user for one
			File appLogPathFile = new File(Util.getApplicationProperties("database.application.definition.dir"), "app_log.properties");
			BufferedReader bufferedReader = null;
			BufferedWriter bufferedWriter = null;
			// Stays empty when the file is missing, because FileReader then throws and
			// bufferedReader stays null.
			String path = "";
			try {
				bufferedReader = new BufferedReader(new FileReader(appLogPathFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (bufferedReader != null) {
				try {
					path = bufferedReader.readLine();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// readLine returns null for an empty file, so both null and empty text lead to the
			// dialog.
			if (null != path && path.length() > 0) {
				appData = path;
			} else {
				// A temporary shell on the given display parents the directory dialog and the
				// message box.
				Shell tempShell = new Shell(display);
				DirectoryDialog fd = new DirectoryDialog(tempShell);
				fd.setText(appExceptionResource.getMessage("AppLogFileSelect"));
				// open() returns null when the user cancels the dialog.
				String filename = fd.open();
				if (filename != null) {

					try {
						// Saving the chosen directory lets the next fallback read it from the file
						// instead of asking again; a write failure is only printed, and the path
						// is still returned.
						bufferedWriter = new BufferedWriter(new FileWriter(appLogPathFile));
						bufferedWriter.write(filename);
						bufferedWriter.flush();
					} catch (IOException e2) {
						e2.printStackTrace();
					} finally {
						if (bufferedWriter != null) {
							try {
								bufferedWriter.close();
							} catch (IOException e3) {
								e3.printStackTrace();
							}
						}
					}

					appData = filename;
					tempShell.dispose();
				} else {
					MessageBox mb = new MessageBox(tempShell, SWT.ICON_ERROR);
					mb.setMessage(appExceptionResource.getMessage("AppStartupMsg"));
					mb.open();
					// Cancelling ends the application after the error message, so no path is
					// returned in that case.
					System.exit(0);
				}

			}

		}

		return appData.trim();
	}

	private static byte[] toCstr(String str) {
		byte[] result = new byte[str.length() + 1];
		for (int i = 0; i < str.length(); i++) {
			result[i] = (byte) str.charAt(i);
		}
		result[str.length()] = 0;
		return result;
	}

}

/*
 * Stands in for SWT's Windows-only org.eclipse.swt.internal.win32.OS (absent from the GTK build of SWT). Only the
 * members the program calls: SetErrorMode does nothing and returns 0, as there is no Windows critical-error
 * dialog to suppress on Linux.
 */
package org.eclipse.swt.internal.win32;

public class OS {

	public static final int SEM_FAILCRITICALERRORS = 0x0001;

	public static int SetErrorMode(int uMode) {
		return 0;
	}
}

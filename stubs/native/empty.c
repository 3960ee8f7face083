/*
 * Stand-in for the Windows libraries that the code only loads with System.loadLibrary (jspWin,
 * USBLibrary, msvcr70, mfc70): none of their functions is called from Java, so each is built
 * from this empty file under its own name.
 */

/*
 * Stand-in for the Atmel USB IR base's JNI library (libAtmelUSBJNI), which is not available here.
 * This machine has no driver for the base, so every call answers as with no device attached:
 * the count is 0 and the device calls throw DeviceNotEnumerable, which makes
 * com.raldavo.fm.device.communication.bwir.USBCommandSender fall back to the serial IR dongle.
 */
#include <jni.h>

static void throwNotEnumerable(JNIEnv *env) {
	jclass cls = (*env)->FindClass(env, "com/raldavo/atmelUSB/exceptions/DeviceNotEnumerable");
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, "no Atmel USB device attached");
	}
}

JNIEXPORT jbyteArray JNICALL Java_com_raldavo_atmelUSB_AtmelUSBJNI_writeToDev
		(JNIEnv *env, jobject self, jbyteArray data, jint receiveBufferSize) {
	throwNotEnumerable(env);
	return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_raldavo_atmelUSB_AtmelUSBJNI_readFromDev
		(JNIEnv *env, jobject self, jbyteArray receiveBytes) {
	throwNotEnumerable(env);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_raldavo_atmelUSB_AtmelUSBJNI_getNumberOfAtmelDevicesAttached
		(JNIEnv *env, jobject self) {
	return 0;
}

JNIEXPORT void JNICALL Java_com_raldavo_atmelUSB_AtmelUSBJNI_obtainDeviceID
		(JNIEnv *env, jobject self) {
	throwNotEnumerable(env);
}

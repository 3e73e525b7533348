/*
 * Stand-in for the database server's shared-memory transport library (libxdevshm.so), which can't
 * be had. It implements the native methods of com.cyvodex.shm.SharedMemoryDeviceJNI that the driver
 * calls, but carries the bytes over a Unix domain socket instead of shared memory: the stand-in
 * server (stubs/com/cyvodex/stub/StandInSharedMemory.java) listens for its job <pid> on
 * xdev<pid>.sock in its install directory's bin/, the directory this library is loaded from.
 * The Maven build compiles it with gcc into target/shm/bin (pom.xml).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_cyvodex_shm_SharedMemoryDeviceJNI_##name
#define DEVICE ((Device *) (intptr_t) ref)

typedef struct {
	int fd;
	int error;
	struct sockaddr_un addr;
} Device;

static int initError; /* the error of the last failed init, which has no device to hold it */

/* InitClientSharedMemory(int pid, String filename, int flags): the device of server job pid. */
JNI(jlong, InitClientSharedMemory__ILjava_lang_String_2I)(JNIEnv *env, jobject self, jint pid, jstring file, jint flags)
{
	Dl_info lib;
	Device *d;
	const char *slash;
	if (!dladdr((void *) &Java_com_cyvodex_shm_SharedMemoryDeviceJNI_InitClientSharedMemory__ILjava_lang_String_2I, &lib)
			|| (slash = strrchr(lib.dli_fname, '/')) == NULL) {
		initError = ENOENT;
		return 0;
	}
	if ((d = calloc(1, sizeof *d)) == NULL) {
		initError = ENOMEM;
		return 0;
	}
	d->fd = -1;
	d->addr.sun_family = AF_UNIX;
	if (snprintf(d->addr.sun_path, sizeof d->addr.sun_path, "%.*s/xdev%d.sock",
			(int) (slash - lib.dli_fname), lib.dli_fname, (int) pid) >= (int) sizeof d->addr.sun_path) {
		free(d);
		initError = ENAMETOOLONG;
		return 0;
	}
	return (jlong) (intptr_t) d;
}

JNI(jint, getLastError)(JNIEnv *env, jobject self, jlong ref)
{
	return ref ? DEVICE->error : initError;
}

/* The stand-in listens before it names the job, so there is nothing to wait for: timeout is unused. */
JNI(jboolean, connect)(JNIEnv *env, jobject self, jlong ref, jint timeout)
{
	Device *d = DEVICE;
	d->fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (d->fd >= 0 && connect(d->fd, (struct sockaddr *) &d->addr, sizeof d->addr) == 0)
		return JNI_TRUE;
	d->error = errno;
	if (d->fd >= 0)
		close(d->fd);
	d->fd = -1;
	return JNI_FALSE;
}

JNI(void, close)(JNIEnv *env, jobject self, jlong ref)
{
	if (DEVICE->fd >= 0)
		close(DEVICE->fd);
	free(DEVICE);
}

/* Sends at once: the socket itself hands the bytes over and wakes the reader. */
JNI(void, write)(JNIEnv *env, jobject self, jlong ref, jbyteArray b, jint off, jint len)
{
	jbyte buf[8192];
	while (len > 0) {
		jint n = len < (jint) sizeof buf ? len : (jint) sizeof buf, sent = 0;
		(*env)->GetByteArrayRegion(env, b, off, n, buf);
		while (sent < n) {
			ssize_t k = send(DEVICE->fd, buf + sent, n - sent, MSG_NOSIGNAL);
			if (k < 0 && errno == EINTR)
				continue;
			if (k < 0) {
				DEVICE->error = errno;
				(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
				return;
			}
			sent += k;
		}
		off += n;
		len -= n;
	}
}

/* Nothing is held back to hand over or signal: write has sent it all. */
JNI(void, flush)(JNIEnv *env, jobject self, jlong ref)
{
}

JNI(void, signalEvent)(JNIEnv *env, jobject self, jlong ref, jint timeout)
{
}

/* What has arrived, without waiting: 0 when nothing has, -1 at the end. */
JNI(jint, read)(JNIEnv *env, jobject self, jlong ref, jbyteArray b, jint off, jint len)
{
	jbyte buf[8192];
	ssize_t n = recv(DEVICE->fd, buf, len < (jint) sizeof buf ? len : (jint) sizeof buf, MSG_DONTWAIT);
	if (n > 0) {
		(*env)->SetByteArrayRegion(env, b, off, (jint) n, buf);
		return (jint) n;
	}
	if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR))
		return 0;
	if (n < 0)
		DEVICE->error = errno;
	return -1;
}

/* Waits up to timeout seconds for bytes to read. */
JNI(void, waitOnEvent)(JNIEnv *env, jobject self, jlong ref, jint timeout)
{
	struct pollfd p = { DEVICE->fd, POLLIN, 0 };
	poll(&p, 1, timeout * 1000);
}

/*
 * Stand-in for the native tun2socks library: runTun2Socks only waits until
 * terminateTun2Socks is called, then closes the tun descriptor it was given.
 * No packets are forwarded.
 */
#include <jni.h>
#include <pthread.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t terminated = PTHREAD_COND_INITIALIZER;
static int terminate_requested = 0;

JNIEXPORT jint JNICALL
Java_org_jalsaro_tulingx_android_vpn_Tun2Socks_runTun2Socks(
        JNIEnv *env, jclass cls, jint vpnInterfaceFileDescriptor, jint vpnInterfaceMTU,
        jstring vpnIpAddress, jstring vpnNetMask, jstring socksServerAddress,
        jstring udpgwServerAddress, jint udpgwTransparentDNS) {
    pthread_mutex_lock(&lock);
    /* A terminate that came before this run does not count. */
    terminate_requested = 0;
    while (!terminate_requested) {
        pthread_cond_wait(&terminated, &lock);
    }
    pthread_mutex_unlock(&lock);

    close(vpnInterfaceFileDescriptor);
    return 0;
}

JNIEXPORT void JNICALL
Java_org_jalsaro_tulingx_android_vpn_Tun2Socks_terminateTun2Socks(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    terminate_requested = 1;
    pthread_cond_broadcast(&terminated);
    pthread_mutex_unlock(&lock);
}

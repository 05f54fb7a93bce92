/*
 * Stand-in for the game engine (libsuckies), which is native code that is not rebuilt here.
 * It implements every native method of MyLib, HydraGame, HydraNetwork, BBBAds and HydraStore,
 * and each one only logs its name and arguments through android.util.Log under the tag "engine".
 * No game logic.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
	char buf[2048];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "engine");
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, d, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Logs a call with up to three string arguments. */
static void sayStrings(JNIEnv *env, const char *name, jstring a, jstring b, jstring c, int count)
{
	jstring s[3] = { a, b, c };
	const char *v[3] = { "", "", "" };
	for (int i = 0; i < count; i++)
		v[i] = s[i] ? (*env)->GetStringUTFChars(env, s[i], NULL) : "null";
	if (count == 1)
		say(env, "%s(%s)", name, v[0]);
	else if (count == 3)
		say(env, "%s(%s, %s, %s)", name, v[0], v[1], v[2]);
	for (int i = 0; i < count; i++)
		if (s[i])
			(*env)->ReleaseStringUTFChars(env, s[i], v[i]);
}

#define NOARGS(cls, name) \
	JNIEXPORT void JNICALL Java_com_dradavex_##cls##_##name(JNIEnv *env, jobject self) { say(env, #name "()"); }

/* com.dradavex.fatfree.MyLib */
NOARGS(fatfree_MyLib, tick)
NOARGS(fatfree_MyLib, initGL)
NOARGS(fatfree_MyLib, kill)

JNIEXPORT void JNICALL Java_com_dradavex_fatfree_MyLib_init(JNIEnv *env, jobject self, jstring apk, jint w, jint h, jfloat vsx, jfloat vsy)
{
	const char *path = apk ? (*env)->GetStringUTFChars(env, apk, NULL) : "null";
	say(env, "init(%s, %d, %d, %.1f, %.1f)", path, w, h, vsx, vsy);
	if (apk)
		(*env)->ReleaseStringUTFChars(env, apk, path);
}

JNIEXPORT void JNICALL Java_com_dradavex_fatfree_MyLib_pause(JNIEnv *env, jobject self, jboolean paused, jboolean full)
{
	say(env, "pause(%s, %s)", paused ? "true" : "false", full ? "true" : "false");
}

#define TOUCH(name) \
	JNIEXPORT void JNICALL Java_com_dradavex_fatfree_MyLib_##name(JNIEnv *env, jobject self, jfloat x, jfloat y) \
	{ say(env, #name "(%.1f, %.1f)", x, y); }
TOUCH(touchDown)
TOUCH(touchUp)
TOUCH(touchMove)

JNIEXPORT void JNICALL Java_com_dradavex_fatfree_MyLib_accel(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
	say(env, "accel(%.1f, %.1f, %.1f)", x, y, z);
}

#define FLAG(cls, name) \
	JNIEXPORT void JNICALL Java_com_dradavex_##cls##_##name(JNIEnv *env, jobject self, jboolean flag) \
	{ say(env, #name "(%s)", flag ? "true" : "false"); }
FLAG(fatfree_MyLib, setAdFreePurchased)
FLAG(fatfree_MyLib, followTwitterAcct)

JNIEXPORT void JNICALL Java_com_dradavex_fatfree_MyLib_purchaseResponse(JNIEnv *env, jclass cls, jboolean ok, jstring item, jint index)
{
	const char *name = item ? (*env)->GetStringUTFChars(env, item, NULL) : "null";
	say(env, "purchaseResponse(%s, %s, %d)", ok ? "true" : "false", name, index);
	if (item)
		(*env)->ReleaseStringUTFChars(env, item, name);
}

/* com.dradavex.hydra.HydraGame */
NOARGS(hydra_HydraGame, init)
NOARGS(hydra_HydraGame, sendMsgMusicFinished)

#define NUMBER(cls, name) \
	JNIEXPORT void JNICALL Java_com_dradavex_##cls##_##name(JNIEnv *env, jobject self, jint n) \
	{ say(env, #name "(%d)", n); }
NUMBER(hydra_HydraGame, sendMsgSoundFinished)

/* com.dradavex.hydra.HydraNetwork */
NOARGS(hydra_HydraNetwork, init)
NOARGS(hydra_HydraNetwork, kill)
NOARGS(hydra_HydraNetwork, webviewDidDismiss)
NOARGS(hydra_HydraNetwork, webviewDidFail)
NOARGS(hydra_HydraNetwork, webviewDidLoad)
NOARGS(hydra_HydraNetwork, webviewDidShow)
NUMBER(hydra_HydraNetwork, gotTapjoyPoints)

/* com.dradavex.ads.BBBAds */
NOARGS(ads_BBBAds, mediationSucceeded)
NOARGS(ads_BBBAds, mediationFailed)
NUMBER(ads_BBBAds, sendTapjoyPoints)

#define STRINGS3(cls, name) \
	JNIEXPORT void JNICALL Java_com_dradavex_##cls##_##name(JNIEnv *env, jclass c, jstring a, jstring b, jstring d) \
	{ sayStrings(env, #name, a, b, d, 3); }
STRINGS3(ads_BBBAds, adDidLoad)
STRINGS3(ads_BBBAds, adDidShow)
STRINGS3(ads_BBBAds, adDidDismiss)
STRINGS3(ads_BBBAds, adDidFail)

/* com.dradavex.hydrastore.HydraStore */
STRINGS3(hydrastore_HydraStore, validatePurchase)

JNIEXPORT void JNICALL Java_com_dradavex_hydrastore_HydraStore_purchaseCancelled(JNIEnv *env, jclass c, jstring id)
{
	sayStrings(env, "purchaseCancelled", id, NULL, NULL, 1);
}

/*
 * Stand-in for the photo decoder's native library wlt2bmp (the maker's, not served): it does not
 * decode the card's photo format. Given at least 1024 bytes of photo and an image of 38556 bytes
 * (102 x 126 pixels x 3), it fills the image from the photo's bytes and returns 1; else it
 * returns 0 and leaves the image alone.
 */
#include <jni.h>

#define PHOTO_LEN 1024
#define IMG_LEN (102 * 126 * 3)

JNIEXPORT jint JNICALL Java_com_syvotor_qlhs_Wlt2bmp_kaerunpack(JNIEnv *env, jclass cls,
		jbyteArray data, jbyteArray img)
{
	jbyte photo[PHOTO_LEN];
	jbyte pixels[IMG_LEN];
	int i;

	if (data == NULL || img == NULL || (*env)->GetArrayLength(env, data) < PHOTO_LEN
			|| (*env)->GetArrayLength(env, img) < IMG_LEN)
		return 0;
	(*env)->GetByteArrayRegion(env, data, 0, PHOTO_LEN, photo);
	for (i = 0; i < IMG_LEN; i++)
		pixels[i] = photo[i % PHOTO_LEN];
	(*env)->SetByteArrayRegion(env, img, 0, IMG_LEN, pixels);
	return 1;
}

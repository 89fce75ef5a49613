// libSuperpoweredPlay: MusicPlay's native player. One track at a time, decoded by aubio at the
// output rate into memory on a background thread, and played by the audio output.
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <aubio/aubio.h>

// A JNI function of MusicPlay, given env and self.
#define JNI(type, name, ...) JNIEXPORT type JNICALL Java_com_tormenex_superpowered_MusicPlay_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define LOCKED(statements) pthread_mutex_lock(&lock); statements; pthread_mutex_unlock(&lock)
// A JNI function that returns value.
#define GET(type, name, value) JNI(type, name) { LOCKED(type got = value); return got; }
#define HOP 512

void AudioOutputStart(int samplerate, int buffersize, void (*render)(float *, int));
void AudioOutputStop(void);

typedef struct { char path[4096]; int url, track; } Load;

static JavaVM *vm;
static jclass musicPlay;
static jmethodID callBack;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static float *data; // stereo frames at the output rate
static long length, total; // frames loaded, frames of the whole track
static double position, speed = 1;
static float volume = 1;
static int samplerate = 44100, result = -1, playing, autoplay, track;
static char temp[4096];

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
	JNIEnv *env;
	vm = jvm;
	(*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
	// Native threads can't look the class up, so it is kept from here.
	musicPlay = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/tormenex/superpowered/MusicPlay"));
	callBack = (*env)->GetStaticMethodID(env, musicPlay, "onSuperpoweredPlayCallBack", "(I)V");
	return JNI_VERSION_1_6;
}

// 0 can play, 1 load error, 2 end play; from any thread.
static void callback(int code) {
	JNIEnv *env;
	int attached = (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK;
	if (!attached) (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
	(*env)->CallStaticVoidMethod(env, musicPlay, callBack, code);
	if (!attached) (*vm)->DetachCurrentThread(vm);
}

// Called by the audio output for each buffer: the track at its position, times the volume.
static void render(float *out, int frames) {
	int ends = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < frames; i++) {
		long frame = (long)position;
		if (playing && result == 0 && frame >= length) {
			ends++;
			if (autoplay) position = frame = 0;
			else playing = 0;
		}
		out[2 * i] = out[2 * i + 1] = 0;
		if (playing && frame < length) {
			out[2 * i] = data[2 * frame] * volume;
			out[2 * i + 1] = data[2 * frame + 1] * volume;
			position += speed;
		}
	}
	pthread_mutex_unlock(&lock);
	while (ends--) callback(2);
}

// Saves a stream into a file; 0 when it can't be read or written.
static int save(const char *url, const char *file) {
	uint_t channels, read;
	aubio_source_t *source = new_aubio_source(url, samplerate, HOP);
	if (!source) return 0;
	channels = aubio_source_get_channels(source);
	aubio_sink_t *sink = new_aubio_sink(file, 0);
	aubio_sink_preset_samplerate(sink, samplerate);
	int written = !aubio_sink_preset_channels(sink, channels);
	fmat_t *in = new_fmat(channels, HOP);
	do {
		aubio_source_do_multi(source, in, &read);
		if (written) aubio_sink_do_multi(sink, in, read);
	} while (read == HOP && written);
	del_fmat(in);
	del_aubio_sink(sink);
	del_aubio_source(source);
	return written;
}

static void *loader(void *arg) {
	Load *load = arg;
	char file[4200];
	const char *path = load->path;
	uint_t channels, read = 0;
	int id = load->track, code = -1;
	if (load->url) {
		snprintf(file, sizeof file, "%s/stream%d.wav", temp, id);
		path = save(load->path, file) ? file : NULL;
	}
	aubio_source_t *source = path ? new_aubio_source(path, samplerate, HOP) : NULL;
	if (source) {
		channels = aubio_source_get_channels(source);
		fmat_t *in = new_fmat(channels, HOP);
		LOCKED(if (id == track) total = aubio_source_get_duration(source));
		do {
			aubio_source_do_multi(source, in, &read);
			pthread_mutex_lock(&lock);
			if (id != track) read = 0; // a newer track took its place
			else data = realloc(data, sizeof(float) * 2 * (length + read));
			for (uint_t i = 0; i < read; i++) {
				// mono is played on both channels
				data[2 * (length + i)] = in->data[0][i];
				data[2 * (length + i) + 1] = in->data[channels > 1][i];
			}
			length += read;
			pthread_mutex_unlock(&lock);
		} while (read == HOP);
		del_fmat(in);
		del_aubio_source(source);
	}
	pthread_mutex_lock(&lock);
	if (id == track) {
		code = result = length > 0 ? 0 : 1;
		total = length;
		if (result) playing = 0;
	}
	pthread_mutex_unlock(&lock);
	if (code >= 0) callback(code);
	free(load);
	return NULL;
}

// Copies a Java string into 4096 bytes.
static void copy(JNIEnv *env, jstring string, char *to) {
	const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
	snprintf(to, 4096, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, string, chars);
}

// Stops and frees the track; the caller holds the lock.
static void reset(void) {
	track++;
	free(data);
	data = NULL;
	length = total = 0;
	position = 0;
	result = -1;
	playing = 0;
}

static void start(JNIEnv *env, jstring path, jboolean isPlay, jboolean loop, int url) {
	pthread_t thread;
	Load *load = malloc(sizeof(Load));
	copy(env, path, load->path);
	load->url = url;
	pthread_mutex_lock(&lock);
	reset();
	load->track = track;
	playing = isPlay;
	autoplay = loop;
	pthread_mutex_unlock(&lock);
	pthread_create(&thread, NULL, loader, load);
	pthread_detach(thread);
}

JNI(void, StartAudio, jint rate, jint buffersize) {
	samplerate = rate;
	AudioOutputStart(rate, buffersize, render);
}

JNI(void, SetTempFolder, jstring path) {
	copy(env, path, temp);
}

JNI(void, Open, jstring path, jboolean isPlay, jboolean autoplay) { start(env, path, isPlay, autoplay, 0); }

// The stream is saved into the temp folder, then loaded from there.
JNI(void, OpenHLS, jstring path, jboolean isPlay, jboolean autoplay) { start(env, path, isPlay, autoplay, 1); }

JNI(void, Play) { LOCKED(playing = 1); }
JNI(void, Pause) { LOCKED(playing = 0); }
JNI(void, PlayPause) { LOCKED(playing = !playing); }
JNI(void, SetSpeed, jdouble value) { LOCKED(speed = value); }
JNI(void, SetVolume, jfloat value) { LOCKED(volume = value); }
// pos in seconds, from the start or from where it is now; kept within the track.
JNI(void, SetPosition, jdouble pos, jboolean start, jboolean isPlay) {
	LOCKED(position = fmax(0, fmin(total, (start ? 0 : position) + pos * samplerate)); playing = isPlay);
}
// in seconds, but the current length in milliseconds
GET(jint, GetCurrentLength, length * 1000 / samplerate)
GET(jfloat, GetDuration, (double)total / samplerate)
GET(jfloat, GetPosition, position / samplerate)
GET(jint, LoadMusicResult, result)
GET(jboolean, IsPlaying, playing)

// The position holds while the output is stopped.
JNI(void, onBackground) {
	AudioOutputStop();
}

JNI(void, onForeground, jint rate, jint buffersize) {
	AudioOutputStart(rate, buffersize, render);
}

JNI(void, Cleanup) {
	AudioOutputStop();
	LOCKED(reset());
}

// {beats per minute, start of the beat grid in seconds}; {0, 0} for a file that can't be read.
JNI(jfloatArray, GetBPM, jstring path) {
	float values[2] = {0, 0}, first = -1;
	uint_t read;
	char file[4096];
	copy(env, path, file);
	aubio_source_t *source = new_aubio_source(file, 0, HOP);
	if (source) {
		aubio_tempo_t *tempo = new_aubio_tempo("default", 2 * HOP, HOP, aubio_source_get_samplerate(source));
		fvec_t *in = new_fvec(HOP), *beat = new_fvec(1);
		do {
			aubio_source_do(source, in, &read);
			aubio_tempo_do(tempo, in, beat);
			if (beat->data[0] && first < 0) first = aubio_tempo_get_last_s(tempo);
		} while (read == HOP);
		values[0] = aubio_tempo_get_bpm(tempo);
		// the first beat, taken back by whole beats to within one beat of the start
		if (first >= 0 && values[0] > 0) values[1] = fmodf(first, 60 / values[0]);
		del_fvec(in);
		del_fvec(beat);
		del_aubio_tempo(tempo);
		del_aubio_source(source);
	}
	jfloatArray array = (*env)->NewFloatArray(env, 2);
	(*env)->SetFloatArrayRegion(env, array, 0, 2, values);
	return array;
}

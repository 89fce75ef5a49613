// Stand-in for the device's audio output: a thread asks for a buffer every buffersize/samplerate
// seconds and drops it, or appends it (float, stereo) to the file AUDIO_OUTPUT_FILE names.
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

static pthread_t thread;
static volatile int running;
static int rate, frames;
static void (*render)(float *, int);

static void *run(void *arg) {
	float *buffer = malloc(sizeof(float) * 2 * frames);
	char *name = getenv("AUDIO_OUTPUT_FILE");
	FILE *file = name ? fopen(name, "ab") : NULL;
	struct timespec wait = {0, 1000000000L * frames / rate};
	while (running) {
		nanosleep(&wait, NULL);
		render(buffer, frames);
		if (file) {
			fwrite(buffer, sizeof(float) * 2, frames, file);
			fflush(file);
		}
	}
	if (file) fclose(file);
	free(buffer);
	return NULL;
}

void AudioOutputStop(void) {
	if (!running) return;
	running = 0;
	pthread_join(thread, NULL);
}

// Starting again restarts it.
void AudioOutputStart(int samplerate, int buffersize, void (*callback)(float *, int)) {
	AudioOutputStop();
	rate = samplerate;
	frames = buffersize;
	render = callback;
	running = 1;
	pthread_create(&thread, NULL, run, NULL);
}

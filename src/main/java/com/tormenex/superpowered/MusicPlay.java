/*
 * Connects a Unity game to a native audio library through the "SuperpoweredPlay" library. Unity
 * calls the public static methods, and most of them forward to native methods on one shared
 * MusicPlay instance. SetContext must run before everything else, because every other entry point
 * reads instance or instance.context. InitAudio then stores the device's output sample rate and
 * buffer size in static fields, starts native audio and passes the cache directory, and
 * onSuperpoweredForeground reuses those same stored values. The storage helpers collect candidate
 * external storage roots and return the readable ones to Unity as one "|"-joined string.
 */
package com.tormenex.superpowered;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Pattern;

public class MusicPlay extends UnityPlayerActivity {
	/**
	 * Splits absolute paths on "/" so getStorageDirectories can inspect the last path segment.
	 */
	private static final Pattern DIR_SEPARATOR = Pattern.compile("/");
	public static MusicPlay instance;
	/**
	 * Defaults kept when the platform reports nothing (below API 17, or a null property);
	 * InitAudio overwrites them and onSuperpoweredForeground reads them back.
	 */
	static int buffersize = 512, samplerate = 44100;

	public static String SetContext(Context context) {
		// Creates a plain object rather than using the activity Unity launched, so a second call
		// keeps the same instance and only swaps its context; the returned strings throughout are
		// just labels for the caller.
		if (instance == null) instance = new MusicPlay();
		instance.context = context;
		return "SetContext";
	}

	public static String InitAudio()
	{           
		// AudioManager.getProperty with these keys is only available from API 17, so older devices
		// start audio with the defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      AudioManager audioManager = (AudioManager) instance.context.getSystemService(Context.AUDIO_SERVICE);
      String samplerateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
      String buffersizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
      if (samplerateString != null) samplerate = Integer.parseInt(samplerateString);
      if (buffersizeString != null) buffersize = Integer.parseInt(buffersizeString);
		} 
		
		// Native audio is started before the temp folder is handed over, so the order of these two
		// native calls is fixed here.
		instance.StartAudio(samplerate, buffersize);

		File tmp = instance.context.getCacheDir();
		// Without a cache directory the temp folder is simply not set, and the caller gets the
		// same "InitAudio" label either way.
		if (tmp == null) {
			return "InitAudio";
    }
		instance.SetTempFolder(tmp.getAbsolutePath());
		return "InitAudio";
	}	

	public static String onSuperpoweredLoadMusic(String path, boolean isPlay, boolean autoplay) {
		Log.v("Inwave", "Path = " + path);
		if(path.contains("http"))
			instance.OpenHLS(path, isPlay, autoplay);
		else
			instance.Open(path, isPlay, autoplay);
		return "PlayMusic";
	}
	public static int onSuperpoweredGetCurrentLength() {
		return instance.GetCurrentLength();
	}
	public static float onSuperpoweredGetDuration() {
		return instance.GetDuration();
	}

	public static String onSuperpoweredDestroy() {
		instance.Cleanup();
		return "onDestroy";
	}

	public static String onSuperpoweredPlay() {
		instance.Play();
		return "onPlay";
	}

	public static String onSuperpoweredPause() {
		instance.Pause();
		return "onPause";
	}

	public static String onSuperpoweredPlayPause() {
		instance.PlayPause();
		return "onPlayPause";
	}

	public static String onSuperpoweredSetSpeed(float speed) {
		instance.SetSpeed(speed);
		return "onSetSpeed";
	}

	public static String onSuperpoweredSetVolume(float volume) {
		instance.SetVolume(volume);
		return "onSetVolume";
	}

	public static String onSuperpoweredSetPosition(float pos, boolean start, boolean isPlay) {
		instance.SetPosition(pos, start, isPlay);
		return "onSetPosition";
	}

	public static float onSuperpoweredGetPosition() {
		return instance.GetPosition();
	}

	public static int onSuperpoweredLoadMusicResult() {
		return instance.LoadMusicResult();
	}

	public static boolean onSuperpoweredIsPlaying() {
		return instance.IsPlaying();
	}

	public static void onSuperpoweredPlayCallBack(int play) {
		// Status 0 means playable, 1 load error and 2 end of playback; any other value is not
		// logged but is still forwarded below.
		if (play == 0)
			Log.v("Inwave", "onPlayCallBack => can play");
		else if (play == 1)
			Log.v("Inwave", "onPlayCallBack => load error");
		else if (play == 2)
			Log.v("Inwave", "onPlayCallBack => end play");

		// Unity delivers this to the method onLoadMusicCallBack on the GameObject named
		// "SuperpoweredSDK", passing the status as a decimal string.
		UnityPlayer.UnitySendMessage("SuperpoweredSDK","onLoadMusicCallBack", String.valueOf(play));
	}

	//Background
	public static String onSuperpoweredBackground() {
		instance.onBackground();
		return "onSuperpoweredBackground";
	}
	//Foreground
	public static String onSuperpoweredForeground() {
		// Reuses the rate and buffer size from the last InitAudio, or the defaults if the platform
		// reported none.
		instance.onForeground(samplerate,buffersize);
		return "onSuperpoweredForeground";
	}

	//Get BPM
	public static String onSuperpoweredGetBPM(String path)
    {
        float[] bpm = GetBPM(path);
        // Joins the first two floats from the native result, e.g. {128.0, 0.5} becomes
        // "128.0|0.5"; the array needs at least two elements.
        return bpm[0] + "|" + bpm[1];
    }
	public static String onSuperpoweredSDCardDir()
    {
        String result = "";
        // Only directories that canRead accepts are kept, joined by "|"; the result is "" when
        // none are readable.
        String[] sDCardDir = getStorageDirectories(instance.context);
        
        for(int i=0; i< sDCardDir.length; i++) 
        { 
            File folder=new File(sDCardDir[i]);
            if(folder.canRead())
            {
                if (result != "")
                    result =result+"|"+ sDCardDir[i];
                else
                    result = result + sDCardDir[i];
            }
        }

        return result;
    }

    public static String GetDeviceCountry()
    {
        String country = "";

        // Falls back from the SIM country to the network country and then to the configured
        // locale's country, taking the first non-empty value.
        TelephonyManager tm = (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
        country = tm.getSimCountryIso();
        if (TextUtils.isEmpty(country))
            country = tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(country))
             country =  instance.context.getResources().getConfiguration().locale.getCountry();

        return country;
    }

    public static String[] getStorageDirectories(Context context) {
        // Final result
        HashSet<String> out = new HashSet<String>();
        String strExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String strSecondaryStorage = System.getenv("SECONDARY_STORAGE");
        String strEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        // Exactly one of the emulated, API 23+, fallback-list or EXTERNAL_STORAGE branches
        // supplies the primary entries; secondary storage is added afterwards in every case.
        if (!TextUtils.isEmpty(strEmulatedStorageTarget)) {
            // Emulated storage: append the numeric user id when the primary path ends with one
            String strUserId;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // For example, "/storage/emulated/0" splits to a last segment of "0", which parses
                // as a number, so the set gets EMULATED_STORAGE_TARGET + "/0".
                String[] folders = DIR_SEPARATOR.split(Environment.getExternalStorageDirectory().getAbsolutePath());
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                if (isDigit) {
                    strUserId = lastFolder;
                } else {
                    strUserId = "";
                }
            } else {
                strUserId = "";
            }
            if (TextUtils.isEmpty(strUserId)) {
                out.add(strEmulatedStorageTarget);
            } else {
                out.add(strEmulatedStorageTarget + File.separator + strUserId);
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Each volume's app-specific directory looks like
            // "/storage/emulated/0/Android/data/<package>/files"; the part before "Android/data",
            // here "/storage/emulated/0/" with its trailing slash, becomes the root. Null entries
            // for unavailable volumes are skipped.
            File[] files = context.getExternalFilesDirs(null);
            for (File file : files) {
                if (file != null ) {
                    String applicationSpecificAbsolutePath = file.getAbsolutePath();
                    int pos = applicationSpecificAbsolutePath.indexOf("Android/data");
                    String path = applicationSpecificAbsolutePath.substring(0, pos);
                    out.add(path);
                }
            }
        }
        else if (TextUtils.isEmpty(strExternalStorage))
        {
            // No primary storage known: fall back to the list of common mount points
            out.addAll(Arrays.asList(getPhysicalPaths()));
        }
        else
        {
            out.add(strExternalStorage);
        }
        if (!TextUtils.isEmpty(strSecondaryStorage)) {
            // Secondary external storage (can be multiple paths separated by File.pathSeparator)
            Collections.addAll(out, strSecondaryStorage.split(File.pathSeparator));
        }
        // The HashSet drops duplicate paths, so the array order is unspecified.
        return out.toArray(new String[out.size()]);
    }

    private static String[] getPhysicalPaths() {
        // None of these paths are checked for existence here; onSuperpoweredSDCardDir filters them
        // with canRead.
        return new String[]{
                "/mnt/sdcard-ext",
                "/mnt/sdcard", "/mnt/sd", "/mnt/sdcard/sd", "/mnt/sdcard/external_sd",
                "/mnt/external_sd", "/mnt/extsdcard", "/mnt/media_rw/sdcard1",
                "/mnt/emmc", "/storage",
                "/storage/sdcard0", "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard", "/storage/external_SD",
                "/storage/ext_sd", "/storage/removable/sdcard1", "/storage/microsd",
                "/data/sdext", "/data/sdext2", "/data/sdext3", "/data/sdext4", "/sdcard",
                "/sdcard1", "/sdcard2", "/sdcard-ext", "/sdcard/external_sd", "/sdcard/sd",
                "/sd", "/removable/microsd"
        };
    }
	    
	/**
	 * Implemented in the library loaded by the static initializer; all except GetBPM are instance
	 * methods, so the static wrappers call them through instance.
	 */
	private native void StartAudio(int samplerate, int buffersize);
	private native void Cleanup();
	private native void OpenHLS(String path, boolean isPlay, boolean autoplay);
	private native void Open(String path, boolean isPlay, boolean autoplay);
	private native void Play();
	private native void Pause();
	private native void PlayPause();
	private native void Seek(float pos);
	private native void SetSpeed(double speed);
	private native void SetPosition(double pos, boolean start, boolean isPlay);
	private native void SetVolume(float volume);
	private native int GetCurrentLength();
	private native float GetDuration();
	private native float GetPosition();
	private native int LoadMusicResult();
	private native boolean IsPlaying();
	private native void onBackground();
	private native void onForeground(int samplerate,int buffersize);
	private native void SetTempFolder(String path);
	private native void SetDownloadStrategy(int strategy);
	private static native float[] GetBPM(String path);

	static {
		// Runs when the class is initialised, so the native symbols are bound before any wrapper
		// can call them; if the library is missing, UnsatisfiedLinkError is thrown at that point.
		System.loadLibrary("SuperpoweredPlay");
	}
	/**
	 * Set only through SetContext; InitAudio, GetDeviceCountry and onSuperpoweredSDCardDir use it
	 * for system services, the cache directory and storage lookups.
	 */
	public Context context;
}

/*
 * Reads the call file in order and builds each call's arguments from its words by parameter type
 * through reflection, then prints every call with its return value; ShadowLog and the UnityPlayer
 * stub send their lines to the same output.
 */
package com.tormenex.superpowered;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.file.*;

// The example that plays the game's part: each line of the file that -Dcalls names is a call of a
// static method of MusicPlay with its arguments; "wait MS" lets MS milliseconds pass.
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			String[] words = line.split(" ");
			if (words[0].equals("wait")) Thread.sleep(Long.parseLong(words[1]));
			else for (Method method : MusicPlay.class.getMethods())
				if (method.getName().equals(words[0])) {
					Class<?>[] types = method.getParameterTypes();
					Object[] args = new Object[types.length];
					for (int i = 0; i < types.length; i++)
						args[i] = types[i] == Context.class ? RuntimeEnvironment.getApplication() : types[i] == String.class ? words[i + 1]
							: MethodType.methodType(types[i]).wrap().returnType().getMethod("valueOf", String.class).invoke(null, words[i + 1]);
					System.out.println(line + " -> " + method.invoke(null, args));
				}
		}
	}
}

// Stand-in for Unity's activity, which is not rebuilt: a bare Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}

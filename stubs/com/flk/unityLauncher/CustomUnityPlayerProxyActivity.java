// Stand-in for the Unity player's proxy activity; the Unity engine is not rebuilt here.
package com.flk.unityLauncher;

import android.app.Activity;

public class CustomUnityPlayerProxyActivity extends Activity
{
}

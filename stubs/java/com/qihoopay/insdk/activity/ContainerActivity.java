// Stand-in for the Qihoo 360 pay SDK (not rebuilt): the pay screen activity, only as an intent target.
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}

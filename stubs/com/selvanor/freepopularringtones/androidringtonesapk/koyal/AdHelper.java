// Stand-in for the ad service, which is not rebuilt: the screens' ad calls do nothing here.
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper
{
    static void loadContentAd(Activity activity, LinearLayout contentAdLayout)
    {
    }

    static void refreshAds()
    {
    }
}

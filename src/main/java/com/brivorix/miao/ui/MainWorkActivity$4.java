package com.brivorix.miao.ui;

import android.text.TextUtils;

import com.brivorix.miao.R;
import com.brivorix.miao.updateapp.DialogCheckVersion;
import com.brivorix.miao.updateapp.GetVersion;

class MainWorkActivity$4
  implements IAfterGetMiaoSettingAction
{
  final MainWorkActivity activity;

  MainWorkActivity$4(MainWorkActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onAfterGetSettings()
  {
    int latestVersion;
    if (!TextUtils.isEmpty(GetVersion.getLatestVersion()))
    {
      String[] versionParts = GetVersion.getLatestVersion().split("\\.");
      if (versionParts.length >= 4)
      {
        latestVersion = Integer.parseInt(versionParts[3]);
        if (GetVersion.getCurrentVersion(this.activity) < latestVersion)
        {
          DialogCheckVersion checkVersionDialog = new DialogCheckVersion(this.activity, R.style.DownloadDialog);
          checkVersionDialog.show();
        }
      }
    }
  }
}

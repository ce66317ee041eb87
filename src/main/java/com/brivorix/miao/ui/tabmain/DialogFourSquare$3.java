package com.brivorix.miao.ui.tabmain;

import android.view.View;

class DialogFourSquare$3
  implements View.OnClickListener
{
  final DialogFourSquare dialog;

  DialogFourSquare$3(DialogFourSquare dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view)
  {
    // Record leaves the selected state unchanged.
    if (this.dialog.recordAction != null)
      this.dialog.recordAction.execute();
    this.dialog.dismiss();
  }
}

package com.brivorix.miao.ui.tabmain;

import android.view.View;

class DialogFourSquare$1
  implements View.OnClickListener
{
  final DialogFourSquare dialog;

  DialogFourSquare$1(DialogFourSquare dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view)
  {
    // The action runs first, then custom is marked, then the dialog closes.
    if (this.dialog.customAction != null)
      this.dialog.customAction.execute();
    this.dialog.setState(FourSquareState.custom);
    this.dialog.updatePoints();
    this.dialog.dismiss();
  }
}

package com.brivorix.miao.ui.tabmain;

import android.view.View;

class DialogFourSquare$2
  implements View.OnClickListener
{
  final DialogFourSquare dialog;

  DialogFourSquare$2(DialogFourSquare dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view)
  {
    // Same order as custom: the action runs, then miao is marked, then the dialog closes.
    if (this.dialog.miaoAction != null)
      this.dialog.miaoAction.execute();
    this.dialog.setState(FourSquareState.miao);
    this.dialog.updatePoints();
    this.dialog.dismiss();
  }
}

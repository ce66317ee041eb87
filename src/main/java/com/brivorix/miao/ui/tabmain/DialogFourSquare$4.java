package com.brivorix.miao.ui.tabmain;

import android.view.View;

class DialogFourSquare$4
  implements View.OnClickListener
{
  final DialogFourSquare dialog;

  DialogFourSquare$4(DialogFourSquare dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view)
  {
    // Delete leaves the selected state unchanged.
    if (this.dialog.deleteAction != null)
      this.dialog.deleteAction.execute();
    this.dialog.dismiss();
  }
}

package com.brivorix.miao.ui.tabmain;

import android.view.View;

class DialogFourSquare$5
  implements View.OnClickListener
{
  final DialogFourSquare dialog;

  DialogFourSquare$5(DialogFourSquare dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view)
  {
    // Cancel closes the dialog without running any action.
    this.dialog.dismiss();
  }
}

/*
 * Shows a dialog with four tappable areas (custom, miao, record and delete) and a cancel button. A
 * tap runs the IEventAction set for that area and then dismisses. Actions are plain fields filled
 * by the setters; an unset action is skipped and the dialog still closes. The FourSquareState,
 * miao by default, decides which of two points is visible. Tapping custom or miao stores that
 * state and moves the point, while record, delete and cancel leave it as it is. onCreate binds the
 * views and draws the points, so setState before the first show takes effect then; a later
 * setState changes only the field until the next custom or miao tap.
 */
package com.brivorix.miao.ui.tabmain;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivorix.miao.R;

public class DialogFourSquare extends Dialog
{
  ImageView customPicture;
  ImageView miaoPicture;
  RelativeLayout customLayout;
  RelativeLayout miaoLayout;
  RelativeLayout recordLayout;
  RelativeLayout deleteLayout;
  ImageView customPoint;
  ImageView miaoPoint;
  ImageButton cancelButton;
  /**
   * Changed only by setState and by the custom and miao taps.
   */
  FourSquareState state = FourSquareState.miao;
  IEventAction customAction;
  IEventAction miaoAction;
  IEventAction recordAction;
  IEventAction deleteAction;

  /**
   * theme is a style resource passed on to Dialog.
   */
  public DialogFourSquare(Context context, int theme)
  {
    super(context, theme);
  }

  /**
   * Any state other than custom marks miao. Views must already be bound, or this throws.
   */
  final void updatePoints()
  {
    if (this.state == FourSquareState.custom)
    {
      this.customPoint.setVisibility(View.VISIBLE);
      this.miaoPoint.setVisibility(View.INVISIBLE);
      return;
    }
    this.customPoint.setVisibility(View.INVISIBLE);
    this.miaoPoint.setVisibility(View.VISIBLE);
  }

  /**
   * Must run after setContentView, since findViewById searches the dialog's content. Each click
   * listener keeps a reference to this dialog.
   */
  private void bindViews()
  {
    this.customPicture = ((ImageView)findViewById(R.id.four_square_custom_picture));
    this.miaoPicture = ((ImageView)findViewById(R.id.four_square_miao_picture));
    this.customLayout = ((RelativeLayout)findViewById(R.id.four_square_custom_layout));
    this.miaoLayout = ((RelativeLayout)findViewById(R.id.four_square_miao_layout));
    this.recordLayout = ((RelativeLayout)findViewById(R.id.four_square_record_layout));
    this.deleteLayout = ((RelativeLayout)findViewById(R.id.four_square_delete_layout));
    this.customPoint = ((ImageView)findViewById(R.id.custom_point));
    this.miaoPoint = ((ImageView)findViewById(R.id.miao_point));
    this.cancelButton = ((ImageButton)findViewById(R.id.four_square_cancel));
    this.customLayout.setOnClickListener(new CustomClickListener(this));
    this.miaoLayout.setOnClickListener(new MiaoClickListener(this));
    this.recordLayout.setOnClickListener(new RecordClickListener(this));
    this.deleteLayout.setOnClickListener(new DeleteClickListener(this));
    this.cancelButton.setOnClickListener(new CancelClickListener(this));
  }

  public void setState(FourSquareState state)
  {
    this.state = state;
  }

  public void setCustomAction(IEventAction action)
  {
    this.customAction = action;
  }

  public void setDeleteAction(IEventAction action)
  {
    this.deleteAction = action;
  }

  public void setMiaoAction(IEventAction action)
  {
    this.miaoAction = action;
  }

  public void setRecordAction(IEventAction action)
  {
    this.recordAction = action;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_four_square);
    bindViews();
    // Draws the points from whatever state was set before the dialog was created.
    updatePoints();
  }

  static class CustomClickListener
    implements View.OnClickListener
  {
    final DialogFourSquare dialog;

    CustomClickListener(DialogFourSquare dialog)
    {
      this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
      // The action runs before the state changes and the dialog closes, so an exception from
      // execute skips both.
      if (this.dialog.customAction != null)
        this.dialog.customAction.execute();
      this.dialog.setState(FourSquareState.custom);
      this.dialog.updatePoints();
      this.dialog.dismiss();
    }
  }

  static class MiaoClickListener
    implements View.OnClickListener
  {
    final DialogFourSquare dialog;

    MiaoClickListener(DialogFourSquare dialog)
    {
      this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
      if (this.dialog.miaoAction != null)
        this.dialog.miaoAction.execute();
      this.dialog.setState(FourSquareState.miao);
      this.dialog.updatePoints();
      this.dialog.dismiss();
    }
  }

  static class RecordClickListener
    implements View.OnClickListener
  {
    final DialogFourSquare dialog;

    RecordClickListener(DialogFourSquare dialog)
    {
      this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
      if (this.dialog.recordAction != null)
        this.dialog.recordAction.execute();
      // Record leaves the state and the points unchanged.
      this.dialog.dismiss();
    }
  }

  static class DeleteClickListener
    implements View.OnClickListener
  {
    final DialogFourSquare dialog;

    DeleteClickListener(DialogFourSquare dialog)
    {
      this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
      if (this.dialog.deleteAction != null)
        this.dialog.deleteAction.execute();
      this.dialog.dismiss();
    }
  }

  static class CancelClickListener
    implements View.OnClickListener
  {
    final DialogFourSquare dialog;

    CancelClickListener(DialogFourSquare dialog)
    {
      this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
      this.dialog.dismiss();
    }
  }
}

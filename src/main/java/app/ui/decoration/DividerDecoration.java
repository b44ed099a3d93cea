/*
 * Draws separator lines between RecyclerView items in a linear list: below each item in a vertical
 * list, or to the right of each item in a horizontal one. getItemOffsets reserves dividerSize
 * pixels after every child, and onDraw paints the divider drawable into that gap, plus a rectangle
 * with dividerPaint when one is set. The divider comes from the theme's listDivider attribute, or
 * from a given drawable resource whose intrinsic height then becomes the size.
 */
package app.ui.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
  // 系统的风格文件 //有个属性值
  public static final int[] ATTRS = new int[] { android.R.attr.listDivider };
  // 分割线
  public Drawable divider;
  // 方向
  public int orientation;
  //分割线高度，默认为2px
  public int dividerSize = 2;
  // 画笔，如果需要有颜色的分割线就需要用到画笔
  public Paint dividerPaint;
  // 偏移量
  public int offset=0;

  /**
   * Chains to the theme-based constructor first, so the orientation check runs; the theme divider
   * is then replaced by the given resource.
   */
  public DividerDecoration(int offset,Context context, int orientation,int resid) {
    this(context, orientation);
    divider = ContextCompat.getDrawable(context, resid);
    dividerSize =divider.getIntrinsicHeight();
    this.offset=offset;
  }

  public DividerDecoration(Context context, int orientation) {
    // Only the two LinearLayoutManager constants are accepted; any other value throws before any
    // field is set.
    if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
      throw new IllegalArgumentException("请输入正确的参数！");
    }
    this.orientation = orientation;
    final TypedArray a = context.obtainStyledAttributes(ATTRS);// 获取系统属性
    divider = a.getDrawable(0);
    a.recycle();
  }

  /**
   * 设置item的偏移量，在每一个Item的底部（横向时为右侧）设置一个dividerSize大小的偏移量
   */
  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    // Uses the same dividerSize that the draw methods use, so each line exactly fills the reserved
    // gap.
    if (orientation == LinearLayoutManager.VERTICAL) {
      outRect.set(0, 0, 0, dividerSize);
    } else {
      outRect.set(0, 0, dividerSize, 0);
    }
  }

  /**
   * 绘制Item的分割线
   */
  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    super.onDraw(c, parent, state);
    // A vertical list stacks items, so its separators are horizontal lines, drawn by
    // drawHorizontal.
    if (orientation == LinearLayoutManager.VERTICAL) {
      drawHorizontal(c, parent);
    } else {
      drawVertical(c, parent);
    }
  }

  /**
   * 左右滑动的Item分割线
   */
  public final void drawVertical(Canvas c, RecyclerView parent) {
    final int top = parent.getPaddingTop();
    final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
    final int childSize = parent.getChildCount();
    for (int i = 0; i < childSize; i++) {
      final View child = parent.getChildAt(i);
      RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The line starts just past the child's right margin, inside the space reserved by
      // getItemOffsets.
      final int left = child.getRight() + layoutParams.rightMargin;
      final int right = left + dividerSize;
      if (divider != null) {
        divider.setBounds(left, top, right, bottom);
        divider.draw(c);
      }
      if (dividerPaint!=null){
        c.drawRect(left, top, right, bottom, dividerPaint);
      }
    }
  }

  /**
   * 上下滑动的Item分割线
   */
  public final void drawHorizontal(Canvas c, RecyclerView parent) {
    // An offset that is negative or would meet in the middle is reset to 0 for good. For example,
    // with width 1080 and no padding, offset 40 draws from 40 to 1040, while offset 540 gives 1080
    // ≥ 1080 and becomes 0.
    if (offset<0||offset*2>=parent.getMeasuredWidth()-parent.getPaddingRight()){
      offset=0;
    }
    final int left = parent.getPaddingLeft()+offset;
    final int right = parent.getMeasuredWidth() - parent.getPaddingRight()-offset;
    final int childSize = parent.getChildCount();
    for (int i = 0; i < childSize; i++) {
      final View child = parent.getChildAt(i);
      RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The line starts just below the child's bottom margin, inside the bottom offset reserved in
      // getItemOffsets.
      final int top = child.getBottom() + layoutParams.bottomMargin;
      final int bottom = top + dividerSize;
      if (divider != null) {
        divider.setBounds(left, top, right, bottom);
        divider.draw(c);
      }
      if (dividerPaint!=null){
        c.drawRect(left, top, right, bottom, dividerPaint);
      }
    }
  }
}

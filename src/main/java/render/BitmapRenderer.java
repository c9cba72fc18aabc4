/*
 * Renders a view that has no window into a bitmap in two calls. layoutView measures the view, lays
 * it out and stores it in the view field. toBitmap then draws that stored view onto a new bitmap
 * of its laid-out size. layoutView must therefore run before toBitmap.
 */
package render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws a view that is not attached to any window, such as a map marker, into a bitmap.
 */
public class BitmapRenderer
{
   private final Context context;
   private View view;

   /**
    * Creates a new BitmapRenderer object.
    *
    * @param context
    *       the context whose screen width bounds the rendered views
    */
   public BitmapRenderer(Context context)
   {
      this.context = context;
   }

   /**
    * Measures the given view at its wrapped size, at most as wide as the screen, and lays it out.
    *
    * @param view
    *       a detached view
    */
   public void layoutView(View view)
   {
      // The screen width in pixels caps the view's width; its height is left unbounded.
      int maxWidth = this.context.getResources().getDisplayMetrics().widthPixels;

      view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
         View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
      this.view = view;
   }

   /**
    * Returns a bitmap of the view laid out last.
    *
    * @return
    *       a Bitmap object
    */
   public Bitmap toBitmap()
   {
      // Bitmap.createBitmap throws IllegalArgumentException when either size is 0, so a view that
      // measures to nothing cannot be rendered; calling this before any layoutView meets a null
      // view.
      Bitmap bitmap = Bitmap.createBitmap(this.view.getWidth(), this.view.getHeight(), Bitmap.Config.ARGB_8888);
      this.view.draw(new Canvas(bitmap));
      return bitmap;
   }
}

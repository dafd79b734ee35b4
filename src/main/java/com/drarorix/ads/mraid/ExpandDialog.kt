package com.drarorix.ads.mraid

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Full-screen dialog host for an MRAID `expand`.
 *
 * Reparent-and-restore: the creative [View] is removed from its original
 * parent, added into a full-screen [Dialog], and added back to its original
 * parent on [collapse]. The creative keeps a single view — `expand` is purely
 * native chrome around it.
 *
 * A close ✕ button in the top-end corner and the system back key both invoke
 * [onCloseRequested].
 */
internal class ExpandDialog(
  context: Context,
  private val onCloseRequested: () -> Unit,
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

  private var contentView: View? = null
  private var originalParent: ViewGroup? = null

  /**
   * Reparents [view] into a full-screen dialog with a close ✕ button and
   * shows it. The original parent is remembered so [collapse] can put the
   * creative back.
   */
  fun expand(view: View) {
    contentView = view
    // The parent is captured before removal. Without a ViewGroup parent nothing is removed, and
    // collapse has nowhere to put the view back.
    originalParent = view.parent as? ViewGroup
    originalParent?.removeView(view)

    val root = FrameLayout(context).apply {
      setBackgroundColor(Color.BLACK)
      // A view may have only one parent, so it must already be detached here or addView throws.
      addView(view, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ))
      val close = buildCloseButton()
      // 44 dp is converted to pixels and truncated toward zero.
      val size = dp(CLOSE_BUTTON_SIZE_DP)
      addView(close, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
    }
    setContentView(root)
    show()
  }

  /**
   * Removes the content [View] from the dialog and adds it back to its original
   * parent with match-parent layout params, then dismisses the dialog.
   */
  fun collapse() {
    contentView?.let { view ->
      (view.parent as? ViewGroup)?.removeView(view)
      // The view is re-added at the end of the original parent with match-parent params. Its
      // former index and layout params are not kept.
      originalParent?.addView(view, ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ))
    }
    contentView = null
    originalParent = null
    dismiss()
  }

  /**
   * super is not called, so back does not dismiss the dialog here. Closing is left to
   * onCloseRequested.
   */
  override fun onBackPressed() {
    onCloseRequested()
  }

  private fun buildCloseButton(): View = closeButton(context, onCloseRequested)

  private fun dp(value: Float): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics,
  ).toInt()

  companion object {
    internal const val CLOSE_BUTTON_SIZE_DP: Float = 44f

    /** The close ✕ of full-screen ad chrome, shared with the interstitial. */
    internal fun closeButton(context: Context, onClose: () -> Unit): View = TextView(context).apply {
      text = "\u2715"
      setTextColor(Color.WHITE)
      textSize = 18f
      gravity = Gravity.CENTER
      setBackgroundColor(Color.argb(160, 0, 0, 0))
      setOnClickListener { onClose() }
    }
  }
}

package com.selbevio.android.widget.spinner

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.selbevio.android.R
import kotlinx.android.synthetic.main.view_custom_spinner.view.*

class SpinnerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_custom_spinner, this, true)
        attrs?.let {
            val array = context.obtainStyledAttributes(attrs, R.styleable.SpinnerView, 0, 0)
            // This reads the spinnerHint attribute as a string resource and falls back to
            // R.string.empty when it is unset. It is shown as a hint, not a value.
            hintText(resources.getText(array.getResourceId(R.styleable.SpinnerView_spinnerHint, R.string.empty)).toString())
            // A TypedArray must be recycled once, after all reads.
            array.recycle()
        }
    }

    // When nothing has been set, this returns the trimmed hint, so check hasSetValue() first.
    val text get() = this.tv.text.toString().trim()

    // A value counts as set once the text shows the primary color instead of the hint color
    fun hasSetValue(): Boolean{
        // This works only while setText() is the only place that applies this color.
        return tv.currentTextColor == ContextCompat.getColor(tv.context, R.color.colorPrimaryDark)
    }

    // Null leaves the current text and colors unchanged.
    fun hintText(text: String?) {
        text?.let {
            this.tv.text = it
            this.tv.setTextColor(ContextCompat.getColor(tv.context, R.color.K_CECECE_gray))
            this.deliver.setBackgroundResource(R.color.K_CECECE_gray)
        }
    }

    fun setText(text: String?) {
        text?.let {
            this.tv.text = it
            this.tv.setTextColor(ContextCompat.getColor(tv.context, R.color.colorPrimaryDark))
            this.deliver.setBackgroundResource(R.color.colorPrimaryDark)
        }
    }
}

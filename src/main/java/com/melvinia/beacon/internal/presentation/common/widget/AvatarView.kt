/*
 * Shows an avatar as an image loaded from a URL, as initials over a plain background, or hides it,
 * with colors taken from an injected AvatarColors. The init block inflates the layout holding the
 * image view and the initials text view, then reads border color, border width and initials text
 * size from XML attributes. Each of these properties pushes its value into the child views through
 * its setter. Every render call first hides the initials and then either loads the image or runs a
 * fallback, which runs when the URL is null or blank or the image load fails.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.annotation.Dimension
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.imageview.ShapeableImageView
import com.melvinia.beacon.internal.core.di.BeaconKoinComponent
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.extensions.view.dpToPx
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.view.loadImage
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.ui.R
import org.koin.core.inject

/**
 * The JvmOverloads constructor lets the view be created from code with a context only, or inflated
 * from XML with attributes.
 */
internal class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    private val colors: AvatarColors by inject()

    /**
     * Starts at 0 and its setter is not run at construction, so children keep their own elevation
     * until a value is assigned.
     */
    @Dimension
    var avatarElevation: Int = 0
        set(@Dimension elevationPx) {
            field = elevationPx
            findViewById<ShapeableImageView>(R.id.avatarImage).elevation = elevationPx.toFloat()
            findViewById<AppCompatTextView>(R.id.avatarInitials).elevation = elevationPx.toFloat()
        }

    /**
     * This and the two properties below are set in init from styled attributes, falling back to
     * the companion defaults.
     */
    @ColorInt
    private var borderColor: Int = DEFAULT_BORDER_COLOR
        set(@ColorInt borderColor) {
            field = borderColor
            findViewById<ShapeableImageView>(R.id.avatarImage)
                .strokeColor = ColorStateList.valueOf(borderColor)
        }

    @Dimension
    private var borderWidth: Int = DEFAULT_BORDER_WIDTH
        set(@Dimension borderWidthPx) {
            field = borderWidthPx
            findViewById<ShapeableImageView>(R.id.avatarImage).strokeWidth =
                borderWidth.toFloat()
        }

    @Dimension
    private var initialsTextSize: Int = DEFAULT_INITIALS_TEXT_SIZE
        set(@Dimension initialsTextSizePx) {
            field = initialsTextSizePx
            findViewById<AppCompatTextView>(R.id.avatarInitials)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, initialsTextSizePx.toFloat())
        }

    init {
        // Must run before the attribute assignments below, because their setters look up the
        // inflated child views.
        inflate(context, R.layout.hs_beacon_view_avatar, this)

        context.obtainStyledAttributes(attrs, R.styleable.hs_beacon_AvatarView, defStyleAttr, 0)
            .apply {
                borderColor =
                    getColor(R.styleable.hs_beacon_AvatarView_hs_beacon_border_color, DEFAULT_BORDER_COLOR)
                borderWidth =
                    getDimensionPixelSize(
                        R.styleable.hs_beacon_AvatarView_hs_beacon_border_width,
                        DEFAULT_BORDER_WIDTH
                    )
                // The value is a pixel size, so the setter applies it with COMPLEX_UNIT_PX to
                // avoid scaling it a second time.
                initialsTextSize =
                    getDimensionPixelSize(
                        R.styleable.hs_beacon_AvatarView_hs_beacon_initials_text_size,
                        DEFAULT_INITIALS_TEXT_SIZE
                    )
            }
            .recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Turning off clipping lets the children and their elevation shadows draw beyond this
        // view's bounds.
        clipToPadding = false
        clipChildren = false
        foregroundGravity = Gravity.CENTER

        setDefaultBackground()
    }

    private fun renderOr(imageUrl: String?, block: () -> Unit) {
        val initialsView = findViewById<AppCompatTextView>(R.id.avatarInitials)
        initialsView.hide()

        // With a null or blank URL no load is tried, and the fallback runs at once.
        if (imageUrl.isNullOrBlank()) {
            block()
        } else {
            val avatarImageView = findViewById<ShapeableImageView>(R.id.avatarImage)
            // Falls back to the default background and the given block when the image can't be loaded
            avatarImageView.loadImage(imageUrl) {
                avatarImageView.setImageDrawable(ColorDrawable(colors.backgroundColor()))
                block()
            }
        }
    }

    fun renderAvatarOrHide(imageUrl: String?) {
        // Shown first, so a view hidden by an earlier call comes back while the new image loads.
        show()
        renderOr(imageUrl) {
            hide()
        }
    }

    fun renderAvatarOrInitials(
        initials: String,
        imageUrl: String?
    ) {
        // This path never changes the view's own visibility; on a successful load the initials
        // stay hidden.
        renderOr(imageUrl) {
            renderInitials(initials)
        }
    }

    fun renderInitials(initials: String) {
        // Resets the image view to the plain background, so an earlier avatar image no longer
        // shows behind the initials.
        setDefaultBackground()
        val initialsView = findViewById<AppCompatTextView>(R.id.avatarInitials)
        initialsView.text = initials
        initialsView.setTextColor(colors.primaryTextColor())
        initialsView.show()
    }

    private fun setDefaultBackground() {
        findViewById<ShapeableImageView>(R.id.avatarImage).setImageDrawable(
            ColorDrawable(colors.backgroundColor())
        )
    }

    companion object {
        /**
         * 11 passed through dpToPx once, when the companion is initialized.
         */
        private val DEFAULT_INITIALS_TEXT_SIZE = 11.dpToPx()

        private const val DEFAULT_BORDER_COLOR = Color.WHITE
        /**
         * A width of 0 draws no border unless the XML attribute sets one.
         */
        private const val DEFAULT_BORDER_WIDTH = 0
    }
}

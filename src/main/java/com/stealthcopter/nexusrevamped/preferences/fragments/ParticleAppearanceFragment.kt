/*
 * Edits five particle appearance preferences against a standalone ParticlesRenderer preview. bars,
 * the seek bar list, opened and every list passed to setAll share one index order, so entry i of
 * each refers to the same setting. Every change goes through set: it pushes the value to the
 * renderer, writes it to the shared preferences and asks for one frame, because the view draws
 * only on request. The preferences are read once each time the view is created.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.databinding.FragmentParticleAppearanceBinding
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer
import com.stealthcopter.nexusrevamped.wallpaper.render.ParticlesRenderer
import com.stealthcopter.nexusrevampedpro.R
import kotlin.math.max

/**
 * Live preview of the particle head, tail and glow. Each bar updates the preview and stores its
 * value at once; Undo puts back the values the screen opened with, Defaults the Const defaults.
 */
class ParticleAppearanceFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the lifecycle callbacks reach the view
     * through ?. in case it is already gone.
     */
    private var binding: FragmentParticleAppearanceBinding? = null
    /**
     * Declared before bars, because bars holds bound references to this renderer's setters and
     * needs it already initialized.
     */
    private val renderer = ParticlesRenderer()
    private lateinit var prefs: SharedPreferences

    /**
     * One bar: its preference key, its default and the renderer setter it drives.
     */
    private class Bar(val key: String, val default: Int, val apply: (Int) -> Unit)

    private val bars = listOf(
        Bar("Setting_Saturation_Head", Const.particleDefaultSaturationHead, renderer::setHead),
        Bar("Setting_Saturation_Tail", Const.particleDefaultSaturationTail, renderer::setTail),
        Bar("Setting_Saturation_Glow", Const.particleDefaultSaturationGlow, renderer::setGlow),
        Bar("Setting_Tails", Const.particleDefaultLength, renderer::setLength),
        Bar("Setting_Glow_Size", Const.particleDefaultGlowSize, renderer::setGlowSize)
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentParticleAppearanceBinding.inflate(inflater, container, false)
        this.binding = binding
        prefs = requireContext().getSharedPreferences(Const.SHARED_PREFS_NAME, Context.MODE_PRIVATE)

        // Beam size follows the longer screen side, so it does not change with orientation.
        val metrics = resources.displayMetrics
        /**
         * The larger side is taken, e.g. 1080 x 2400 gives 2400 in either orientation; it is
         * divided by NexusRenderer.DIV and then truncated to Int.
         */
        renderer.setBeamHeight((max(metrics.widthPixels, metrics.heightPixels) / NexusRenderer.DIV).toInt())
        renderer.setBGBitmap(BitmapFactory.decodeResource(resources, R.drawable.texture_nexus))
        binding.glview.holder.setFormat(PixelFormat.OPAQUE)
        binding.glview.setRenderer(renderer)
        // Frames are drawn only on request, after each change.
        binding.glview.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY

        /**
         * Must follow the order of bars, or a seek bar would drive another setting's key and
         * setter.
         */
        val seekBars = listOf(binding.seekHead, binding.seekTail, binding.seekGlow, binding.seekLength, binding.seekGlowsize)
        /**
         * Read only here, so Undo returns to these values however many edits follow, until the
         * view is created again.
         */
        val opened = bars.map { prefs.getInt(it.key, it.default) }

        // Shows a value in the preview and stores it.
        fun set(i: Int, value: Int) {
            bars[i].apply(value)
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background, so dragging a bar does not block the UI thread.
            prefs.edit().putInt(bars[i].key, value).apply()
            binding.glview.requestRender()
        }

        // setProgress calls the listener only when the value changes, so each button also sets
        // the value itself.
        fun setAll(values: List<Int>) = values.forEachIndexed { i, value ->
            seekBars[i].progress = value
            set(i, value)
        }

        bars.forEachIndexed { i, bar ->
            bar.apply(opened[i])
            // Progress is set before the listener is attached, so showing the opened values does
            // not write them back.
            seekBars[i].progress = opened[i]
            seekBars[i].setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = set(i, progress)

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
        /**
         * Asks for the first frame, which shows the opened values.
         */
        binding.glview.requestRender()

        binding.buttonUndo.setOnClickListener { setAll(opened) }
        /**
         * Defaults come from each Bar's default, so the stored values and the bars both reset
         * through set.
         */
        binding.buttonDefaults.setOnClickListener { setAll(bars.map { it.default }) }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // The preview's GL thread is restarted only while a view exists.
        binding?.glview?.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding?.glview?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}

/*
 * Maps each filter type the camera screen offers to a freshly built GPUImage filter, and supplies
 * a slider adjuster for the two filters that have one. createFilter is the single entry point: it
 * either builds a library filter with fixed settings or one of the nested look classes, each of
 * which sets its curves, colour matrix or filter chain in its constructor. points turns flat x, y
 * lists into the control-point arrays the tone curves take. FilterAdjuster wraps a finished filter
 * and maps a 0 to 100 percentage onto that filter's own setting.
 */
package filters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.sollevio.hdcamera.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

/**
 * The filter types the camera screen offers and the GPUImage filters behind them. Every type
 * gives a filter of a class of its own, since the screen ignores a pick of the current class.
 */
public class FilterTools {

    /**
     * Every constant needs a case in createFilter, and the test counting distinct filter classes
     * expects one class per constant, 33 in all.
     */
    public enum FilterType {
        I_1977, I_AMARO, I_BRANNAN, I_EARLYBIRD, I_HEFE, I_HUDSON, I_INKWELL, I_LOMO,
        I_LORDKELVIN, I_NASHVILLE, I_RISE, I_SIERRA, I_SUTRO, I_TOASTER, I_VALENCIA, I_WALDEN,
        I_XPROII, CONTRAST, BRIGHTNESS, SEPIA, VIGNETTE, TONE_CURVE, LOOKUP_AMATORKA,
        SOBEL_EDGE_DETECTION, SHARPEN, GRAYSCALE, FILTER_GROUP, POSTERIZE, INVERT, HUE,
        MONOCHROME, EMBOSS, HIGHLIGHT_SHADOW
    }

    /** Display names of one screen, and the registered types that the thumbnails index. */
    public static class FilterList {
        public List<String> names = new ArrayList<String>();
        /**
         * names belongs to each instance, but filters is static, so every FilterList shares one
         * list of types and an entry added through any instance is seen by all.
         */
        public static List<FilterType> filters = new ArrayList<FilterType>();
    }

    /**
     * Builds a new filter on every call, so no instance is shared between calls and the caller
     * owns the result. A null type throws NullPointerException at the switch.
     */
    public static GPUImageFilter createFilter(Context context, FilterType type) {
        switch (type) {
            case I_1977:
                return new I1977Filter();
            case I_AMARO:
                return new AmaroFilter();
            case I_BRANNAN:
                return new BrannanFilter();
            case I_EARLYBIRD:
                return new EarlybirdFilter();
            case I_HEFE:
                return new HefeFilter();
            case I_HUDSON:
                return new HudsonFilter();
            case I_INKWELL:
                return new InkwellFilter();
            case I_LOMO:
                return new LomoFilter();
            case I_LORDKELVIN:
                return new LordKelvinFilter();
            case I_NASHVILLE:
                return new NashvilleFilter();
            case I_RISE:
                return new RiseFilter();
            case I_SIERRA:
                return new SierraFilter();
            case I_SUTRO:
                return new SutroFilter();
            case I_TOASTER:
                return new ToasterFilter();
            case I_VALENCIA:
                return new ValenciaFilter();
            case I_WALDEN:
                return new WaldenFilter();
            case I_XPROII:
                return new XproIIFilter();
            case CONTRAST:
                // 1.6 is above GPUImage's neutral contrast of 1.0, so this raises contrast; the
                // 0.2 brightness below adds a fixed lift.
                return new GPUImageContrastFilter(1.6f);
            case BRIGHTNESS:
                return new GPUImageBrightnessFilter(0.2f);
            case SEPIA:
                return new GPUImageSepiaFilter();
            case VIGNETTE:
                return new GPUImageVignetteFilter();
            case TONE_CURVE: {
                GPUImageToneCurveFilter curve = new GPUImageToneCurveFilter();
                // The points (0,0), (0.25,0.15), (0.75,0.85) and (1,1) darken quarter tones and
                // lighten three-quarter tones while black and white stay fixed, an S curve on all
                // channels.
                curve.setRgbCompositeControlPoints(points(0, 0, 0.25f, 0.15f, 0.75f, 0.85f, 1, 1));
                return curve;
            }
            case LOOKUP_AMATORKA: {
                GPUImageLookupFilter lookup = new GPUImageLookupFilter();
                // Decodes the lookup bitmap from resources on every call, so each LOOKUP_AMATORKA
                // filter holds its own copy and needs a context able to reach the resources.
                lookup.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
                return lookup;
            }
            case SOBEL_EDGE_DETECTION:
                return new GPUImageSobelEdgeDetection();
            case SHARPEN:
                return new GPUImageSharpenFilter(2.0f);
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case FILTER_GROUP:
                // The group runs contrast, grayscale, then vignette in list order; as a plain
                // GPUImageFilterGroup its class differs from the group subclasses below.
                return new GPUImageFilterGroup(Arrays.<GPUImageFilter>asList(
                        new GPUImageContrastFilter(1.4f), new GPUImageGrayscaleFilter(),
                        new GPUImageVignetteFilter()));
            case POSTERIZE:
                return new GPUImagePosterizeFilter();
            case INVERT:
                return new GPUImageColorInvertFilter();
            case HUE:
                return new GPUImageHueFilter();
            case MONOCHROME:
                return new GPUImageMonochromeFilter();
            case EMBOSS:
                return new GPUImageEmbossFilter();
            case HIGHLIGHT_SHADOW:
                return new GPUImageHighlightShadowFilter();
        }
        // Every constant has a case above, so this is reached only for a constant added without
        // one; Java needs a statement here because the switch does not prove the method returns.
        throw new IllegalArgumentException("No filter for " + type);
    }

    /** Control points from x, y pairs in 0..1. */
    private static PointF[] points(float... xy) {
        // Values are read two at a time; integer division means an odd-length list drops its last
        // value, so 7 values give 3 points.
        PointF[] points = new PointF[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(xy[2 * i], xy[2 * i + 1]);
        }
        return points;
    }

    /** Adjusts the one filter setting that a slider percentage drives, where a filter has one. */
    public static class FilterAdjuster {
        /**
         * Null when the filter has no adjustable setting, so callers must check before calling
         * adjust.
         */
        public final Adjuster adjuster;

        public FilterAdjuster(GPUImageFilter filter) {
            // The case is picked by instanceof on the filter passed in, so a subclass of either
            // filter gets the same adjuster.
            if (filter instanceof GPUImageEmbossFilter) {
                final GPUImageEmbossFilter emboss = (GPUImageEmbossFilter) filter;
                adjuster = new Adjuster() {
                    @Override
                    public void adjust(int percentage) {
                        // 100 percent gives range(100, 0, 4) = 4.0; 50 gives 2.0.
                        emboss.setIntensity(range(percentage, 0.0f, 4.0f));
                    }
                };
            } else if (filter instanceof GPUImageHighlightShadowFilter) {
                final GPUImageHighlightShadowFilter highlightShadow = (GPUImageHighlightShadowFilter) filter;
                adjuster = new Adjuster() {
                    @Override
                    public void adjust(int percentage) {
                        // Shadows and highlights follow the same percentage, so both reach 1.0 at
                        // 100 and 0.0 at 0.
                        highlightShadow.setShadows(range(percentage, 0.0f, 1.0f));
                        highlightShadow.setHighlights(range(percentage, 0.0f, 1.0f));
                    }
                };
            } else {
                adjuster = null;
            }
        }

        public abstract static class Adjuster {
            /** percentage runs from 0 to 100 over the filter's own range. */
            public abstract void adjust(int percentage);

            protected float range(int percentage, float start, float end) {
                // Linear and not clamped: 25 over 0..4 gives 1.0, while 150 would give 6.0 and -10
                // would give -0.4.
                return start + (end - start) * percentage / 100.0f;
            }
        }
    }

    // The looks below are built from the library's curves, colour matrices and small groups.

    /** Pink-lifted blacks and warm reds. */
    public static class I1977Filter extends GPUImageToneCurveFilter {
        public I1977Filter() {
            // Each curve lists (input, output) pairs; raising the output at input 0 lifts the
            // blacks, here red and blue to 0.12 and green to 0.05, while green and blue top out
            // below 1 so whites lean red.
            setRedControlPoints(points(0, 0.12f, 0.5f, 0.62f, 1, 1));
            setGreenControlPoints(points(0, 0.05f, 0.5f, 0.48f, 1, 0.92f));
            setBlueControlPoints(points(0, 0.12f, 0.5f, 0.5f, 1, 0.9f));
        }
    }

    /** Brighter, more saturated, edges darkened. */
    public static class AmaroFilter extends GPUImageFilterGroup {
        public AmaroFilter() {
            // Group members run in list order: brightness, then saturation, then a vignette with
            // the library's default settings.
            super(Arrays.<GPUImageFilter>asList(new GPUImageBrightnessFilter(0.08f),
                    new GPUImageSaturationFilter(1.3f), new GPUImageVignetteFilter()));
        }
    }

    /** Low-saturation brown with strong contrast. */
    public static class BrannanFilter extends GPUImageColorMatrixFilter {
        public BrannanFilter() {
            // The first argument, 1.0, applies the matrix at full intensity; the last row and
            // column, zeros and a single 1, leave alpha untouched.
            super(1.0f, new float[]{
                    0.55f, 0.25f, 0.15f, 0.0f,
                    0.30f, 0.60f, 0.20f, 0.0f,
                    0.10f, 0.10f, 0.45f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f});
        }
    }

    /** Faded warm highlights and a soft shoulder. */
    public static class EarlybirdFilter extends GPUImageToneCurveFilter {
        public EarlybirdFilter() {
            // Blue falls furthest, to 0.38 at mid-grey and 0.75 at white, which warms the
            // highlights relative to red.
            setRedControlPoints(points(0, 0.1f, 0.5f, 0.6f, 1, 0.95f));
            setGreenControlPoints(points(0, 0.05f, 0.5f, 0.5f, 1, 0.88f));
            setBlueControlPoints(points(0, 0.05f, 0.5f, 0.38f, 1, 0.75f));
        }
    }

    /** Punchy contrast and colour with a dark rim. */
    public static class HefeFilter extends GPUImageFilterGroup {
        public HefeFilter() {
            // Contrast runs before saturation, and the vignette again uses library defaults.
            super(Arrays.<GPUImageFilter>asList(new GPUImageContrastFilter(1.3f),
                    new GPUImageSaturationFilter(1.4f), new GPUImageVignetteFilter()));
        }
    }

    /** Cool blue cast with lifted shadows. */
    public static class HudsonFilter extends GPUImageToneCurveFilter {
        public HudsonFilter() {
            // Blue gets the largest lift, 0.2 at black and 0.62 at mid-grey, while red is pulled
            // down to 0.45 at mid-grey.
            setRedControlPoints(points(0, 0.05f, 0.5f, 0.45f, 1, 0.92f));
            setGreenControlPoints(points(0, 0.05f, 0.5f, 0.52f, 1, 1));
            setBlueControlPoints(points(0, 0.2f, 0.5f, 0.62f, 1, 1));
        }
    }

    /** Black and white with extra contrast. */
    public static class InkwellFilter extends GPUImageFilterGroup {
        public InkwellFilter() {
            // Grayscale runs first, so the contrast boost acts on brightness alone.
            super(Arrays.<GPUImageFilter>asList(new GPUImageGrayscaleFilter(),
                    new GPUImageContrastFilter(1.3f)));
        }
    }

    /** Saturated, contrasty and heavily vignetted. */
    public static class LomoFilter extends GPUImageFilterGroup {
        public LomoFilter() {
            super(Arrays.<GPUImageFilter>asList(new GPUImageSaturationFilter(1.6f),
                    new GPUImageContrastFilter(1.5f),
                    new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0, 0, 0}, 0.2f, 0.65f)));
        }
    }

    /** Strong orange warmth. */
    public static class LordKelvinFilter extends GPUImageToneCurveFilter {
        public LordKelvinFilter() {
            // Red mid-grey rises to 0.8 while blue falls to 0.3 and tops out at 0.6, which sets
            // the orange cast.
            setRedControlPoints(points(0, 0.2f, 0.5f, 0.8f, 1, 1));
            setGreenControlPoints(points(0, 0.1f, 0.5f, 0.55f, 1, 0.9f));
            setBlueControlPoints(points(0, 0.05f, 0.5f, 0.3f, 1, 0.6f));
        }
    }

    /** Peach and pink tint. */
    public static class NashvilleFilter extends GPUImageColorMatrixFilter {
        public NashvilleFilter() {
            super(1.0f, new float[]{
                    1.05f, 0.0f, 0.0f, 0.0f,
                    0.10f, 0.90f, 0.05f, 0.0f,
                    0.05f, 0.10f, 0.80f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f});
        }
    }

    /** Soft warm glow, shadows raised. */
    public static class RiseFilter extends GPUImageToneCurveFilter {
        public RiseFilter() {
            // The composite curve lifts every channel, black to 0.15, alongside a separate blue
            // curve that holds blue down to 0.9 at white.
            setRgbCompositeControlPoints(points(0, 0.15f, 0.5f, 0.6f, 1, 1));
            setBlueControlPoints(points(0, 0.05f, 0.5f, 0.45f, 1, 0.9f));
        }
    }

    /** Faded and muted, a light vignette. */
    public static class SierraFilter extends GPUImageFilterGroup {
        public SierraFilter() {
            // Contrast 0.8 and saturation 0.75 are both below the neutral 1.0, so both are reduced
            // rather than raised.
            super(Arrays.<GPUImageFilter>asList(new GPUImageContrastFilter(0.8f),
                    new GPUImageSaturationFilter(0.75f),
                    new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0, 0, 0}, 0.4f, 0.9f)));
        }
    }

    /** Muted purple-brown with dark edges. */
    public static class SutroFilter extends GPUImageFilterGroup {
        public SutroFilter() {
            // Saturation is halved first; the RGB filter then scales green to 0.9 while red and
            // blue go to 1.05, tilting the muted result toward purple.
            super(Arrays.<GPUImageFilter>asList(new GPUImageSaturationFilter(0.5f),
                    new GPUImageRGBFilter(1.05f, 0.9f, 1.05f), new GPUImageVignetteFilter()));
        }
    }

    /** Burnt orange highlights over deep shadows. */
    public static class ToasterFilter extends GPUImageToneCurveFilter {
        public ToasterFilter() {
            // Red's middle point sits at input 0.4 rather than 0.5, so red climbs to 0.55 earlier
            // in the shadows.
            setRedControlPoints(points(0, 0.1f, 0.4f, 0.55f, 1, 1));
            setGreenControlPoints(points(0, 0, 0.5f, 0.45f, 1, 0.85f));
            setBlueControlPoints(points(0, 0.05f, 0.5f, 0.35f, 1, 0.7f));
        }
    }

    /** Warm and slightly faded. */
    public static class ValenciaFilter extends GPUImageColorMatrixFilter {
        public ValenciaFilter() {
            super(1.0f, new float[]{
                    0.95f, 0.05f, 0.0f, 0.0f,
                    0.10f, 0.85f, 0.05f, 0.0f,
                    0.05f, 0.05f, 0.75f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f});
        }
    }

    /** Yellow lift, blues held back. */
    public static class WaldenFilter extends GPUImageColorMatrixFilter {
        public WaldenFilter() {
            super(1.0f, new float[]{
                    1.0f, 0.05f, 0.0f, 0.0f,
                    0.05f, 1.0f, 0.0f, 0.0f,
                    0.0f, 0.05f, 0.7f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f});
        }
    }

    /** Cross-processed: steep red and green curves, blue shadows lifted. */
    public static class XproIIFilter extends GPUImageToneCurveFilter {
        public XproIIFilter() {
            // Red and green use four-point S curves like TONE_CURVE, while blue uses three points
            // with its blacks lifted to 0.15.
            setRedControlPoints(points(0, 0, 0.25f, 0.15f, 0.75f, 0.88f, 1, 1));
            setGreenControlPoints(points(0, 0, 0.25f, 0.18f, 0.75f, 0.85f, 1, 1));
            setBlueControlPoints(points(0, 0.15f, 0.5f, 0.5f, 1, 0.85f));
        }
    }
}

/*
 * Robolectric tests that thumbnail clicks swap the filter the live preview renders, that the
 * emboss and highlight/shadow thumbnails apply their setting at 100 percent, and that createFilter
 * gives each type a distinct class. The live filter is read by reflection from the mFilter field
 * of activity.imageProcessor, so the tests compare what the preview really holds with the
 * activity's currentFilter.
 */
package com.sollevio.hdcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.hardware.Camera;

import com.sollevio.hdcamera.R;

import filters.FilterTools;

import java.util.HashSet;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /**
     * Reads the field by name, so this helper depends on the imageProcessor's class having a field
     * called mFilter.
     */
    private static GPUImageFilter liveFilter(CameraViewActivity activity) {
        return ReflectionHelpers.getField(activity.imageProcessor, "mFilter");
    }

    @Test
    public void thumbnailsSwitchTheLiveFilter() {
        CameraViewActivity activity = CameraScreenTest.launch(Camera.CameraInfo.CAMERA_FACING_BACK,
                Camera.CameraInfo.CAMERA_FACING_FRONT).get();

        // img_21 maps to I1977Filter, and both references must be one object, so the activity
        // installs the very filter it keeps.
        activity.findViewById(R.id.pcpe_hsv_img_21).performClick();
        assertEquals(FilterTools.I1977Filter.class, activity.currentFilter.getClass());
        assertSame(activity.currentFilter, liveFilter(activity));

        activity.findViewById(R.id.pcpe_hsv_img_2).performClick();
        assertEquals(FilterTools.AmaroFilter.class, liveFilter(activity).getClass());

        activity.findViewById(R.id.pcpe_hsv_img_1).performClick();
        // img_1 gives the plain tone curve class, distinct from every tone curve subclass.
        assertEquals(GPUImageToneCurveFilter.class, liveFilter(activity).getClass());

        activity.findViewById(R.id.pcpe_hsv_img_22).performClick();
        GPUImageFilter lookup = liveFilter(activity);
        assertEquals(GPUImageLookupFilter.class, lookup.getClass());

        // The same thumbnail again gives a filter of the same class: the one in place stays
        activity.findViewById(R.id.pcpe_hsv_img_22).performClick();
        // Both identity checks show that the filter built by the second click was dropped, leaving
        // the earlier instance live.
        assertSame(lookup, liveFilter(activity));
        assertSame(lookup, activity.currentFilter);
    }

    @Test
    public void embossAndHighlightShadowThumbnailsAdjustTo100() {
        CameraViewActivity activity = CameraScreenTest.launch(Camera.CameraInfo.CAMERA_FACING_BACK,
                Camera.CameraInfo.CAMERA_FACING_FRONT).get();

        activity.findViewById(R.id.pcpe_hsv_img_31).performClick();
        // 4.0 is range(100, 0, 4): the thumbnail drives the adjuster at 100 percent.
        assertEquals(4.0f, ((GPUImageEmbossFilter) liveFilter(activity)).getIntensity(), 0.0001f);

        activity.findViewById(R.id.pcpe_hsv_img_32).performClick();
        GPUImageHighlightShadowFilter highlightShadow = (GPUImageHighlightShadowFilter) liveFilter(activity);
        // mShadows is read by reflection; 1.0 is range(100, 0, 1).
        assertEquals(1.0f, (float) ReflectionHelpers.getField(highlightShadow, "mShadows"), 0.0001f);
    }

    @Test
    public void everyTypeGivesAFilterOfItsOwnClass() {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        // Builds every constant with the application context, which the lookup type needs for its
        // bitmap resource.
        for (FilterTools.FilterType type : FilterTools.FilterType.values()) {
            GPUImageFilter filter = FilterTools.createFilter(RuntimeEnvironment.getApplication(), type);
            assertNotNull(type.name(), filter);
            classes.add(filter.getClass());
        }
        // 33 is the number of FilterType constants, so any two types sharing a class lower the
        // count; a new type needs its own class and a higher expected number.
        assertEquals(33, classes.size());
    }
}

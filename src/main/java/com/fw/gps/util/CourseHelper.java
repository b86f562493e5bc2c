/*
 * Maps a heading in degrees to a direction label or a marker icon by splitting the circle into
 * eight 45-degree sectors centred on 0, 45, …, 315. The icon method also picks one of three icon
 * sets from a state code. Both methods repeat the same boundary tests, so a change to one range
 * has to be made in every chain.
 */
package com.fw.gps.util;

import com.fw.bw2.R;

public class CourseHelper {
    /**
     * Each sector includes its upper bound, so 22 stays in the first sector while 23 moves to
     * course_EN because 23 > 22.5. Values above 337.5, including 360 and beyond, land in course_N.
     */
    public static int getCourseStringRes(int course) {
        // The first sector wraps around zero, so it is tested as two pieces: 0 to 22 and anything
        // from 338 upward.
        if ((course >= 0 && course <= 22.5) || course > 337.5) {
            return R.string.course_N;
        }
        else if (course > 22.5 && course <= 67.5) {
            return R.string.course_EN;
        }
        else if (course > 67.5 && course <= 112.5) {
            return R.string.course_E;
        }
        else if (course > 112.5 && course <= 157.5) {
            return R.string.course_ES;
        }
        else if (course > 157.5 && course <= 202.5) {
            return R.string.course_S;
        }
        else if (course > 202.5 && course <= 247.5) {
            return R.string.course_WS;
        }
        else if (course > 247.5 & course <= 292.5) {
            return R.string.course_W;
        }
        // Reached for 293 through 337, and also for any negative course, which matches none of the
        // ranges above.
        return R.string.course_WN;
    }

    /**
     * States 3, 0 and 4 share the offline_ icons, state 1 uses driving_, and every other value,
     * including unknown ones, gets online_. Within a set the suffix is the sector's centre angle,
     * so course 100 with state 0 gives offline_90.
     */
    public static int getCourseIconRes(int course, int state) {
        switch (state) {
            case 3:
            case 0:
            case 4:
            {
                if ((course >= 0 && course <= 22.5) || course > 337.5) {
                    return R.drawable.offline_0;
                }
                else if (course > 22.5 && course <= 67.5) {
                    return R.drawable.offline_45;
                }
                else if (course > 67.5 && course <= 112.5) {
                    return R.drawable.offline_90;
                }
                else if (course > 112.5 && course <= 157.5) {
                    return R.drawable.offline_135;
                }
                else if (course > 157.5 && course <= 202.5) {
                    return R.drawable.offline_180;
                }
                else if (course > 202.5 && course <= 247.5) {
                    return R.drawable.offline_225;
                }
                else if (course > 247.5 & course <= 292.5) {
                    return R.drawable.offline_270;
                }
                // As with course_WN, this final return also covers negative courses.
                return R.drawable.offline_315;
            }
            case 1:
            {
                if ((course >= 0 && course <= 22.5) || course > 337.5) {
                    return R.drawable.driving_0;
                }
                else if (course > 22.5 && course <= 67.5) {
                    return R.drawable.driving_45;
                }
                else if (course > 67.5 && course <= 112.5) {
                    return R.drawable.driving_90;
                }
                else if (course > 112.5 && course <= 157.5) {
                    return R.drawable.driving_135;
                }
                else if (course > 157.5 && course <= 202.5) {
                    return R.drawable.driving_180;
                }
                else if (course > 202.5 && course <= 247.5) {
                    return R.drawable.driving_225;
                }
                else if (course > 247.5 & course <= 292.5) {
                    return R.drawable.driving_270;
                }
                return R.drawable.driving_315;
            }
            // No break statements are needed between the cases because every path inside them
            // returns.
            default:
                if ((course >= 0 && course <= 22.5) || course > 337.5) {
                    return R.drawable.online_0;
                }
                else if (course > 22.5 && course <= 67.5) {
                    return R.drawable.online_45;
                }
                else if (course > 67.5 && course <= 112.5) {
                    return R.drawable.online_90;
                }
                else if (course > 112.5 && course <= 157.5) {
                    return R.drawable.online_135;
                }
                else if (course > 157.5 && course <= 202.5) {
                    return R.drawable.online_180;
                }
                else if (course > 202.5 && course <= 247.5) {
                    return R.drawable.online_225;
                }
                else if (course > 247.5 & course <= 292.5) {
                    return R.drawable.online_270;
                }
                return R.drawable.online_315;
        }
    }
}

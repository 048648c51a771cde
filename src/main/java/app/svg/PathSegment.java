/*
 * Turns parsed SVG path data, an array of PathSegment each holding a command letter and a flat
 * float array, into calls on an android.graphics.Path. toPath walks the segments in order and
 * keeps the pen position, the last control point and the subpath start across segments, so
 * relative, smooth and close commands resolve against what came before. For A and a it calls
 * arcTo, which turns an elliptical arc into a run of cubic Bézier curves. Upper-case letters are
 * absolute and lower-case letters are relative to the current point.
 */
package app.svg;

import android.graphics.Path;
import android.util.Log;

import java.util.Arrays;

/**
 * One command of SVG path data together with its parameters.
 */
public final class PathSegment {
    /**
     * The command letter.
     */
    public char type;
    /**
     * a float array holding parameter data.
     */
    public final float[] params;

    /**
     * The array reference is stored as given, so changes made through either reference are seen by
     * both.
     */
    public PathSegment(char type, float[] params) {
        this.type = type;
        this.params = params;
    }

    /**
     * The copy gets its own params array, so editing one segment's numbers leaves the other
     * unchanged.
     */
    public PathSegment(PathSegment other) {
        type = other.type;
        params = Arrays.copyOf(other.params, other.params.length);
    }

    /**
     * Appends an elliptical arc from (lastX, lastY) to (x, y) as a series of cubic Bezier curves.
     */
    public static void arcTo(Path path, float lastX, float lastY, float x, float y, float rx,
                             float ry, float theta, boolean large, boolean sweep) {
        // The arc is solved in a space where the ellipse is a unit circle: rotate by −theta,
        // divide by the radii, find the centre and the start and end angles, map the centre back,
        // then emit curves.
        double thrad = Math.toRadians(theta);
        double ct = Math.cos(thrad);
        double st = Math.sin(thrad);

        // Each endpoint is rotated by −theta and then divided by its radius; with theta 0, rx 2
        // and ry 1, the point (4,3) maps to (2,3).
        double theCurX1 = (lastX * ct + lastY * st) / rx;
        double theCurY1 = (-lastX * st + lastY * ct) / ry;
        double theCurX2 = (x * ct + y * st) / rx;
        double theCurY2 = (-x * st + y * ct) / ry;

        // In this transformed space the arc lies on a unit-radius circle.

        double d = (theCurX1 - theCurX2) * (theCurX1 - theCurX2) +
                (theCurY1 - theCurY2) * (theCurY1 - theCurY2);

        // d is the squared chord length in unit space; coincident endpoints append nothing and
        // leave the pen where it was.
        if (d == 0.0) {
            Log.w("PathParser", " Points are coincident");
            return; // Points are coincident
        }

        // The centre lies sqrt(1 − d/4) from the chord midpoint; divided by the chord length
        // sqrt(d) this is sqrt(1/d − 1/4), so s times the chord vector gives the centre offset.
        // disc is negative when d > 4, meaning the chord is longer than the unit diameter 2.
        double disc = 1.0 / d - 0.25;

        if (disc < 0.0) {
            Log.w("PathParser", "Points are too far apart " + d);
            // The radii are enlarged until the chord just fits: for d = 16, adjust ≈ 2.00001, and
            // after rescaling d ≈ 3.99996, so the recursive call finds disc slightly above zero.
            float adjust = (float) (Math.sqrt(d) / 1.99999);
            arcTo(path, lastX, lastY, x, y, rx * adjust,
                    ry * adjust, theta, large, sweep);
            return; // Points are too far apart.
        }

        double s = Math.sqrt(disc);

        double sdx = s * (theCurX1 - theCurX2);
        double sdy = s * (theCurY1 - theCurY2);

        double cx;
        double cy;

        // Two centres fit, one on each side of the chord; (−sdy, sdx) is perpendicular to it, and
        // large == sweep picks one side while the other case takes the mirror.
        if (large == sweep) {
            cx = (theCurX1 + theCurX2) / 2.0 - sdy;
            cy = (theCurY1 + theCurY2) / 2.0 + sdx;
        } else {
            cx = (theCurX1 + theCurX2) / 2.0 + sdy;
            cy = (theCurY1 + theCurY2) / 2.0 - sdx;
        }

        double eta0 = Math.atan2((theCurY1 - cy), (theCurX1 - cx));

        double eta1 = Math.atan2((theCurY2 - cy), (theCurX2 - cx));

        double sweepAngle = (eta1 - eta0);

        // The sign of the sweep angle must match the sweep flag: with sweep true and a raw angle
        // of −π/2, the angle becomes 3π/2.
        if (sweep != (sweepAngle >= 0.0)) {
            if (sweepAngle > 0.0) {
                sweepAngle -= 2.0 * Math.PI;
            } else {
                sweepAngle += 2.0 * Math.PI;
            }
        }

        // The centre goes back to user space by scaling with the radii and then rotating by theta;
        // tcx keeps the old cx because cx is overwritten before cy is computed.
        cx *= rx;
        cy *= ry;
        double tcx = cx;
        cx = cx * ct - cy * st;
        cy = tcx * st + cy * ct;

        /*
          * Convert into cubic bezier segments <= 90deg
          */
        int segments = (int) Math.ceil(Math.abs(sweepAngle * 4.0 / Math.PI));

        double etap = eta0;
        double ang = sweepAngle / segments;
        double theCosEta0 = Math.cos(eta0);
        double theSinEta0 = Math.sin(eta0);

        // tangent of the ellipse and point at the start of the current curve
        double ep1x = (-rx * ct * theSinEta0) - (ry * st * theCosEta0);
        double ep1y = (-rx * st * theSinEta0) + (ry * ct * theCosEta0);
        double e1x = lastX;
        double e1y = lastY;

        for (int i = 0; i < segments; i++) {
            double eta = etap + ang;

            double theSinEta1 = Math.sin(eta);
            double theCosEta1 = Math.cos(eta);

            // The end point of this piece on the ellipse, in user space.
            double sdx1 = rx * ct * theCosEta1 + cx - ry * st * theSinEta1;

            double sdy1 = ry * ct * theSinEta1 + (rx * st * theCosEta1 + cy);

            double ep2x = (-rx * ct * theSinEta1) - (ry * st * theCosEta1);
            double ep2y = (-rx * st * theSinEta1) + (ry * ct * theCosEta1);

            double tan = Math.tan((eta - etap) / 2.0);

            // The factor sets how far the control points sit along the tangents; for a span of
            // π/4, tan(π/8)² ≈ 0.1716, sqrt(4.5147) − 1 ≈ 1.1248, /3 ≈ 0.3749, times sin(π/4) ≈
            // 0.265.
            double number = Math.sin(eta - etap) * (Math.sqrt(4.0 + 3.0 * tan * tan) - 1) / 3.0;

            path.rLineTo(0, 0);

            // The first control point is the start plus factor × start tangent; the second is the
            // end minus factor × end tangent.
            path.cubicTo((float) (e1x + number * ep1x),
                    (float) (e1y + number * ep1y),
                    (float) (sdx1 - number * ep2x),
                    (float) (sdy1 - number * ep2y), (float) sdx1,
                    (float) sdy1);

            // This piece's end point and tangent become the next piece's start, so the pieces join
            // smoothly.
            etap = eta;
            e1x = sdx1;
            e1y = sdy1;
            ep1x = ep2x;
            ep1y = ep2y;
        }
    }

    /**
     * lastCmd starts as 'm', so an S, s, T or t at the very start uses the current point as its
     * first control point instead of reflecting one.
     */
    public static void toPath(PathSegment[] segments, Path path) {
        char lastCmd = 'm';
        // current is the pen position, control is the last control point used for reflection, and
        // start is the subpath start that Z returns to; all three begin at the origin.
        float currentX = 0, currentY = 0;
        float controlX = 0, controlY = 0;
        float startX = 0, startY = 0;

        for (PathSegment seg : segments) {
            char cmd = seg.type;
            float[] pts = seg.params;

            // number of parameters used by one drawing step of this command
            int offset;
            // offset is the parameter count per group: A 7 (rx, ry, rotation, large flag, sweep
            // flag, x, y), C 6, H and V 1, Q and S 4, and M, L, T and the rest 2.
            switch (cmd) {
                case 'A':
                case 'a': offset = 7; break;
                case 'C':
                case 'c': offset = 6; break;
                case 'H':
                case 'V':
                case 'h':
                case 'v': offset = 1; break;
                case 'Q':
                case 'S':
                case 'q':
                case 's': offset = 4; break;
                case 'Z':
                case 'z': path.close();
                    currentX = controlX = startX;
                    currentY = controlY = startY;
                    // After closing, the pen is moved back to the subpath start, so following
                    // relative commands measure from there.
                    path.moveTo(currentX, currentY);
                    // falls through
                default: offset = 2; break;
            }

            float reflectiveCtrlPtX, reflectiveCtrlPtY;

            // One iteration per group of parameters; a command may repeat its parameter groups.
            for (int i = 0, len = pts.length; i < len; i += offset) {
                switch (cmd) {
                    case 'M': {
                        currentX = pts[i];
                        currentY = pts[i + 1];
                        // Only the first pair of an M moves the pen and sets the subpath start;
                        // later pairs draw lines.
                        if (i > 0) {
                            path.lineTo(currentX, currentY);
                        } else {
                            path.moveTo(currentX, currentY);
                            startX = currentX;
                            startY = currentY;
                        }
                        break;
                    }
                    case 'L': {
                        path.lineTo(pts[i], pts[i + 1]);
                        currentX = pts[i];
                        currentY = pts[i + 1];
                        break;
                    }
                    case 'C': {
                        path.cubicTo(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], pts[i + 4], pts[i + 5]);
                        currentX = pts[i + 4];
                        currentY = pts[i + 5];
                        controlX = pts[i + 2];
                        controlY = pts[i + 3];
                        break;
                    }
                    case 'S': {
                        reflectiveCtrlPtX = currentX;
                        reflectiveCtrlPtY = currentY;

                        // after a cubic command, reflect its last control point
                        if (lastCmd == 'c' || lastCmd == 's' ||
                                lastCmd == 'C' || lastCmd == 'S') {
                            // The previous control point is mirrored through the current point:
                            // current (10,10) and control (6,8) give (14,12).
                            reflectiveCtrlPtX = currentX * 2 - controlX;
                            reflectiveCtrlPtY = currentY * 2 - controlY;
                        }

                        path.cubicTo(reflectiveCtrlPtX, reflectiveCtrlPtY,
                                pts[i], pts[i + 1], pts[i + 2], pts[i + 3]);
                        controlX = pts[i];
                        controlY = pts[i + 1];
                        currentX = pts[i + 2];
                        currentY = pts[i + 3];
                        break;
                    }

                    case 'Q': {
                        path.quadTo(pts[i], pts[i + 1], pts[i + 2], pts[i + 3]);
                        controlX = pts[i];
                        controlY = pts[i + 1];
                        currentX = pts[i + 2];
                        currentY = pts[i + 3];
                        break;
                    }
                    case 'T': {
                        reflectiveCtrlPtX = currentX;
                        reflectiveCtrlPtY = currentY;

                        // after a quadratic command, reflect its control point
                        if (lastCmd == 'q' || lastCmd == 't' ||
                                lastCmd == 'Q' || lastCmd == 'T') {
                            reflectiveCtrlPtX = currentX * 2 - controlX;
                            reflectiveCtrlPtY = currentY * 2 - controlY;
                        }

                        path.quadTo(reflectiveCtrlPtX, reflectiveCtrlPtY, pts[i], pts[i + 1]);
                        // The reflected point is stored as the control point, so a run of T
                        // commands keeps reflecting from each one.
                        controlX = reflectiveCtrlPtX;
                        controlY = reflectiveCtrlPtY;
                        currentX = pts[i];
                        currentY = pts[i + 1];
                        break;
                    }
                    case 'A': {
                        // Parameters map to arcTo as end (pts[i+5], pts[i+6]), radii (pts[i],
                        // pts[i+1]) and rotation pts[i+2]; any non-zero flag value counts as true.
                        arcTo(path, currentX, currentY, pts[i + 5], pts[i + 6], pts[i], pts[i + 1],
                                pts[i + 2], pts[i + 3] != 0.0f, pts[i + 4] != 0.0f);
                        currentX = pts[i + 5];
                        currentY = pts[i + 6];
                        // After an arc the control point is set to the end point.
                        controlX = currentX;
                        controlY = currentY;
                        break;
                    }

                    // H and V move along one axis and leave the control point unchanged.
                    case 'H': {
                        path.lineTo(pts[i], currentY);
                        currentX = pts[i];
                        break;
                    }

                    case 'V': {
                        path.lineTo(currentX, pts[i]);
                        currentY = pts[i];
                        break;
                    }

                    case 'c': {
                        path.rCubicTo(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], pts[i + 4], pts[i + 5]);
                        // The control point is stored in absolute terms by adding currentX and
                        // currentY before they advance; reversing these lines would offset it by
                        // the whole curve.
                        controlX = currentX + pts[i + 2];
                        controlY = currentY + pts[i + 3];
                        currentX += pts[i + 4];
                        currentY += pts[i + 5];
                        break;

                    }
                    case 's': {
                        reflectiveCtrlPtX = 0;
                        reflectiveCtrlPtY = 0;

                        // after a cubic command, the relative reflected control point
                        if (lastCmd == 'c' || lastCmd == 's' ||
                                lastCmd == 'C' || lastCmd == 'S') {
                            // The two variables hold swapped axes, and rCubicTo receives them
                            // swapped back, so its first control offset is (currentX − controlX,
                            // currentY − controlY) from the current point.
                            reflectiveCtrlPtX = currentY - controlY;
                            reflectiveCtrlPtY = currentX - controlX;
                        }

                        path.rCubicTo(reflectiveCtrlPtY, reflectiveCtrlPtX,
                                pts[i], pts[i + 1], pts[i + 2], pts[i + 3]);
                        controlX = currentX + pts[i];
                        controlY = currentY + pts[i + 1];
                        currentX += pts[i + 2];
                        currentY += pts[i + 3];
                        break;
                    }
                    case 'q': {
                        path.rQuadTo(pts[i], pts[i + 1], pts[i + 2], pts[i + 3]);
                        controlX = currentX + pts[i];
                        controlY = currentY + pts[i + 1];
                        currentX += pts[i + 2];
                        currentY += pts[i + 3];
                        break;
                    }
                    case 't': {
                        reflectiveCtrlPtX = 0;
                        reflectiveCtrlPtY = 0;

                        // after a quadratic command, the relative reflected control point
                        if (lastCmd == 'q' || lastCmd == 't' ||
                                lastCmd == 'Q' || lastCmd == 'T') {
                            // The relative reflected offset is current minus control: current
                            // (10,10) and control (6,8) give (4,2), i.e. the absolute point
                            // (14,12).
                            reflectiveCtrlPtX = currentX - controlX;
                            reflectiveCtrlPtY = currentY - controlY;
                        }

                        path.rQuadTo(reflectiveCtrlPtX, reflectiveCtrlPtY, pts[i], pts[i + 1]);
                        controlX = currentX + reflectiveCtrlPtX;
                        controlY = currentY + reflectiveCtrlPtY;
                        currentX += pts[i];
                        currentY += pts[i + 1];
                        break;
                    }
                    case 'h': {
                        path.rLineTo(pts[i], 0);
                        currentX += pts[i];
                        break;
                    }
                    case 'v': {
                        path.rLineTo(0, pts[i]);
                        currentY += pts[i];
                        break;
                    }

                    case 'm': {
                        // The pen position is advanced first, while rMoveTo and rLineTo take the
                        // raw offsets; the subpath start therefore records the new absolute point.
                        currentX += pts[i];
                        currentY += pts[i + 1];

                        // only the first pair moves; the following pairs draw lines
                        if (i > 0) {
                            path.rLineTo(pts[i], pts[i + 1]);
                        } else {
                            path.rMoveTo(pts[i], pts[i + 1]);
                            startX = currentX;
                            startY = currentY;
                        }
                        break;
                    }

                    case 'l': {
                        path.rLineTo(pts[i], pts[i + 1]);
                        currentX += pts[i];
                        currentY += pts[i + 1];

                        break;
                    }

                    case 'a': {
                        // The relative end point is made absolute here because arcTo works only in
                        // absolute coordinates.
                        arcTo(path, currentX, currentY, pts[i + 5] + currentX, pts[i + 6] + currentY,
                                pts[i], pts[i + 1], pts[i + 2], pts[i + 3] != 0.0f, pts[i + 4] != 0.0f);
                        currentX += pts[i + 5];
                        currentY += pts[i + 6];
                        controlX = currentX;
                        controlY = currentY;
                        break;
                    }
                }

                // Updated after each group, so in a repeated S or T each later group reflects the
                // group before it.
                lastCmd = cmd;
            }

            // Also set after the loop, so a segment with no parameters, such as Z, still becomes
            // the previous command for the next segment.
            lastCmd = seg.type;
        }
    }
}

/*
 * Converts lines to slope-intercept form and intersects them, starting from polar (r, theta) pairs
 * or from two points each. A line is held in a float array as slope then intercept, with a NaN
 * slope marking a vertical line whose second entry is its x. polarIntersect and lineIntersect
 * convert both lines, then call intersectPoint.
 */
package com.elvotia.app.util;

import com.elvotia.app.model.PSLine;
import com.elvotia.app.model.PSPoint;

public class MathUtil {
	/**
	 * Takes the foot point (r cos theta, r sin theta) and steps 1000 units each way along (-sin
	 * theta, cos theta), rounding both ends to ints before taking slope and intercept. For r = 5
	 * and theta = 0 the ends are (5, 1000) and (5, -1000), stored as NaN, 5.
	 */
	public static void polarToCartesianLineEquation(float[] rtheta, float[] out_abc)
	{
		float r = rtheta[0];
		float theta = rtheta[1];
		
		double costheta = Math.cos(theta);
		double sintheta = Math.sin(theta);
		
		double cosr = costheta * r;
		double sinr = sintheta * r;
		
		int MAX_SCREEN_SIZE = 1000;

        int x1 = (int)Math.round(cosr + -MAX_SCREEN_SIZE * sintheta);
        int y1 = (int)Math.round(sinr + MAX_SCREEN_SIZE * costheta);
        int x2 = (int)Math.round(cosr - -MAX_SCREEN_SIZE * sintheta);
        int y2 = (int)Math.round(sinr - MAX_SCREEN_SIZE * costheta);
        
        float slope;
        float constant;
        
        if (x2 - x1 == 0) {
            slope = Float.NaN;
            constant = x1;
        } else {
            slope = (float)(y2 - y1) / (x2 - x1);
            constant = y1 - slope * x1;
        }

        out_abc[0] = slope;
        out_abc[1] = constant;
	}
	
	/**
	 * With slope zero the float division gives an infinity or NaN instead of throwing.
	 */
	public static float cartesianEquationGetX(float[] abc, float y) {
		if (Float.isNaN(abc[0])) {
			return abc[1];
		} else {
			return (y - abc[1]) / abc[0];
		}
	}
	
	public static float cartesianEquationGetY(float[] abc, float x) {
		if (Float.isNaN(abc[0])) {
			return Float.NaN;
		} else {
			return abc[0] * x + abc[1];
		}
	}
	
	public static void lineToCartesianLineEquation(PSPoint left, PSPoint right, float[] out_abc) {
        float slope;
        float constant;
        
        if (right.x - left.x == 0) {
            slope = Float.NaN;
            constant = left.x;
        } else {
            slope = (right.y - left.y) / (right.x - left.x);
            constant = left.y - slope * left.x;
        }

        out_abc[0] = slope;
        out_abc[1] = constant;
	}
	
	/**
	 * Returns false for two vertical lines or equal slopes. Otherwise y comes from the first line
	 * when its slope magnitude is below 1, else from the second: for y = 2x + 1 and y = -x + 4, x
	 * = 3 / 3 = 1 and y = -1 + 4 = 3.
	 */
	public static boolean intersectPoint(float[] a1b1c1, float[] a2b2c2, PSPoint out) {
		float a1 = a1b1c1[0];
		float a2 = a2b2c2[0];
		float b1 = a1b1c1[1];
		float b2 = a2b2c2[1];
		
		if (Float.isNaN(a1) && Float.isNaN(a2)) {
			return false;
		} else if (Float.isNaN(a1)) {
			out.x = b1;
			out.y = a2 * out.x + b2;
		} else if (Float.isNaN(a2)) {
			out.x = b2;
			out.y = a1 * out.x + b1;
		} else {
			float denom = a1 - a2;
			if (denom == 0) {
				return false;
			} else {
				out.x = (b2 - b1) / (a1 - a2);
				if (Math.abs(a1) < 1) {
					out.y = a1 * out.x + b1;
				} else {
					out.y = a2 * out.x + b2;
				}				
			}
		}
		
		return true;
	}
	
	public static boolean polarIntersect(float[] rtheta1, float[] rtheta2, PSPoint out) {
		float[] abc1 = new float[3];
		float[] abc2 = new float[3];
		polarToCartesianLineEquation(rtheta1, abc1);
		polarToCartesianLineEquation(rtheta2, abc2);
		return intersectPoint(abc1, abc2, out);
	}
	
	public static boolean lineIntersect(PSLine line1, PSLine line2, PSPoint out) {
		float[] abc1 = new float[3];
		float[] abc2 = new float[3];
		lineToCartesianLineEquation(line1.p1, line1.p2, abc1);
		lineToCartesianLineEquation(line2.p1, line2.p2, abc2);
		return intersectPoint(abc1, abc2, out);
	}
	
	/**
	 * Rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3.
	 */
	public static double round(double x) {
		return (x > 0) ? Math.floor(x+0.5) : Math.ceil(x-0.5);
		
	}
	public static float radianToDegree(float theta) {
		return (float)(theta * 180.0f / Math.PI);
	}
}

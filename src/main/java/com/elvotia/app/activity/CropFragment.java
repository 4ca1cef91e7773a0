/*
 * Shows a page image in a custom view and lets the user place a four-corner crop outline over it,
 * rotate the page, and pass the result to a transform task that produces the cropped bitmap.
 * onCreateView decodes the page's original image, builds a PageAdjustView and, on each global
 * layout, calls setPage until it returns true. setPage scales the image to the view, then either
 * loads stored detection data from the page's process info or runs a border detection task,
 * reporting to the host activity in both cases. Handle positions live in view coordinates in the
 * corner and side layers and are converted to original-image coordinates on each touch end. save
 * writes the mode, rotation and corners back into the process info, and startCrop hands the page
 * and original image to the transform task.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSLine;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPoint;
import com.elvotia.app.model.PSRect;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.PSTransformPageTask;
import com.elvotia.app.util.ImageViewUtil;
import com.elvotia.app.util.MathUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;
import com.elvotia.app.util.PSUnitUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Can only attach to an ImageProcessingActivity; onAttach throws for any other context, and
 * mActivity is cleared on detach, so every callback to the host checks it for null first.
 */
public class CropFragment extends Fragment {

	/**
	 * Full-size decoded page. It is decoded in onCreateView only while null, so it survives view
	 * recreation for as long as this fragment instance lives.
	 */
	private Bitmap originalImage;

	/**
	 * Set through setPage before the view is created, or restored from saved state under
	 * "cropEditingPage"; onCreateView dereferences it, so it must be non-null by then.
	 */
	public PSPage page;

	/**
	 * Either originalImage itself or a smaller copy of it; onDestroy compares references so the
	 * shared bitmap is not recycled through this field.
	 */
	private Bitmap displayImage;

	public PageAdjustView pageAdjustView;


	private ImageProcessingActivity mActivity;

	/**
	 * Sizes in pixels, converted from dp in onCreateView. The PageAdjustView constructor reads
	 * BORDER_LINE_WIDTH and the magnifier widths, so the view must be built after these are
	 * assigned.
	 */
	private float IMAGE_VIEW_BORDER;
	private float BORDER_LINE_WIDTH;
	private float CORNNER_WIDTH;
	private float CORNNER_DRAG_WIDTH;
	private float CORNNER_LINE_WIDTH;
	private float RESIZE_BORDER_WIDTH;
	private float DISTANCE_BORDER;
	private float DISTANCE_SNAP;
	private float MANIFING_BORDER_STROKE_WIDTH;
	private float MANIFING_CENTER_STROKE_WIDTH;
	/**
	 * Snapshot of the view's drawing cache used as the magnifier's source; it stays null until the
	 * first frame of a touch gesture.
	 */
	private Bitmap bitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			this.page = savedInstanceState.getParcelable("cropEditingPage");
		}
		
		
		
		// Each dp value is scaled by the display density, so the handles and strokes keep the same
		// physical size on every screen.
		Context ctx = PSApplication.getAppContext();
		IMAGE_VIEW_BORDER = PSUnitUtil.convertDpToPixel(5, ctx);
		BORDER_LINE_WIDTH = PSUnitUtil.convertDpToPixel(2, ctx);
		CORNNER_WIDTH = PSUnitUtil.convertDpToPixel(10, ctx);
		CORNNER_DRAG_WIDTH = PSUnitUtil.convertDpToPixel(60, ctx);
		CORNNER_LINE_WIDTH = PSUnitUtil.convertDpToPixel(0, ctx);
		RESIZE_BORDER_WIDTH = PSUnitUtil.convertDpToPixel(9, ctx);
		DISTANCE_BORDER = PSUnitUtil.convertDpToPixel(30, ctx);
		DISTANCE_SNAP = PSUnitUtil.convertDpToPixel(3.5f, ctx);
		MANIFING_BORDER_STROKE_WIDTH = PSUnitUtil.convertDpToPixel(3, ctx);
		MANIFING_CENTER_STROKE_WIDTH = PSUnitUtil.convertDpToPixel(1.5f, ctx);

		// If decoding fails, an error dialog is shown and originalImage stays null; setPage then
		// returns false, so the layout listener below stays registered and tries again on each
		// later layout.
		if (originalImage == null) {
			try {
				originalImage = PSImageUtil.decodeBitmapFile(this.page.absoluteOriginalImagePath().getAbsolutePath(), 100000);
			} catch (PSException e) {
				PSGlobal.PSExceptionDialog(this.getActivity(), e);
				
			}
		}

		View v = inflater.inflate(R.layout.fragment_crop, container, false);
		final FrameLayout frameLayout = v.findViewById(R.id.container);
		// mActivity is set in onAttach, which runs before onCreateView. A new view takes its own
		// magnifier snapshot; the old one went with the old view's drawing cache.
		bitmap = null;
		// Built here, after the size fields above are set, because its constructor copies them
		// into its Paint objects.
		pageAdjustView = new PageAdjustView(mActivity, null);
		pageAdjustView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.addView(pageAdjustView);

		/* Adding ViewTreeObserver and listener defined from OnGlobalLayoutListener */
		ViewTreeObserver vto = frameLayout.getViewTreeObserver();
		// setPage needs the view's measured width and height, so it runs on layout rather than
		// right away. The listener is removed only after a true result; a false result or a
		// PSException leaves it in place for the next layout pass.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						boolean success = false;
						try {
							success = pageAdjustView.setPage();
						} catch (PSException e) {
							PSGlobal.PSExceptionDialog(mActivity, e);
						}
						if (success) {
							frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				}
		);

		if (mActivity != null) {
			mActivity.onCropViewCreated();
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the current handles into the page's process info first, so the parcelled page
		// carries the latest edits.
		this.saveChange();
		outState.putParcelable("cropEditingPage", this.page);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Recycled only when it is a separate copy; when it is the same object as originalImage it
		// is left for the branch below.
		if (displayImage != null && displayImage != originalImage) {
			PSImageUtil.safeRecycledBitmap(displayImage);
			displayImage = null;
		}
		// originalImage is recycled only when process info exists and its fixToFitImage is false;
		// when there is no info, or the whole image is selected, it is only released by the
		// garbage collector.
		if (page.getDocumentProcessInfo() !=null && page.getDocumentProcessInfo().fixToFitImage == false) {
			if (originalImage != null) {
				PSImageUtil.safeRecycledBitmap(originalImage);
				originalImage = null;
			}
		}

		if (bitmap != null) {
			PSImageUtil.safeRecycledBitmap(bitmap);
			bitmap = null;
		}

		System.gc();
		super.onDestroy();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Casts the context once so later callbacks can call the host's crop methods directly.
		if (context instanceof ImageProcessingActivity) {
			mActivity = (ImageProcessingActivity) context;
		} else {
			throw new RuntimeException(context.toString() + " must ImageProcessingActivity");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	public void setPage(PSPage page) {
		this.page = page;
	}

	/**
	 * Returns false when no view has been created yet, or when the page has no process info for
	 * save to write into.
	 */
	public boolean saveChange() {
		if (pageAdjustView != null) {
			return pageAdjustView.save();
		}
		return false;
	}

	/**
	 * Uses the page as it stands; it does not call saveChange, so unsaved handle positions are
	 * only included if the caller saved first.
	 */
	public void startCrop() {
		if (mActivity != null) {
			mActivity.onCropStart();
		}

		PSTransformPageTask transformTask = new PSTransformPageTask(page, originalImage, new PSTransformPageTask.PSTransformPageTaskListenner() {
			@Override
			public void onSucceed(Bitmap croppedImage) {
				// When the task returns a new bitmap, the original is no longer needed and is
				// recycled; when it returns the same object, the original is kept because the
				// activity receives it as the cropped result.
				if (originalImage != croppedImage) {
					PSImageUtil.safeRecycledBitmap(originalImage);
					originalImage = null;
				}

				if (mActivity != null) {
					mActivity.onCropSuccess(croppedImage);
				}
			}

			@Override
			public void onFailed(PSException e) {
				if (mActivity != null) {
					mActivity.onCropFail(e);
				}
			}
		});
		transformTask.go();
	}

	/**
	 * Mutable holder for a handle position in view coordinates; drag code both changes the
	 * coordinates in place and replaces the position object.
	 */
	public class PSLayer {
		public PSPoint position;

		public PSLayer(PSPoint position) {
			this.position = position;
		}
	}

	/**
	 * Lists the same callbacks, by name, that this fragment calls on mActivity during view
	 * creation, detection, mode changes and cropping.
	 */
	public interface CropFragmentListener {
		void onCropViewCreated();
		void onCropStart();
		void onCropSuccess(final Bitmap croppedImage);
		void onCropFail(final PSException e);
		void onBorderDeteced();
		void onAdjustPageViewDidChangedSelectMode();
	}

	/**
	 * Draws the page image, a quadrilateral with four corner circles and four side squares, and a
	 * magnifier lens while a corner is dragged. Touch input moves a corner directly, or moves a
	 * whole side along its two neighbouring sides.
	 */
	public class PageAdjustView extends AppCompatImageView {

		/**
		 * Corners in original-image pixels. loadDetectRectInfo fills them top-left, top-right,
		 * bottom-left, bottom-right from userSelectRect, sharing those point objects, and
		 * saveLayerPoint replaces them after each gesture.
		 */
		PSPoint _pointA;
		PSPoint _pointB;
		PSPoint _pointC;
		PSPoint _pointD;
		/**
		 * Scale that rotateTo applies to the whole view; onDraw divides stroke widths and radii by
		 * it so they keep their on-screen size.
		 */
		float _transformScale;
		float _transformRotateDegree;
		/**
		 * Ratio of displayImage to originalImage along the original's longer side. For example, a
		 * 4000x3000 original shown 1920 pixels wide gives 1920 / 4000 = 0.48.
		 */
		float _imageScale;
		/**
		 * The overlay is drawn only while this is true, so nothing is drawn over the image until
		 * detection has succeeded or stored data has been loaded.
		 */
		boolean _isAlreadyDetectPageBorder;

		PSGlobal.PSPageAdjustViewSelectMode _selectMode = PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect;

		PSLayer _activeCornerLayer;

		/**
		 * Handle positions for the corners. A matches the top-left of the rect they are laid out
		 * from, B top-right, C bottom-left and D bottom-right, but dragging can reorder them on
		 * screen.
		 */
		PSLayer cornerALayer;
		PSLayer cornerBLayer;
		PSLayer cornerCLayer;
		PSLayer cornerDLayer;

		/**
		 * Side handles, each kept at the midpoint of its two corners.
		 */
		PSLayer topSideLayer;
		PSLayer leftSideLayer;
		PSLayer rightSideLayer;
		PSLayer bottomSideLayer;

		PSPoint _touchBeginPoint;

		/**
		 * Corners reordered by screen position at the start of a side drag, so a side drag works
		 * even after corners have been dragged past one another.
		 */
		PSLayer topLeftLayer = null;
		PSLayer topRightLayer = null;
		PSLayer bottomLeftLayer = null;
		PSLayer bottomRightLayer = null;
		/**
		 * Three coefficients per edge, filled by MathUtil.lineToCartesianLineEquation. The
		 * right-side drag reads index 0 and index 1 directly as y = [0] * x + [1].
		 */
		float[] topLineCartesian = new float[3];
		float[] bottomLineCartesian = new float[3];
		float[] leftLineCartesian = new float[3];
		float[] rightLineCartesian = new float[3];
		/**
		 * Offset from the finger to the grabbed handle's centre, so the handle keeps that offset
		 * instead of jumping under the finger.
		 */
		float deltaX = 0.0f;
		float deltaY = 0.0f;
		/**
		 * Corner positions copied when a side drag starts; each move adds the total finger offset
		 * to these copies, not to the positions from the previous move.
		 */
		PSPoint oldTopLeftPoint;
		PSPoint oldTopRightPoint;
		PSPoint oldBottomRightPoint;
		PSPoint oldBottomLeftPoint;
		private Context ctx = PSApplication.getAppContext();
		public PageAdjustView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setBackgroundColor(Color.rgb(0, 0, 0));
			_transformRotateDegree = 0.0f;
			_transformScale = 1.0f;

			currentDraw = new Paint();
			currentDraw.setDither(true);
			currentDraw.setColor(Color.parseColor("#1d435a"));
			currentDraw.setStyle(Paint.Style.STROKE);
			currentDraw.setStrokeJoin(Paint.Join.ROUND);
			currentDraw.setStrokeCap(Paint.Cap.ROUND);
			currentDraw.setStrokeWidth(BORDER_LINE_WIDTH);
			currentDraw.setAntiAlias(true);

			currentFill = new Paint();
			currentFill.setDither(true);
			currentFill.setColor(Color.parseColor("#1d435a"));
			currentFill.setStyle(Paint.Style.FILL);

			magnifingBorderPaint = new Paint();
			magnifingBorderPaint.setDither(true);
			magnifingBorderPaint.setColor(Color.parseColor("#1d435a"));
			magnifingBorderPaint.setStyle(Paint.Style.STROKE);
			magnifingBorderPaint.setStrokeWidth(MANIFING_BORDER_STROKE_WIDTH);
			magnifingBorderPaint.setAntiAlias(true);

			magnifingCenterPaint = new Paint();
			magnifingCenterPaint.setDither(true);
			magnifingCenterPaint.setColor(Color.parseColor("#1d435a"));
			magnifingCenterPaint.setStyle(Paint.Style.STROKE);
			magnifingCenterPaint.setStrokeJoin(Paint.Join.ROUND);
			magnifingCenterPaint.setStrokeCap(Paint.Cap.ROUND);
			magnifingCenterPaint.setStrokeWidth(MANIFING_CENTER_STROKE_WIDTH);
			magnifingCenterPaint.setAntiAlias(true);

			// All handles start at the origin; showFixToFitImage or showUserAdjustableRect gives
			// them real positions.
			cornerALayer = new PSLayer(new PSPoint());
			cornerBLayer = new PSLayer(new PSPoint());
			cornerCLayer = new PSLayer(new PSPoint());
			cornerDLayer = new PSLayer(new PSPoint());

			leftSideLayer = new PSLayer(new PSPoint());
			topSideLayer = new PSLayer(new PSPoint());
			rightSideLayer = new PSLayer(new PSPoint());
			bottomSideLayer = new PSLayer(new PSPoint());

			touchPos = new PointF(0, 0);
			matrix = new Matrix();
			paint = new Paint();

			updatePresentState(false);

			// Every handled action returns true so the view keeps getting the rest of the gesture.
			// zooming switches the magnifier on from down until up or cancel; other actions, such
			// as a second pointer, return false.
			setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					touchPos.x = event.getX();
					touchPos.y = event.getY();
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						zooming = true;
						invalidate();
						touchesBegan(event);
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						zooming = true;
						touchesMoved(event);
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						zooming = false;
						invalidate();
						touchesEnded(event);
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						zooming = false;
						invalidate();
						touchesCancelled(event);
						return true;
					}

					return false;
				}
			});
		}


		/**
		 * Projects P onto the segment: d1 / d2 is the fraction along it, clamped to the ends.
		 * Segment (0,0)-(10,0) with P at (4,3): d1 = 40, d2 = 100, r = 0.4, nearest point (4,0),
		 * distance 3. A zero-length segment gives d1 = 0 and takes the first branch.
		 */
		private float distanceToLineSegment(PSPoint pointP, PSPoint linePoint1, PSPoint linePoint2) {
			PSPoint lineV = new PSPoint(linePoint2.x - linePoint1.x, linePoint2.y - linePoint1.y);
			PSPoint pointV = new PSPoint(pointP.x - linePoint1.x, pointP.y - linePoint1.y);

			float d1 = dotProduct(pointV, lineV);
			float d2 = dotProduct(lineV, lineV);

			if (d1 <= 0) {
				return distance(pointP, linePoint1);
			} else if (d2 <= d1) {
				return distance(pointP, linePoint2);
			}

			float r = d1 / d2;
			PSPoint pointB = new PSPoint(linePoint1.x + r * lineV.x, linePoint1.y + r * lineV.y);
			return distance(pointP, pointB);
		}

		private float distance(PSPoint pointA, PSPoint pointB) {
			return (float) Math.sqrt(Math.pow(pointB.x - pointA.x, 2) + Math.pow(pointB.y - pointA.y, 2));
		}

		private float dotProduct(PSPoint pointA, PSPoint pointB) {
			return pointA.x * pointB.x + pointA.y * pointB.y;
		}

		/**
		 * The animated flag is ignored; postInvalidate queues a redraw and can be called from any
		 * thread.
		 */
		private void updatePresentState(boolean animated) {
			postInvalidate();
		}


		/**
		 * Maps original-image pixels to view coordinates by first scaling into displayImage
		 * pixels, then using the image view's mapping. The int casts can shift a point by up to
		 * one display pixel.
		 */
		private PSPoint transformPoint(PSPoint point) {
			float []coordinate = ImageViewUtil.getViewCoordinate(this,(int)(point.x * _imageScale),(int)(point.y * _imageScale));

			return new PSPoint(coordinate[0],coordinate[1]);
		}

		private PSRect transformPSRect(PSRect rect) {
			PSRect resultRect = new PSRect();

			resultRect.topLeft = transformPoint(rect.topLeft);
			resultRect.topRight = transformPoint(rect.topRight);
			resultRect.bottomLeft = transformPoint(rect.bottomLeft);
			resultRect.bottomRight = transformPoint(rect.bottomRight);

			return resultRect;
		}

		/**
		 * Reverse of transformPoint: view coordinates to displayImage pixels, then divided by
		 * _imageScale to get back to original pixels. For example, 0.48 turns 960 back into 2000.
		 */
		private PSPoint inverseTransformPoint(PSPoint point) {
			float []coordinate = ImageViewUtil.getBitmapCoordinate(this,(int)(point.x),(int)(point.y));

			PSPoint resultPoint = new PSPoint(coordinate[0],coordinate[1]);
			resultPoint.x = resultPoint.x / _imageScale;
			resultPoint.y = resultPoint.y / _imageScale;

			return  resultPoint;
		}

		private PSRect inverseTransformPSRect(PSRect rect) {
			PSRect resultRect = new PSRect();

			resultRect.topLeft = inverseTransformPoint(rect.topLeft);
			resultRect.topRight = inverseTransformPoint(rect.topRight);
			resultRect.bottomLeft = inverseTransformPoint(rect.bottomLeft);
			resultRect.bottomRight = inverseTransformPoint(rect.bottomRight);

			return resultRect;
		}

		/**
		 * Copies the four corners and puts each side handle at the midpoint of its edge; the
		 * animated flag is not used.
		 */
		private void updateLayerPositionByRect(PSRect rect, boolean animated) {
			cornerALayer.position.x = rect.topLeft.x;
			cornerALayer.position.y = rect.topLeft.y;

			cornerBLayer.position.x = rect.topRight.x;
			cornerBLayer.position.y = rect.topRight.y;

			cornerCLayer.position.x = rect.bottomLeft.x;
			cornerCLayer.position.y = rect.bottomLeft.y;

			cornerDLayer.position.x = rect.bottomRight.x;
			cornerDLayer.position.y = rect.bottomRight.y;

			leftSideLayer.position.x = (rect.topLeft.x + rect.bottomLeft.x) / 2.0f;
			leftSideLayer.position.y = (rect.topLeft.y + rect.bottomLeft.y) / 2.0f;

			topSideLayer.position.x = (rect.topLeft.x + rect.topRight.x) / 2.0f;
			topSideLayer.position.y = (rect.topLeft.y + rect.topRight.y) / 2.0f;

			rightSideLayer.position.x = (rect.topRight.x + rect.bottomRight.x) / 2.0f;
			rightSideLayer.position.y = (rect.topRight.y + rect.bottomRight.y) / 2.0f;

			bottomSideLayer.position.x = (rect.bottomLeft.x + rect.bottomRight.x) / 2.0f;
			bottomSideLayer.position.y = (rect.bottomLeft.y + rect.bottomRight.y) / 2.0f;
		}

		/**
		 * Takes a rect in original-image pixels, so it converts to view coordinates before moving
		 * the handles.
		 */
		private void showUserAdjustableRect(PSRect rect, boolean animated) {
			PSRect transformRect = transformPSRect(rect);
			updateLayerPositionByRect(transformRect, animated);
			updatePresentState(true);
			if (mActivity != null) {
				mActivity.onAdjustPageViewDidChangedSelectMode();
			}
		}

		/**
		 * Places the handles on the four corners of the full original image, through the same
		 * transform as a user rect.
		 */
		private void showFixToFitImage(boolean animated) {
			float w = (float) originalImage.getWidth();
			float h = (float) originalImage.getHeight();
			PSPoint topLeft = new PSPoint(0, 0);
			PSPoint topRight = new PSPoint(w, 0);
			PSPoint bottomRight = new PSPoint(w, h);
			PSPoint bottomLeft = new PSPoint(0, h);

			PSRect rect = PSRect.rectFromPoint(topLeft, topRight, bottomRight, bottomLeft);
			PSRect transformRect = transformPSRect(rect);
			updateLayerPositionByRect(transformRect, animated);
			if (mActivity != null) {
				mActivity.onAdjustPageViewDidChangedSelectMode();
			}
		}

		/**
		 * Brings the angle into [0, 360): -90 % 360 is -90, so 270 is used. Only for angles that
		 * are not multiples of 180 is a scale worked out from the on-screen image size, so the
		 * turned view fits. Example: image shown 1000x750 in a 1080x1920 view gives width = 1080 *
		 * 1000 / 750 = 1440, which is not above 1920, so scale = 1080 / 750 = 1.44.
		 */
		public void rotateTo(float degree, boolean animated) {
			degree = degree % 360.0f;
			if (degree < 0) {
				degree = degree + 360.0f;
			}

			float scale = 1.0f;
			float isExchageSide = Math.abs(degree % 180.0f);
			if (isExchageSide != 0.0f) {
				float[]topLeft = ImageViewUtil.getViewCoordinate(this,0.0f,0.0f);
				float[]bottomRight = ImageViewUtil.getViewCoordinate(this,displayImage.getWidth(),displayImage.getHeight());

				PSPoint topLeftPoint = new PSPoint(topLeft[0],topLeft[1]);
				PSPoint bottomRightPoint =  new PSPoint(bottomRight[0],bottomRight[1]);
				float dw = bottomRightPoint.x - topLeftPoint.x;
				float dh = bottomRightPoint.y - topLeftPoint.y;

				float selfWidth = pageAdjustView.getWidth();
				float selfHeight = pageAdjustView.getHeight();

				float width = selfWidth * dw / dh;
				if (width > selfHeight) {
					scale = selfHeight / dw;
				} else {
					scale = selfWidth / dh;
				}
			}

			// The animation has zero duration. User interaction is switched off until the end
			// action has stored the new angle and scale, so touches never see half-updated fields.
			if (animated) {
				PSGlobal.PS_DISABLE_USER_INTERACTION(mActivity);
				final float finalDegree = degree;
				final float finalScale = scale;
				pageAdjustView.animate().rotation(degree).scaleX(scale).scaleY(scale).setDuration(0).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
					@Override
					public void run() {
						_transformRotateDegree = finalDegree;
						_transformScale = finalScale;
						pageAdjustView.invalidate();
						PSGlobal.PS_ENABLE_USER_INTERACTION(mActivity);
					}
				}).start();
			} else {
				pageAdjustView.setScaleX(scale);
				pageAdjustView.setScaleY(scale);
				pageAdjustView.setRotation(degree);
				_transformRotateDegree = degree;
				_transformScale = scale;
				pageAdjustView.invalidate();
			}
		}

		/**
		 * Expects the page to have process info; the four points become the same objects as those
		 * in userSelectRect.
		 */
		private void loadDetectRectInfo() {
			PSDocumentProcessInfo documentProcessInfo = page.getDocumentProcessInfo();

			_selectMode = documentProcessInfo.fixToFitImage ? PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage
					: PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect;
			_transformRotateDegree = documentProcessInfo.userRotateDegree;
			_pointA = documentProcessInfo.userSelectRect.topLeft;
			_pointB = documentProcessInfo.userSelectRect.topRight;
			_pointC = documentProcessInfo.userSelectRect.bottomLeft;
			_pointD = documentProcessInfo.userSelectRect.bottomRight;
		}

		/**
		 * Returns false only when no image is loaded. Otherwise it sets the shown bitmap, starts
		 * or restores detection, and returns true.
		 */
		public boolean setPage() throws PSException {
			if (originalImage == null) {
				return false;
			}

			final int orginWidth = originalImage.getWidth();
			final int orginHeight = originalImage.getHeight();

			final int orginMaxSize = Math.max(orginWidth, orginHeight);
			int w = getWidth();
			int h = getHeight();
			int currentMaxSize = Math.max(w, h);
			// Before the first measure both sizes are 0, so 800 is used as the target instead.
			if (currentMaxSize == 0) {
				currentMaxSize = 800;
			}

			// The image is only ever scaled down: a 4000x3000 original in a 1080x1920 view is
			// resized against 1920, while a smaller original is shown as it is.
			if (currentMaxSize < orginMaxSize) {
				displayImage = PSImageUtil.resizeImage(originalImage, currentMaxSize, currentMaxSize);
			} else {
				displayImage = originalImage;
			}

			_imageScale = orginWidth > orginHeight ? (float) displayImage.getWidth() / orginWidth : (float) displayImage.getHeight() / orginHeight;
			setImageBitmap(displayImage);

			_isAlreadyDetectPageBorder = page.getDocumentProcessInfo() != null;     // kiem tra da region cho page nay hay chua
			// Stored info means detection already ran for this page, so the saved mode, angle and
			// corners are restored instead of detecting again.
			if (_isAlreadyDetectPageBorder) {
				loadDetectRectInfo();
				rotateTo(_transformRotateDegree, false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {    // run in the next loop so the overlay rect is fully updated
						// Both branches pass the current _selectMode back to setSelectMode, so
						// this re-applies it after the rotation above has been set.
						if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
							setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage, false);
						} else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
							setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect, false);
						}
					}
				}, 0);

				if (mActivity != null) {
					mActivity.onBorderDeteced();
				}
			} else {
				// Puts the handles on the full image while the task runs; they stay hidden because
				// the detection flag is still false.
				showFixToFitImage(false);
				PSDetectPageBorderTask detectPageBorderTask = new PSDetectPageBorderTask(page, originalImage, new PSDetectPageBorderTask.PSDetectPageBorderOperationListenner() {
					@Override
					public void onSucceed(PSDocumentProcessInfo processInfo) {
						// Set before setSelectMode so the next onDraw shows the overlay.
						_isAlreadyDetectPageBorder = true;
						loadDetectRectInfo();
						rotateTo(_transformRotateDegree, false);
						if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
							setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage, true);
						} else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
							setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect, true);
						}

						if (mActivity != null) {
							mActivity.onBorderDeteced();
						}
					}

					@Override
					public void onFailed(PSException e) {
						// Failure still reports onBorderDeteced so the host can carry on; the flag
						// stays false and no overlay is drawn.
						if (mActivity != null) {
							mActivity.onBorderDeteced();
						}
					}
				});
				detectPageBorderTask.go();
			}

			return true;
		}

		/**
		 * Adds 90 degrees to the current angle; the int cast drops any fraction, and rotateTo
		 * brings the result back into range.
		 */
		public void rotateRight(boolean animated) {
			float degree = _transformRotateDegree + 90.0f;
			rotateTo((int) degree, animated);
		}

		public void rotateLeft(boolean animated) {
			float degree = _transformRotateDegree - 90.0f;
			rotateTo((int) degree, animated);
		}


		/**
		 * Stores the mode and moves the handles: either to the full image or to the stored corners
		 * _pointA to _pointD.
		 */
		private void setSelectMode(PSGlobal.PSPageAdjustViewSelectMode selectMode, boolean animated) {
			_selectMode = selectMode;
			if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
				showFixToFitImage(animated);
				updatePresentState(false);
			} else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
				PSRect rect = PSRect.rectFromPoint(_pointA, _pointB, _pointC, _pointD);
				showUserAdjustableRect(rect, animated);
				updatePresentState(false);
			}
		}

		/**
		 * When switching to the adjustable rect, the stored corners are shown and then read back
		 * through saveLayerPoint, so they pass through both int-truncating transforms.
		 */
		public void toggleSelectMode(boolean animated) {
			if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
				_selectMode = PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect;
				PSRect rect = PSRect.rectFromPoint(_pointA, _pointB, _pointC, _pointD);
				showUserAdjustableRect(rect, animated);
				saveLayerPoint();
			} else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
				setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage, animated);
			}
		}

		public PSGlobal.PSPageAdjustViewSelectMode selectMode() {
			return _selectMode;
		}

		/**
		 * Returns false without changes when the page has no process info, for example while
		 * detection is still running or after it failed.
		 */
		public boolean save() {
			PSDocumentProcessInfo documentProcessInfo = page.getDocumentProcessInfo();
			if (documentProcessInfo == null) {
				return false;
			}

			documentProcessInfo.fixToFitImage = _selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage;

			// transform goc quay
			float temp = (int)_transformRotateDegree % 360;
			temp = temp < 0 ?  temp+360 : temp;
			documentProcessInfo.userRotateDegree = temp;



			// neu khong phai che do crop all image, luu lai user select areas
			if (documentProcessInfo.fixToFitImage == false) {
				// The corners stay null until loadDetectRectInfo or saveLayerPoint has run, so
				// nothing is written to the rect in that case.
				if (_pointA != null && _pointB != null && _pointC != null && _pointD != null) {
					PSRect selectRect = PSRect.rectFromPoint(_pointA, _pointB, _pointC, _pointD);
					documentProcessInfo.userSelectRect.topLeft = selectRect.topLeft;
					documentProcessInfo.userSelectRect.topRight = selectRect.topRight;
					documentProcessInfo.userSelectRect.bottomLeft = selectRect.bottomLeft;
					documentProcessInfo.userSelectRect.bottomRight = selectRect.bottomRight;
				}
			}

			return true;
		}

		private float distancePoint(PSPoint point1, PSPoint point2) {
			return (float) Math.sqrt(
					Math.pow(point1.x - point2.x, 2)
							+ Math.pow(point1.y - point2.y, 2));
		}

		/**
		 * Always returns the nearest of the eight handles, however far away the touch is, so it
		 * never returns null. Equal distances keep the earlier one in the list. Sorting by y picks
		 * the two upper corners, and the swap puts the one with the larger x first.
		 */
		private PSLayer tappedLayerAtPoint(PSPoint point) {
			PSLayer resultLayer = leftSideLayer;

			ArrayList<PSLayer> cornnerLayers = new ArrayList<PSLayer>();
			cornnerLayers.add(cornerALayer);
			cornnerLayers.add(cornerBLayer);
			cornnerLayers.add(cornerCLayer);
			cornnerLayers.add(cornerDLayer);
			Collections.sort(cornnerLayers, new Comparator<PSLayer>() {
				public int compare(PSLayer o1, PSLayer o2) {
					// The difference is truncated to int, so corners less than one pixel apart in
					// y compare as equal.
					return (int) (o1.position.y - o2.position.y);
				}
			});

			PSLayer top1Layer = cornnerLayers.get(0);
			PSLayer top2Layer = cornnerLayers.get(1);
			PSLayer bottom1Layer = cornnerLayers.get(2);
			PSLayer bottom2Layer = cornnerLayers.get(3);
			if (top1Layer.position.x < top2Layer.position.x) {
				PSLayer tmpLayer = top1Layer;
				top1Layer = top2Layer;
				top2Layer = tmpLayer;
			}

			if (bottom1Layer.position.x < bottom2Layer.position.x) {
				PSLayer tmpLayer = bottom1Layer;
				bottom1Layer = bottom2Layer;
				bottom2Layer = tmpLayer;
			}

			float distance = 999999.0f;
			ArrayList<PSLayer> layers = new ArrayList<PSLayer>();
			layers.add(leftSideLayer);
			layers.add(topSideLayer);
			layers.add(rightSideLayer);
			layers.add(bottomSideLayer);
			layers.add(bottom1Layer);
			layers.add(bottom2Layer);
			layers.add(top1Layer);
			layers.add(top2Layer);

			for (PSLayer tmpLayer : layers) {
				float dis = distancePoint(point, tmpLayer.position);
				if (dis < distance) {
					distance = dis;
					resultLayer = tmpLayer;
				}
			}

			return resultLayer;
		}

		/**
		 * For a side drag, works out which corner is where on screen and the line through each
		 * edge once, at touch start; touchesMoved then builds on these.
		 */
		private void touchesBegan(MotionEvent event) {
			_touchBeginPoint = new PSPoint(event.getX(), event.getY());
			_activeCornerLayer = tappedLayerAtPoint(_touchBeginPoint);

			if (_activeCornerLayer != null) {
				deltaX = _activeCornerLayer.position.x - _touchBeginPoint.x;
				deltaY = _activeCornerLayer.position.y - _touchBeginPoint.y;
				
				if (_activeCornerLayer == cornerALayer || 
						_activeCornerLayer == cornerBLayer || 
						_activeCornerLayer == cornerCLayer || 
						_activeCornerLayer == cornerDLayer) {

				} else {
					ArrayList<PSLayer> tempArray = new ArrayList<PSLayer>();
					tempArray.add(cornerALayer);
					tempArray.add(cornerBLayer);
					tempArray.add(cornerCLayer);
					tempArray.add(cornerDLayer);

					Collections.sort(tempArray, new Comparator<PSLayer>() {
						public int compare(PSLayer o1, PSLayer o2) {
							return (int)(o1.position.y - o2.position.y);
						}
					});

					PSLayer t1 = tempArray.get(0);
					PSLayer t2 = tempArray.get(1);
					PSLayer b1 = tempArray.get(2);
					PSLayer b2 = tempArray.get(3);


					if (t1.position.x < t2.position.x) {
						topLeftLayer = t1;
						topRightLayer = t2;
					} else {
						topLeftLayer = t2;
						topRightLayer = t1;
					}

					if (b1.position.x < b2.position.x) {
						bottomLeftLayer = b1;
						bottomRightLayer = b2;
					} else {
						bottomLeftLayer = b2;
						bottomRightLayer = b1;
					}

					// Copies are needed because the drag replaces or changes the layers'
					// positions, and each move must start from where the corners were at touch
					// down.
					oldTopLeftPoint = topLeftLayer.position.clone();
					oldTopRightPoint = topRightLayer.position.clone();
					oldBottomLeftPoint =	bottomLeftLayer.position.clone();
					oldBottomRightPoint = bottomRightLayer.position.clone();

					MathUtil.lineToCartesianLineEquation(topLeftLayer.position, topRightLayer.position, topLineCartesian);
					MathUtil.lineToCartesianLineEquation(bottomLeftLayer.position, bottomRightLayer.position, bottomLineCartesian);
					MathUtil.lineToCartesianLineEquation(topLeftLayer.position, bottomLeftLayer.position, leftLineCartesian);
					MathUtil.lineToCartesianLineEquation(topRightLayer.position, bottomRightLayer.position, rightLineCartesian);
				}
			}
		}

		/**
		 * A corner drag follows the finger. A side drag slides the side's two end points along the
		 * neighbouring edges by the total finger offset, may snap the side to a nearby detected
		 * line, then places the two corners where the new side meets its neighbours.
		 */
		private void touchesMoved(MotionEvent event) {
			if (_activeCornerLayer != null) {
				PSPoint currentPoint = new PSPoint(event.getX(), event.getY());
				// While detection runs, or after it failed, there is no process info and so no
				// detected line to snap to.
				PSDocumentProcessInfo processInfo = page.getDocumentProcessInfo();
				// Used when there is no process info, so the snap loops below run zero times.
				List<PSLine> noLines = Collections.emptyList();

				float dx = currentPoint.x - _touchBeginPoint.x;
				float dy = currentPoint.y - _touchBeginPoint.y;


				if (_activeCornerLayer == cornerALayer || 
						_activeCornerLayer == cornerBLayer || 
						_activeCornerLayer == cornerCLayer || 
						_activeCornerLayer == cornerDLayer) {
					// Adds the offset saved at touch down, so the corner keeps its position
					// relative to the finger.
					_activeCornerLayer.position.x = currentPoint.x + deltaX ;
					_activeCornerLayer.position.y = currentPoint.y + deltaY ;
				}

				else if (_activeCornerLayer == leftSideLayer || _activeCornerLayer == rightSideLayer) {
					if (_activeCornerLayer == leftSideLayer) {
						// The end points are moved horizontally by dx and kept on the top and
						// bottom edges by solving those edges for y.
						float x = oldTopLeftPoint.x + dx;
						float y = MathUtil.cartesianEquationGetY(topLineCartesian, x);
						float xx = oldBottomLeftPoint.x+ dx;
						float yy = MathUtil.cartesianEquationGetY(bottomLineCartesian, xx);
						PSPoint p1 = new PSPoint(x, y);
						PSPoint p2 = new PSPoint(xx, yy);

						PSPoint mP = new PSPoint((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f);

						//snap magnetic
						List<PSLine> arr = processInfo != null ? processInfo.leftLines : noLines;
						// Detected lines are stored in image pixels and mapped to view coordinates
						// here. Every line within DISTANCE_SNAP of the side's midpoint replaces
						// p2, so the last match in the list wins.
						for(int i = 0; i < arr.size(); i++){
							PSLine line = arr.get(i);
							PSPoint lp1 = transformPoint(line.p1);
							PSPoint lp2 = transformPoint(line.p2);
							float d = distanceToLineSegment(mP, lp1, lp2);
							if(d <= DISTANCE_SNAP){
								p2 = lp2;
							}
						}

						MathUtil.lineToCartesianLineEquation(new PSPoint(p1.x, p1.y), new PSPoint(p2.x, p2.y), leftLineCartesian);

						// reassign points
						PSPoint point1 = new PSPoint(0, 0);
						PSPoint point2 = new PSPoint(0, 0);

						// When intersectPoint returns false, the corner keeps its previous
						// position.
						if (MathUtil.intersectPoint(leftLineCartesian, topLineCartesian, point1)) {
							topLeftLayer.position = new PSPoint(point1.x, point1.y);
						}

						if (MathUtil.intersectPoint(leftLineCartesian, bottomLineCartesian, point2)) {
							bottomLeftLayer.position = new PSPoint(point2.x, point2.y);
						}
					} else if (_activeCornerLayer == rightSideLayer) {
						// The right side solves the top and bottom edges for y directly from their
						// first two coefficients.
						float x = oldTopRightPoint.x+dx;
						float y = topLineCartesian[0] * x + topLineCartesian[1];

						float xx = oldBottomRightPoint.x +dx;
						float yy = bottomLineCartesian[0] * xx + bottomLineCartesian[1];

						PSPoint p1 = new PSPoint(x, y);
						PSPoint p2 = new PSPoint(xx, yy);

						PSPoint mP = new PSPoint((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f);

						// snap magnetic
						List<PSLine> arr = processInfo != null ? processInfo.rightLines : noLines;
						for(int i = 0; i < arr.size(); i++){
							PSLine line = arr.get(i);
							PSPoint lp1 = transformPoint(line.p1);
							PSPoint lp2 = transformPoint(line.p2);
							float d = distanceToLineSegment(mP, lp1, lp2);
							// The first line in range replaces both end points and ends the
							// search.
							if(d <= DISTANCE_SNAP){
								p1 = lp1;
								p2 = lp2;
								break;
							}
						}

						MathUtil.lineToCartesianLineEquation(new PSPoint(p1.x, p1.y), new PSPoint(p2.x, p2.y), rightLineCartesian);

						// reassign points
						PSPoint point1 = new PSPoint();
						PSPoint point2 = new PSPoint();

						if (MathUtil.intersectPoint(rightLineCartesian, topLineCartesian, point1)) {
							topRightLayer.position = new PSPoint(point1.x, point1.y);
						}

						if (MathUtil.intersectPoint(rightLineCartesian, bottomLineCartesian, point2)) {
							bottomRightLayer.position = new PSPoint(point2.x, point2.y);
						}
					}
				} else if (_activeCornerLayer == topSideLayer || _activeCornerLayer == bottomSideLayer) {
					if (_activeCornerLayer == topSideLayer) {
						// For horizontal sides the names are swapped: x and y hold new y values
						// and xx and yy hold the matching x values found on the left and right
						// edges.
						float x = oldTopLeftPoint.y + dy;
						float xx = MathUtil.cartesianEquationGetX(leftLineCartesian, x);
						float y = oldTopRightPoint.y + dy;
						float yy = MathUtil.cartesianEquationGetX(rightLineCartesian, y);
						PSPoint p1 = new PSPoint(xx, x);
						PSPoint p2 = new PSPoint(yy, y);


						PSPoint mP = new PSPoint((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f);

						// snap magnetic
						List<PSLine> arr = processInfo != null ? processInfo.topLines : noLines;
						for(int i = 0; i < arr.size(); i++){
							PSLine line = arr.get(i);
							PSPoint lp1 = transformPoint(line.p1);
							PSPoint lp2 = transformPoint(line.p2);
							float d = distanceToLineSegment(mP, lp1, lp2);
							if(d <= DISTANCE_SNAP) {
								p2 = lp2;
							}
						}

						MathUtil.lineToCartesianLineEquation(new PSPoint(p1.x, p1.y), new PSPoint(p2.x, p2.y), topLineCartesian);

						// reassign points
						PSPoint point1 = new PSPoint();
						PSPoint point2 = new PSPoint();

						if (MathUtil.intersectPoint(leftLineCartesian, topLineCartesian, point1)) {
							topLeftLayer.position = new PSPoint(point1.x, point1.y);
						}

						if (MathUtil.intersectPoint(rightLineCartesian, topLineCartesian, point2)) {
							topRightLayer.position = new PSPoint(point2.x, point2.y);
						}
					} else if (_activeCornerLayer == bottomSideLayer) {
						// Same as the top side, but starting from the bottom corners and the
						// bottom edge.
						float x = oldBottomLeftPoint.y + dy;
						float xx = MathUtil.cartesianEquationGetX(leftLineCartesian, x);
						float y = oldBottomRightPoint.y + dy;
						float yy = MathUtil.cartesianEquationGetX(rightLineCartesian, y);
						PSPoint p1 = new PSPoint(xx, x);
						PSPoint p2 = new PSPoint(yy, y);

						PSPoint mP = new PSPoint((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f);

						// snap magnetic
						List<PSLine> arr = processInfo != null ? processInfo.bottomLines : noLines;
						for(int i = 0; i < arr.size(); i++){
							PSLine line = arr.get(i);
							PSPoint lp1 = transformPoint(line.p1);
							PSPoint lp2 = transformPoint(line.p2);
							float d = distanceToLineSegment(mP, lp1, lp2);
							if(d <= DISTANCE_SNAP){
								p2 = lp2;
							}
						}
						MathUtil.lineToCartesianLineEquation(new PSPoint(p1.x, p1.y), new PSPoint(p2.x, p2.y), bottomLineCartesian);

						// reassign points
						PSPoint point1 = new PSPoint();
						PSPoint point2 = new PSPoint();

						if (MathUtil.intersectPoint(leftLineCartesian, bottomLineCartesian, point1)) {
							bottomLeftLayer.position = new PSPoint(point1.x, point1.y);
						}

						if (MathUtil.intersectPoint(rightLineCartesian, bottomLineCartesian, point2)) {
							bottomRightLayer.position = new PSPoint(point2.x, point2.y);
						}
					}
				}

				// Side midpoints are worked out again from all four corners after every move,
				// whichever handle was dragged.
				PSRect rect = PSRect.rectFromPoint(cornerALayer.position, cornerBLayer.position, cornerCLayer.position, cornerDLayer.position);

				leftSideLayer.position.x = (rect.topLeft.x + rect.bottomLeft.x) / 2.0f;
				leftSideLayer.position.y = (rect.topLeft.y + rect.bottomLeft.y) / 2.0f;

				topSideLayer.position.x = (rect.topLeft.x + rect.topRight.x) / 2.0f;
				topSideLayer.position.y = (rect.topLeft.y + rect.topRight.y) / 2.0f;

				rightSideLayer.position.x = (rect.topRight.x + rect.bottomRight.x) / 2.0f;
				rightSideLayer.position.y = (rect.topRight.y + rect.bottomRight.y) / 2.0f;

				bottomSideLayer.position.x = (rect.bottomLeft.x + rect.bottomRight.x) / 2.0f;
				bottomSideLayer.position.y = (rect.bottomLeft.y + rect.bottomRight.y) / 2.0f;

				postInvalidate();
			}
		}

		/**
		 * Converts the on-screen corners back to original-image pixels; these are the values that
		 * save and setSelectMode use.
		 */
		private void saveLayerPoint() {
			_pointA = inverseTransformPoint(cornerALayer.position);
			_pointB = inverseTransformPoint(cornerBLayer.position);
			_pointC = inverseTransformPoint(cornerCLayer.position);
			_pointD = inverseTransformPoint(cornerDLayer.position);
		}

		/**
		 * Any change of position between touch down and touch up switches to the adjustable rect
		 * and tells the host; a tap in place keeps the current mode.
		 */
		private void touchesEnded(MotionEvent event) {
			_activeCornerLayer = null;
			saveLayerPoint();

			if (!_touchBeginPoint.equals(new PSPoint(event.getX(), event.getY()))) {
				_selectMode = PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect;
				if (mActivity != null) {
					mActivity.onAdjustPageViewDidChangedSelectMode();
				}
			}
		}

		/**
		 * Handled the same as touch up, so a cancelled drag still keeps the corners where they
		 * were left.
		 */
		private void touchesCancelled(MotionEvent event) {
			_activeCornerLayer = null;
			saveLayerPoint();

			if (!_touchBeginPoint.equals(new PSPoint(event.getX(), event.getY()))) {
				_selectMode = PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect;
				if (mActivity != null) {
					mActivity.onAdjustPageViewDidChangedSelectMode();
				}
			}
		}

		private Paint currentDraw;
		private Paint currentFill;

		private Matrix matrix;
		private PointF touchPos;
		private Paint paint;
		private BitmapShader shader;
		private boolean zooming;

		/**
		 * Lens radius and crosshair length in pixels, computed when this view is created.
		 */
		private float  magnifyCenterWidth = PSUnitUtil.convertDpToPixel(120, ctx);
		private float magnifyingRadius = PSUnitUtil.convertDpToPixel(60, ctx);
		private Paint magnifingBorderPaint;
		private Paint magnifingCenterPaint;



		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The magnifier's source is a snapshot of this view, taken on the first frame of a
			// gesture while bitmap is null. That frame draws no overlay; invalidate asks for the
			// next frame, which does. The snapshot is cleared only in onDestroy and when the view is
			// made again, so later gestures on this view reuse it.
			if (zooming && bitmap == null) {
				// Uses the drawing cache so the lens shows exactly what the view draws, including
				// its scale and rotation.
				buildDrawingCache();

				bitmap = getDrawingCache();
				shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				paint = new Paint();
				paint.setShader(shader);
				invalidate();

			} else if (_isAlreadyDetectPageBorder) {
				// With a view scale of 1.44, a 2 dp stroke is drawn at 2 / 1.44 so it still looks
				// 2 dp wide after scaling; the radii and sizes below are divided the same way.
				currentDraw.setStrokeWidth(BORDER_LINE_WIDTH / _transformScale);

				path.reset();
				path.moveTo(cornerALayer.position.x, cornerALayer.position.y);
				path.lineTo(cornerBLayer.position.x, cornerBLayer.position.y);
				path.lineTo(cornerDLayer.position.x, cornerDLayer.position.y);
				path.lineTo(cornerCLayer.position.x, cornerCLayer.position.y);
				path.close();

				canvas.drawPath(path, currentDraw);

				canvas.drawLine(cornerALayer.position.x, cornerALayer.position.y, cornerBLayer.position.x, cornerBLayer.position.y, currentDraw);
				canvas.drawLine(cornerBLayer.position.x, cornerBLayer.position.y, cornerDLayer.position.x, cornerDLayer.position.y, currentDraw);
				canvas.drawLine(cornerDLayer.position.x, cornerDLayer.position.y, cornerCLayer.position.x, cornerCLayer.position.y, currentDraw);
				canvas.drawLine(cornerCLayer.position.x, cornerCLayer.position.y, cornerALayer.position.x, cornerALayer.position.y, currentDraw);

				// fill cricle
				float cornerRadius = CORNNER_WIDTH / _transformScale;
				float h = RESIZE_BORDER_WIDTH/ _transformScale;

				canvas.drawCircle(cornerALayer.position.x, cornerALayer.position.y, cornerRadius, currentFill);
				canvas.drawCircle(cornerBLayer.position.x, cornerBLayer.position.y, cornerRadius, currentFill);
				canvas.drawCircle(cornerCLayer.position.x, cornerCLayer.position.y, cornerRadius, currentFill);
				canvas.drawCircle(cornerDLayer.position.x, cornerDLayer.position.y, cornerRadius, currentFill);
				//stroke circle
				canvas.drawCircle(cornerALayer.position.x, cornerALayer.position.y, cornerRadius, currentDraw);
				canvas.drawCircle(cornerBLayer.position.x, cornerBLayer.position.y, cornerRadius, currentDraw);
				canvas.drawCircle(cornerCLayer.position.x, cornerCLayer.position.y, cornerRadius, currentDraw);
				canvas.drawCircle(cornerDLayer.position.x, cornerDLayer.position.y, cornerRadius, currentDraw);

				//Fill rect
				canvas.drawRect(leftSideLayer.position.x -  h, leftSideLayer.position.y  - h, leftSideLayer.position.x + h, leftSideLayer.position.y + h, currentFill);
				canvas.drawRect(topSideLayer.position.x -  h, topSideLayer.position.y  - h, topSideLayer.position.x + h, topSideLayer.position.y + h, currentFill);
				canvas.drawRect(rightSideLayer.position.x -  h, rightSideLayer.position.y  - h, rightSideLayer.position.x + h, rightSideLayer.position.y + h, currentFill);
				canvas.drawRect(bottomSideLayer.position.x -  h, bottomSideLayer.position.y  - h, bottomSideLayer.position.x + h, bottomSideLayer.position.y + h, currentFill);
				//stroke rect
				canvas.drawRect(leftSideLayer.position.x -  h, leftSideLayer.position.y  - h, leftSideLayer.position.x + h, leftSideLayer.position.y + h, currentDraw);
				canvas.drawRect(topSideLayer.position.x -  h, topSideLayer.position.y  - h, topSideLayer.position.x + h, topSideLayer.position.y + h, currentDraw);
				canvas.drawRect(rightSideLayer.position.x -  h, rightSideLayer.position.y  - h, rightSideLayer.position.x + h, rightSideLayer.position.y + h, currentDraw);
				canvas.drawRect(bottomSideLayer.position.x -  h, bottomSideLayer.position.y  - h, bottomSideLayer.position.x + h, bottomSideLayer.position.y + h, currentDraw);

				//draw magnifing lens
				if (_activeCornerLayer == cornerALayer || _activeCornerLayer == cornerBLayer ||
						_activeCornerLayer == cornerCLayer || _activeCornerLayer == cornerDLayer) {
					float x = _activeCornerLayer.position.x;
					float y = _activeCornerLayer.position.y;

					// draw border magnifing.
					float circleX = 0.0f;
					float circleY = 0.0f;

					float selfWidth = getWidth();
					float selfHeight = getHeight();

					// The lens is kept at least its radius, plus the crosshair stroke and 5
					// pixels, away from the image edge so it is drawn whole.
					final float LENS_CIRCLE_RADIUS = magnifyingRadius + MANIFING_CENTER_STROKE_WIDTH + 5;
					float padding = LENS_CIRCLE_RADIUS/_transformScale;
					magnifingBorderPaint.setStrokeWidth(MANIFING_BORDER_STROKE_WIDTH / _transformScale);
					magnifingCenterPaint.setStrokeWidth(MANIFING_CENTER_STROKE_WIDTH / _transformScale);

					// Angles other than 0 and 180 swap the image's width and height on screen, so
					// the lens is placed from the image's bounds in view coordinates instead of
					// the view's own size.
					int rotation = Math.round(_transformRotateDegree) % 360;
					if (rotation != 0 && rotation != 180) {
						float[]topLeft = ImageViewUtil.getViewCoordinate(this,0.0f,0.0f);
						float[]bottomRight = ImageViewUtil.getViewCoordinate(this,displayImage.getWidth(),displayImage.getHeight());

						PSPoint topLeftPoint = new PSPoint(topLeft[0],topLeft[1]);
						PSPoint bottomRightPoint =  new PSPoint(bottomRight[0],bottomRight[1]);

						if (rotation == 90) {
							circleX = topLeftPoint.x + padding;
						} else {
							circleX = bottomRightPoint.x - padding;
						}

						// In this case the lens goes on the opposite half from the finger, so it
						// does not sit under it.
						if (touchPos.y > selfHeight / 2) {
							circleY = topLeftPoint.y + padding;
						} else {
							circleY = bottomRightPoint.y - padding;
						}
					} else {
						// In this branch rotation is 0 or 180, so the lens goes on the top edge at
						// 0 and the bottom edge at 180.
						if (rotation == 0) {
							circleY = padding;
						} else {
							circleY = selfHeight - padding;
						}

						if (touchPos.x > selfWidth / 2) {
							circleX = padding;
						} else {
							circleX = selfWidth - padding;
						}
					}

					// draw magnifing gesture
					matrix.reset();
					matrix.postScale(1.5f, 1.5f, x , y);
					matrix.postTranslate(circleX - x, circleY - y);
					paint.getShader().setLocalMatrix(matrix);

					// The shader fills the circle with the enlarged snapshot, and the border is
					// drawn on top of it.
					canvas.drawCircle(circleX, circleY, magnifyingRadius /_transformScale, paint);
					canvas.drawCircle(circleX, circleY, magnifyingRadius/_transformScale, magnifingBorderPaint);

					// Half the crosshair length, scaled down like the strokes.
					final float STOCK_WIDTH = magnifyCenterWidth /_transformScale/2.0f;
					canvas.drawLine(circleX - STOCK_WIDTH, circleY, circleX + STOCK_WIDTH, circleY, magnifingCenterPaint);
					canvas.drawLine(circleX, circleY - STOCK_WIDTH, circleX, circleY + STOCK_WIDTH, magnifingCenterPaint);
				}
			}
		}

		/**
		 * Reused for each frame; onDraw resets it before building the outline.
		 */
		Path path = new Path();




	}
}

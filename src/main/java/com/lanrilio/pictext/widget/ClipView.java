/*
 * Draws a background bitmap stretched to the view with a stack of PicTextItem layers over it, and
 * turns touches into layer edits. On ACTION_DOWN it picks a corner icon of the selected layer or
 * the topmost layer under the finger and saves that layer's matrix. ACTION_MOVE then rebuilds the
 * matrix from that saved state for drags, pinches or icon resizing, and ACTION_UP performs
 * reorder, delete or hold-to-duplicate. After setPathDefining(true), touches instead record a
 * freehand stroke into the selected layer's path. Layers can also be rendered at the bitmap's
 * resolution, saved to external storage, or written to and read from JSON.
 */
package com.lanrilio.pictext.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanrilio.pictext.MainFragment;
import com.lanrilio.pictext.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClipView extends ImageView {
    /**
     * Stroke recorded in path-defining mode; it is the active item's own Path object, so segments
     * added here belong to that item.
     */
    private Path path;
    /**
     * Flat x,y list of the stroke's sampled points, the same list object as the active item's
     * pathPoints.
     */
    private ArrayList<Float> pathPoints;
    /**
     * Last kept stroke sample, used as the control point of the next quadTo segment and as the
     * reference for the minimum-distance check.
     */
    private float lastPathX;
    private float lastPathY;
    /**
     * True from setPathDefining(true) until the next ACTION_UP clears it; while set, touches draw
     * a stroke instead of transforming layers.
     */
    private boolean pathDefining;
    /**
     * Layers in drawing order: index 0 is drawn first and lies at the bottom, the last one is on
     * top, and hit tests search from the end.
     */
    private List<PicTextItem> items = new ArrayList<>();
    /**
     * Position of the first pointer at ACTION_DOWN; drag offsets, icon hit tests and layer lookup
     * measure from it, and addText places new text there.
     */
    private float downX = 0, downY = 0;
    private long lastTapTime = 0;        // 记录上一次点击的时间
    /**
     * Gesture start size, either the finger span for a pinch or the pivot-to-finger distance for
     * the resize icon; the current size divided by it is the scale factor.
     */
    private float startScale = 1;
    /**
     * Gesture start angle in degrees; each move rotates by the current angle minus this.
     */
    private float startAngle = 0;
    /**
     * Fixed point for scaling and rotating: the finger midpoint for a pinch, the item's mapped
     * centre for the resize icon.
     */
    private PointF pivot;
    private TouchMode touchMode = TouchMode.NONE;
    private PicTextItem activeItem;         // 当前选中的图层
    private ClipItemSelectListener clipItemListener;
    private Paint borderPaint = new Paint();
    private Matrix scratchMatrix;
    /**
     * Active item's matrix at gesture start; each move resets workMatrix to it and reapplies the
     * whole change since the start, so rounding does not build up across events.
     */
    private Matrix startMatrix;
    private Matrix workMatrix;
    /**
     * When true the active item's outline is still drawn but its four corner icons are hidden;
     * each ACTION_DOWN outside path mode sets it back to false.
     */
    private boolean inEditMode = false;
    private RectF bounds;
    /**
     * Background image; onDraw stretches it to the view, while renderBitmap and saveImage work at
     * its own pixel size and so need it set.
     */
    private Bitmap bitmap;
    /**
     * Host fragment whose activity supplies display metrics and assets; toJson and loadFromJson
     * need it attached to an activity.
     */
    public MainFragment fragment;

    private Bitmap deleteIcon;      // 删除图标
    private Bitmap resizeIcon;      // 旋转/缩放图标
    private Bitmap moveUpIcon;     // 层次上移
    private Bitmap moveDownIcon;     // 层次下移
    /**
     * Hit radius around each corner for the control icons, half the average side of the delete
     * icon.
     */
    private float iconRadius;       // 触发范围

    public ClipView(Context context) {
        this(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here. The border paint is black at alpha 160, the four
     * icons are decoded once from resources, and the view is given a software layer so its drawing
     * runs through the software pipeline.
     */
    public ClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setAlpha(160);

        scratchMatrix = new Matrix();
        startMatrix = new Matrix();
        workMatrix = new Matrix();

        bounds = new RectF();

        deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_delete);
        resizeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_resize);
        moveDownIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_move_down);
        moveUpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_move_up);

        // The sum is an int, so the division truncates; e.g. a 48x48 icon gives (48+48)/4 = 24 px.
        iconRadius = (deleteIcon.getWidth() + deleteIcon.getHeight()) / 4;

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background fills the whole view regardless of aspect ratio and is drawn before any
        // layer.
        if (bitmap != null)
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, getWidth(), getHeight()), null);

        for (int i = 0; i < items.size(); i++) {
            PicTextItem layer = items.get(i);
            if (layer != null)
                layer.draw(canvas);
        }
        // The selected layer gets an outline through its four transformed corners; corners 1 and 4
        // are diagonal, so the lines are 1-2, 1-3, 2-4 and 4-3.
        if (activeItem != null) {
            float pts[] = getCornerPoints(activeItem);
            float x1 = pts[0];
            float y1 = pts[1];
            float x2 = pts[2];
            float y2 = pts[3];
            float x3 = pts[4];
            float y3 = pts[5];
            float x4 = pts[6];
            float y4 = pts[7];

            canvas.drawLine(x1, y1, x2, y2, borderPaint);
            canvas.drawLine(x1, y1, x3, y3, borderPaint);
            canvas.drawLine(x2, y2, x4, y4, borderPaint);
            canvas.drawLine(x4, y4, x3, y3, borderPaint);

            if (!inEditMode) {
                // Icon centres sit on the corners, in the same corner order that hitTestIcon maps
                // to MOVE_UP, DELETE, MOVE_DOWN and ZOOM_WITH_ICON.
                canvas.drawBitmap(moveUpIcon, x1 - (moveUpIcon.getWidth() / 2), y1 - (moveUpIcon.getHeight() / 2), null);
                canvas.drawBitmap(deleteIcon, x2 - (deleteIcon.getWidth() / 2), y2 - (deleteIcon.getHeight() / 2), null);
                canvas.drawBitmap(moveDownIcon, x3 - (moveDownIcon.getWidth() / 2), y3 - (moveDownIcon.getHeight() / 2), null);
                canvas.drawBitmap(resizeIcon, x4 - (resizeIcon.getWidth() / 2), y4 - (resizeIcon.getHeight() / 2), null);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The layout rectangle, in parent coordinates, is copied only when it changes.
        if (changed) {
            bounds.left = left;
            bounds.top = top;
            bounds.right = right;
            bounds.bottom = bottom;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * 计算两点之间的中心点
     *
     * @param event
     * @return
     */
    private PointF midpoint(MotionEvent event) {
        // Uses only pointers 0 and 1, so the event must carry at least two pointers.
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        return new PointF(x, y);
    }

    /**
     * 计算两个触屏点之间的角度值
     *
     * @param event
     * @return
     */
    private float rotationAngle(MotionEvent event) {
        // Angle of the line from pointer 1 to pointer 0 in degrees, in (-180, 180]; only
        // differences are used, and a wrap across ±180 changes the difference by 360, which is the
        // same rotation.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * 两指的距离
     *
     * @param event
     * @return
     */
    private float spanDistance(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1; the current span over the span at
        // pointer-down gives the pinch scale.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 判断一个点是否存在于一个图层上
     *
     * @param clipItem
     * @param x
     * @param y
     * @return
     */
    private boolean containsPoint(PicTextItem clipItem, float x, float y) {
        // Maps the touch point back through the inverse of the item's matrix into untransformed
        // space and tests it against the untransformed bounds, so rotated or scaled items are hit
        // by their real outline. E.g. with scale 2 then a move of (100,0), touch (180,20) maps to
        // (40,10).
        Matrix mappingMatrix = new Matrix();
        clipItem.getMatrix().invert(mappingMatrix);
        float pts[] = {x, y};
        mappingMatrix.mapPoints(pts);
        return clipItem.getBounds().contains(pts[0], pts[1]);
    }

    /**
     * 计算两点之间的角度
     *
     * @param x
     * @param y
     * @return
     */
    private float angleBetween(float cx, float cy, float x, float y) {

        // Angle from the touch point towards the centre (cx - x, cy - y) in degrees; only changes
        // between calls with the same pivot matter.
        float dx = cx - x;
        float dy = cy - y;

        double rad = Math.atan2(dy, dx);
        float angle = (float) Math.toDegrees(rad);

        return angle;
    }

    /**
     * 计算两点之间的距离
     *
     * @param x
     * @param y
     * @return
     */
    private float distance(float cx, float cy, float x, float y) {
        // Used with the pivot to measure how far the finger on the resize icon is from the item
        // centre.
        double dx = cx - x;
        double dy = cy - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 当前图层变换后的中心点
     *
     * @return
     */
    private PointF getCenter() {
        // Needs an active item; it is called only after hitTestIcon found one.
        return activeItem.getMappedCenter();
    }

    /**
     * 检测按下点命中的控制图标
     *
     * @return
     */
    private TouchMode hitTestIcon() {
        // Checks corners from 3 down to 0 and returns the first whose squared distance from the
        // down point is below iconRadius squared, so overlapping circles favour the resize corner.
        // E.g. radius 24 gives 576, and a touch 20 px right and 10 px below a corner (400+100=500)
        // hits it.
        if (activeItem != null) {
            float[] pts = getCornerPoints(activeItem);
            float dist = iconRadius * iconRadius;
            for (int i = 3; i >= 0; i--) {
                float x = downX - pts[i * 2];
                float y = downY - pts[i * 2 + 1];
                if (x * x + y * y < dist) {
                    if (i == 0) {
                        return TouchMode.MOVE_UP;
                    } else if (i == 1) {
                        return TouchMode.DELETE;
                    } else if (i == 2) {
                        return TouchMode.MOVE_DOWN;
                    } else if (i == 3) {
                        return TouchMode.ZOOM_WITH_ICON;
                    }
                }
            }
        }
        return TouchMode.NONE;
    }

    /**
     * 查找按下点所在的最上层图层
     *
     * @return
     */
    private PicTextItem findItemAt() {
        // Searching from the end of the list finds the layer drawn last, so the visible top layer
        // wins where layers overlap.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (containsPoint(items.get(i), downX, downY)) {
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * 更新变换矩阵
     *
     * @param event
     */
    private void applyTouchTransform(MotionEvent event) {
        // Each case rebuilds the transform from startMatrix plus the total change since the
        // gesture began, rather than adding per-event deltas.
        switch (touchMode) {
            case DRAG:
                if (activeItem != null) {
                    workMatrix.set(startMatrix);
                    workMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
                    activeItem.getMatrix().set(workMatrix);
                }
                // Any drag movement clears the tap time, so a finger that moved neither counts
                // toward a double tap on the next down nor triggers the hold-to-duplicate on
                // ACTION_UP.
                lastTapTime = 0;
                break;
            case ZOOM_WITH_TWO_FINGER:
                if (activeItem != null) {
                    float newDist = spanDistance(event);
                    float newAngle = rotationAngle(event);
                    workMatrix.set(startMatrix);
                    // Scale is current span over start span about the midpoint fixed at
                    // ACTION_POINTER_DOWN; e.g. a span of 200 growing to 300 gives 1.5x. Rotation
                    // uses the same pivot.
                    workMatrix.postScale(newDist / startScale, newDist / startScale, pivot.x, pivot.y);
                    workMatrix.postRotate(newAngle - startAngle, pivot.x, pivot.y);
                    activeItem.getMatrix().set(workMatrix);
                }
                break;
            case ZOOM_WITH_ICON:
                if (activeItem != null) {
                    // Same as the pinch case, but measured between the item's centre and the
                    // single finger on the resize icon, so pulling the corner outward enlarges and
                    // circling it rotates.
                    float newDist = distance(pivot.x, pivot.y, event.getX(), event.getY());
                    float newAngle = angleBetween(pivot.x, pivot.y, event.getX(), event.getY());
                    workMatrix.set(startMatrix);
                    workMatrix.postScale(newDist / startScale, newDist / startScale, pivot.x, pivot.y);
                    workMatrix.postRotate(newAngle - startAngle, pivot.x, pivot.y);
                    activeItem.getMatrix().set(workMatrix);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Releases each item, empties the list and clears the selection without calling the selection
     * listener.
     */
    public void clearAll() {
        for (int i = items.size() - 1; i >= 0; i--) {
            items.get(i).release();
        }
        items.clear();
        activeItem = null;
    }

    /**
     * Draws the background at its own size, then each layer through drawScaled with factor bitmap
     * width over view width, because item matrices are in view pixels; e.g. a 3240 px wide image
     * in a 1080 px view gives 3. Outlines and icons are not drawn.
     */
    public Bitmap renderBitmap() {
        Bitmap rtnBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rtnBitmap);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        float factor = 1.0f * bitmap.getWidth() / getWidth();
        for (int i = 0; i < items.size(); i++) {
            PicTextItem item = items.get(i);
            if (item != null) {
                item.drawScaled(canvas, factor);
            }
        }
        return rtnBitmap;
    }

    /**
     * Writes the screen size in pixels and, for each text or sticker item, its nine matrix values
     * in Matrix.getValues order plus the item's own config. loadFromJson later rescales by the
     * ratio of screen widths. Any exception returns an empty string.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            DisplayMetrics dm = new DisplayMetrics();
            fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            jsonObject.put("width", dm.widthPixels);
            jsonObject.put("height", dm.heightPixels);

            JSONArray array = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                JSONObject object = new JSONObject();
                PicTextItem item = items.get(i);

                Matrix matrix = item.getMatrix();
                float[] m = new float[9];
                matrix.getValues(m);
                JSONArray jsonArray = new JSONArray();
                for (int j = 0; j < 9; j++) {
                    jsonArray.put(m[j]);
                }
                object.put("matrix", jsonArray);
                // Type 0 is text and 1 is a sticker. Image items are left out, since their bitmap
                // is not saved.
                if (item.getItemType() == PicTextItem.ItemType.TEXT) {
                    object.put("type", 0);
                    object.put("config", item.toJsonObject());
                    array.put(object);
                } else if (item.getItemType() == PicTextItem.ItemType.STICKER) {
                    object.put("type", 1);
                    object.put("config", item.toJsonObject());
                    array.put(object);
                }
            }
            jsonObject.put("items", array);
            // Pretty-printed with an indent of four spaces.
            return jsonObject.toString(4);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 当前是否有底图
     *
     * @return
     */
    public boolean hasBitmap() {
        return bitmap != null;
    }

    /**
     * 返回图层的四个角的坐标
     *
     * @param layer
     * @return
     */
    public float[] getCornerPoints(PicTextItem layer) {
        // A null layer yields eight zeros rather than null, so callers can index the array without
        // checking.
        if (layer == null)
            return new float[8];
        return layer.getMappedCorners();
    }

    /**
     * 删除一个图层
     *
     * @param clipItem
     */
    public void removeItem(PicTextItem clipItem) {
        items.remove(clipItem);
        clipItem.release();
        // Removing always clears the selection, and the listener is told so with null.
        activeItem = null;
        if (clipItemListener != null)
            clipItemListener.onItemSelected(activeItem);
    }

    /**
     * 添加贴图
     *
     * @param raw
     */
    public void addSticker(Bitmap raw) {
        PicTextItem item = new PicTextItem(raw, PicTextItem.ItemType.STICKER);
        // Centres the item in the view, then scales about the view centre. For example, a 540 px
        // wide item in a 1080x1920 view gets factor 2, and 2/4 makes it 270 px, a quarter of the
        // shorter side.
        float dx = (getWidth() - item.getWidth()) / 2;
        float dy = (getHeight() - item.getHeight()) / 2;
        item.getMatrix().postTranslate(dx, dy);

        float factor;
        if (getWidth() < getHeight())
            factor = (float) getWidth() / item.getWidth();
        else
            factor = (float) getHeight() / item.getWidth();
        item.getMatrix().postScale(factor / 4.0f, factor / 4.0f, getWidth() / 2, getHeight() / 2);

        // The new sticker is selected and appended on top; loadFromJson relies on this to reach it
        // through activeItem.
        activeItem = item;
        items.add(item);
        invalidate();
    }

    /**
     * 添加一个文字
     *
     * @param s
     */
    public void addText(String s) {
        // Text is placed with its origin at the last down point, unscaled, then selected and
        // appended on top.
        PicTextItem item = new PicTextItem(s);
        item.getMatrix().postTranslate(downX, downY);
        activeItem = item;
        items.add(item);
        invalidate();
    }

    /**
     * 保存图片
     * @param format 保存图片类型
     * @return 返回图片的地址
     */
    public String saveImage(String format) {
        // Renders the composed image and writes it to a pictext folder in external storage, named
        // by the current millisecond time plus the format suffix. PNG is used when format is
        // exactly ".png", JPEG at quality 100 otherwise. The local bitmap shadows the field, so
        // only the rendered copy is recycled in finally. On any exception the returned string
        // stays empty.
        FileOutputStream out = null;
        Bitmap bitmap = null;
        String uriStr = "";
        try {
            File parentFile = new File(Environment.getExternalStorageDirectory(), "pictext");
            if (!parentFile.exists())
                parentFile.mkdir();

            String fileName = System.currentTimeMillis() + format;
            File file = new File(parentFile, fileName);
            bitmap = renderBitmap();

            out = new FileOutputStream(file);
            if (format.equals(".png"))
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            else
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            uriStr = FileUriHelper.getUri(getContext(), file);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return uriStr;
    }

    /**
     * Reads the saved width and scales each stored matrix by current screen width over saved
     * width; e.g. saved at 1080 and loaded at 720 gives 0.667. Each entry is created through
     * addText or addSticker, which selects and appends it, and its matrix and config are then
     * applied. Any exception stops loading silently and keeps the items added so far.
     */
    public void loadFromJson(String s) {
        try {
            JSONObject object = new JSONObject(s);
            int width = object.getInt("width");
            DisplayMetrics dm = new DisplayMetrics();
            fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            float factor = 1.0f * dm.widthPixels / width;

            JSONArray array = object.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemObject = array.getJSONObject(i);

                JSONArray matrixArray = itemObject.getJSONArray("matrix");
                float[] m = new float[9];
                for (int j = 0; j < matrixArray.length(); j++) {
                    m[j] = (float) matrixArray.getDouble(j);
                }
                Matrix matrix = new Matrix();
                matrix.setValues(m);
                // postScale about the origin scales both position and size by the width ratio.
                matrix.postScale(factor, factor);

                if (itemObject.getInt("type") == 0) {
                    addText("12345678");
                    activeItem.assets = fragment.getActivity().getAssets();
                } else if (itemObject.getInt("type") == 1) {
                    addSticker(null);
                    activeItem.assets = fragment.getActivity().getAssets();
                }
                activeItem.setMatrix(matrix);
                activeItem.loadFromJson(itemObject.getJSONObject("config"), false);

            }
        } catch (Exception ex) {

        }
    }

    /**
     * 添加一个图层
     *
     * @param raw
     */
    public void addImage(Bitmap raw) {
        // Same placement as addSticker but with factor halved instead of quartered; e.g. a 540 px
        // wide image in a 1080x1920 view gets factor 2, and 2/2 keeps it at 540 px.
        PicTextItem item = new PicTextItem(raw, PicTextItem.ItemType.IMAGE);
        float dx = (getWidth() - item.getWidth()) / 2;
        float dy = (getHeight() - item.getHeight()) / 2;
        item.getMatrix().postTranslate(dx, dy);

        float factor;
        if (getWidth() < getHeight())
            factor = (float) getWidth() / item.getWidth();
        else
            factor = (float) getHeight() / item.getWidth();
        item.getMatrix().postScale(factor / 2.0f, factor / 2.0f, getWidth() / 2, getHeight() / 2);

        activeItem = item;
        items.add(item);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action drops the pointer index, so a second finger arrives as
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP.
        int action = MotionEventCompat.getActionMasked(event);
        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:       // 第一个触摸点出现
                // 画路径模式
                if (pathDefining) {
                    // Starts a new stroke: the first point goes into the list, and the active item
                    // is switched to this path with its matrix reset, so the stroke is kept in
                    // view coordinates. setPathDefining already required an active item.
                    lastPathX = x;
                    lastPathY = y;
                    // The stroke's start, where ACTION_UP closes the path.
                    downX = x;
                    downY = y;
                    pathPoints.add(lastPathX);
                    pathPoints.add(lastPathY);
                    path.moveTo(event.getX(), event.getY());
                    activeItem.path = path;
                    activeItem.usePath = true;
                    activeItem.getMatrix().reset();
                } else {    // 变换模式
                    inEditMode = false;
                    // A down within 300 ms of the previous recorded down counts as a double tap
                    // and returns before any hit test, so touchMode stays as the last ACTION_UP
                    // left it. The tap time is updated first, so a third quick tap copies again.
                    long tapTime = lastTapTime;
                    lastTapTime = System.currentTimeMillis();
                    // 双击复制当前图层
                    if (lastTapTime - tapTime < 300) {
                        if (activeItem != null) {
                            Toast.makeText(getContext(), R.string.object_duplicate, Toast.LENGTH_LONG).show();
                            activeItem = new PicTextItem(activeItem);
                            items.add(activeItem);
                            invalidate();
                        }
                        return true;
                    }

                    downX = event.getX();
                    downY = event.getY();
                    // With a layer selected, its corner icons take priority over picking another
                    // layer; otherwise the topmost layer under the finger is selected for
                    // dragging, or the selection is cleared when none is hit.
                    if (activeItem != null) {
                        touchMode = hitTestIcon();
                        if (touchMode == TouchMode.NONE) {
                            activeItem = findItemAt();
                            if (activeItem != null)
                                touchMode = TouchMode.DRAG;
                            else
                                touchMode = TouchMode.NONE;
                        } else if (touchMode == TouchMode.ZOOM_WITH_ICON) {
                            // For the resize icon, the pivot is the item's mapped centre, and the
                            // start distance and angle are measured from it to the down point.
                            pivot = getCenter();
                            startScale = distance(pivot.x, pivot.y, downX, downY);
                            startAngle = angleBetween(pivot.x, pivot.y, downX, downY);
                        }
                    } else {
                        activeItem = findItemAt();
                        if (activeItem != null)
                            touchMode = TouchMode.DRAG;
                        else
                            touchMode = TouchMode.NONE;
                    }

                    // Every gesture, icon actions included, starts from the item's matrix as it is
                    // now.
                    if (activeItem != null)
                        startMatrix.set(activeItem.getMatrix());

                    invalidate();
                    // The listener hears each down outside path mode, with null when nothing is
                    // selected.
                    if (clipItemListener != null) {
                        clipItemListener.onItemSelected(activeItem);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // 画路径数据存储
                if (pathDefining) {
                    // Closes the stroke with a straight line back to its start and leaves path
                    // mode; the path stays on the item.
                    path.lineTo(downX, downY);
                    pathDefining = false;
                    inEditMode = false;
                    invalidate();
                } else {    // 变换数据存储
                    // 删除
                    if (touchMode == TouchMode.DELETE) {
                        removeItem(activeItem);
                        invalidate();
                    } else if (touchMode == TouchMode.MOVE_UP) {// 层级上移
                        // Swaps the item with the next one, one step toward the top; nothing
                        // happens when it is already last.
                        for (int i = 0; i < items.size() - 1; i++) {
                            if (activeItem == items.get(i)) {
                                items.set(i, items.get(i + 1));
                                items.set(i + 1, activeItem);
                                break;
                            }
                        }
                        invalidate();
                    } else if (touchMode == TouchMode.MOVE_DOWN) {
                        // Swaps the item with the previous one, one step toward the bottom;
                        // nothing happens at index 0.
                        for (int i = items.size() - 1; i > 0; i--) {
                            if (activeItem == items.get(i)) {
                                items.set(i, items.get(i - 1));
                                items.set(i - 1, activeItem);
                                break;
                            }
                        }
                        invalidate();
                    } else if (touchMode == TouchMode.DRAG) {
                        // Reached only when no move cleared lastTapTime, so a touch held still on
                        // a layer for over 2000 ms since its down duplicates that layer on
                        // release.
                        if (lastTapTime != 0 && System.currentTimeMillis() - lastTapTime > 2000) {
                            Toast.makeText(getContext(), R.string.object_duplicate, Toast.LENGTH_LONG).show();
                            if (activeItem != null) {
                                activeItem = new PicTextItem(activeItem);
                                items.add(activeItem);
                                invalidate();
                            }
                        }
                    }
                    // Every release outside path mode ends the gesture.
                    touchMode = TouchMode.NONE;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!pathDefining) {
                    // check correct touch point is on an item
                    if (activeItem != null) {
                        // The mode changes only when the second finger is on the active item.
                        // Otherwise the earlier mode, such as DRAG on pointer 0 or the resize
                        // icon's zoom, continues with its own start values.
                        if (containsPoint(activeItem, event.getX(1), event.getY(1))) {
                            touchMode = TouchMode.ZOOM_WITH_TWO_FINGER;
                            // Pinch start values come from the two fingers at the moment the
                            // second one lands.
                            startScale = spanDistance(event);
                            startAngle = rotationAngle(event);
                            pivot = midpoint(event);
                            // The zoom starts from where a drag has moved the item.
                            startMatrix.set(activeItem.getMatrix());
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the transform, so later moves do nothing until the next
                // down; lifting one of two fingers does not resume dragging.
                if (!pathDefining)
                    touchMode = TouchMode.NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // 画路径运动
                if (pathDefining) {
                    float dx = x - lastPathX;
                    float dy = y - lastPathY;
                    // Only samples whose squared distance from the last one exceeds 5, about 2.24
                    // px, are kept, which thins the stroke.
                    if ((dx * dx + dy * dy) > 5.0f) {
                        pathPoints.add(x);
                        pathPoints.add(y);
                        // Each segment is a quadratic curve with the last sample as control point,
                        // ending halfway to the new sample, which smooths the line through the
                        // samples.
                        path.quadTo(lastPathX, lastPathY, (x + lastPathX) / 2, (y + lastPathY) / 2);
                        lastPathX = x;
                        lastPathY = y;
                        invalidate();
                    }
                } else {    // 变换运动
                    applyTouchTransform(event);
                    // Redraws after each move, even when touchMode is NONE.
                    invalidate();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Gesture chosen at ACTION_DOWN or ACTION_POINTER_DOWN: DRAG and the two zooms act on each
     * move, while MOVE_UP, MOVE_DOWN and DELETE act on ACTION_UP.
     */
    private enum TouchMode {
        NONE, DRAG, ZOOM_WITH_TWO_FINGER, ZOOM_WITH_ICON, MOVE_UP, MOVE_DOWN, DELETE
    }

    /**
     * Called with the newly selected item, or null, on each down outside path mode and after a
     * removal.
     */
    public interface ClipItemSelectListener {
        void onItemSelected(PicTextItem item);
    }

    public PicTextItem getActiveClipItem() {
        return activeItem;
    }

    public void setActiveClipItem(PicTextItem item) {
        // Changes the selection without redrawing or calling the listener.
        activeItem = item;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        // Sets the background without redrawing; onDraw, renderBitmap and saveImage read it.
        this.bitmap = bitmap;
    }

    public void setClipItemSelect(ClipItemSelectListener listener) {
        clipItemListener = listener;
    }

    public void setInEditMode(boolean edit_mode) {
        // Only hides the corner icons; the next ACTION_DOWN resets it to false.
        inEditMode = edit_mode;
    }

    /**
     * Entering path mode needs an active item: it takes over that item's Path and point list and
     * empties both, so the next stroke replaces the old one. Passing false only leaves the mode.
     */
    public void setPathDefining(boolean defining) {
        pathDefining = defining;
        if (pathDefining) {
            path = activeItem.path;
            path.reset();
            pathPoints = activeItem.pathPoints;
            pathPoints.clear();
        }
    }
}

/*
 * Models one item placed on a drawing canvas: a bitmap image or sticker, or a block of styled
 * text, each positioned by its own matrix that draw and drawScaled concatenate onto the canvas
 * before painting in item-local coordinates. For text, drawContent splits the text into rows
 * (whole lines, or single characters when the arrangement is vertical), refreshes the paint's size
 * and typeface only when they changed, measures the item box, then paints background, stroke,
 * glow, shadow and fill in that order with one shared Paint. Text width, height and offsets are
 * recomputed on each drawContent call, so the corner, bounds and center queries for a text item
 * reflect its last draw. toJsonObject and loadFromJson save and restore text styling or a
 * sticker's asset name, and loading resolves pattern and sticker bitmaps through assets, so assets
 * must be set first for those bitmaps to load.
 */
package com.lanrilio.pictext.widget;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An item drawn on the canvas (image, sticker or styled text),
 * placed by a transformation matrix.
 */
public class PicTextItem {

    /**
     * Read by the pattern field initializers each time an item is constructed, so it must be
     * assigned before items are created for them to start with it; assigning it later changes no
     * existing item.
     */
    public static Bitmap defaultBitmap;
    /**
     * Needed by updateTypeface for asset fonts and by the pattern and sticker loaders; while it is
     * null, those asset opens throw inside their try blocks, so fonts fall back to the default
     * typeface and bitmaps load as null.
     */
    public AssetManager assets;

    /**
     * Maps item-local coordinates, whose origin is the bitmap's or text box's top-left, to canvas
     * coordinates; getMatrix returns this live instance, so changing what it returns moves the
     * item, while setMatrix copies values in.
     */
    protected Matrix mMatrix;

    // 定数
    public enum ItemType {
        IMAGE,
        TEXT,
        STICKER,
    }

    // 全アイテム共通
    private ItemType itemType = ItemType.IMAGE;
    /**
     * Stays null for items built from text; draw skips drawing it when null.
     */
    private Bitmap bitmap;
    /**
     * The picture before its frame mask, set by MaskFragment after each mask and cleared by
     * setBitmap.
     */
    public Bitmap unmaskedBitmap;
    /**
     * Applied to the paint before every bitmap draw and before each text layer inside drawLines,
     * because Paint.setColor in each layer replaces the paint's alpha with the color's own.
     */
    public int alpha = 255;

    // 画像アイテム
    private int width;
    private int height;
    /**
     * One Paint serves every layer of a text draw, so each layer sets the color, style, shader or
     * mask filter it needs and clears the shader or filter it added before the next layer runs.
     */
    private Paint paint;

    // ステッカーアイテム
    private String stickerFileName;

    // テキストアイテム
    public String text;
    /**
     * Pushed to the paint only by updateTextSize during drawContent, so assigning it has no effect
     * until the next draw.
     */
    public float textSize;
    /**
     * Extra pixels added after each character; any nonzero value switches drawLines from
     * whole-line drawing to drawing one character at a time, and it also widens the measured box
     * by this amount per character.
     */
    public int letterSpacing;
    /**
     * The gap between rows is lineSpacing - 10, so 10 stacks rows at exactly their font-metrics
     * height and the default 0 overlaps them by 10 pixels.
     */
    public int lineSpacing;
    /**
     * Holds one of the five built-in names handled in updateTypeface, an absolute font file path
     * starting with "/", or a file name looked up under fonts/ in the assets.
     */
    public String fontName = "DEFAULT";
    public Typeface typeface;
    /**
     * When false, drawContent treats every character as its own row, stacking the text vertically.
     */
    public boolean horizontalArrangement = true;
    /**
     * Hold the size and font name last applied to the paint; drawContent compares against them so
     * it rebuilds the typeface only after a change.
     */
    private float lastTextSize;
    private String lastFontName;

    public int backgroundMode = 3;      // 0:Color 1:Gradient 2:Pattern 3:None
    public int backgroundShape = 0;     // 0:Rectangle 1:Rounded 2:Oval
    /**
     * Padding in pixels added to the measured text box when a background is drawn; the text is
     * then shifted down by half of backgroundHeight and across by 0, half or all of
     * backgroundWidth, depending on backgroundAlign.
     */
    public int backgroundWidth = 10;
    public int backgroundHeight = 10;
    public int backgroundAlign = 0;     // 0:Left 1:Center 2:Right
    public int backgroundColor = 0xFFFFFFFF;
    /**
     * Passed straight to LinearGradient, which requires at least two colors, so every gradient
     * array here must keep two or more entries.
     */
    public int[] backgroundGradientColors = new int[]{0xFF000000, 0xFFFFFFFF};
    public int backgroundGradientDirection = 0; // 0:Horizontal 1:Vertical
    /**
     * Used only in pattern mode; when it is null, no shader is set and the layer fills with
     * whatever color the shared paint already holds.
     */
    public Bitmap backgroundPatternBitmap = defaultBitmap;
    /**
     * Asset name under pattern/, saved to JSON in place of the bitmap; loadPatternBitmap rebuilds
     * the bitmap from it when an item is loaded.
     */
    public String backgroundPatternFile = "";

    public int textMode = 0;            // 0:Color 1:Gradient 2:Pattern 3:None
    public int textColor = 0xFF000000;
    public int[] textGradientColors = new int[]{0xFF000000, 0xFFFFFFFF};
    public int textGradientDirection = 0; // 0:Horizontal 1:Vertical
    public Bitmap textPatternBitmap = defaultBitmap;
    public String textPatternFile = "";

    public int strokeMode = 3;          // 0:Color 1:Gradient 2:Pattern 3:None
    /**
     * Stroke thickness in pixels; half of it lies inside the glyph outline, and the fill layer
     * drawn later covers that inner half.
     */
    public int strokeWidth = 5;
    public int strokeColor = 0xFFFFFFFF;
    public int[] strokeGradientColors = new int[]{0xFF000000, 0xFFFFFFFF};
    public int strokeGradientDirection = 0; // 0:Horizontal 1:Vertical
    public Bitmap strokePatternBitmap = defaultBitmap;
    public String strokePatternFile = "";

    public boolean shadowEnabled = false;           // false:OFF true:ON
    public int shadowColor = 0xFF000000;
    /**
     * Shadow offset is polar: distance 5 at angle 45 gives 5 × cos 45° ≈ 3.54 and 5 × sin 45° ≈
     * 3.54, both truncated to 3, so the shadow sits 3 pixels right and 3 down, since canvas y
     * grows downward.
     */
    public int shadowDistance = 5;
    public int shadowAngle = 45;
    public float shadowBlurRadius = 5.0f;

    public boolean embossEnabled = false;           // false:OFF true:ON
    /**
     * Light direction vector handed to EmbossMaskFilter together with ambient, specular and blur
     * radius; the filter is applied only when embossBlurRadius is above 0.
     */
    public float[] embossDirection = {5.0f,5.0f,5.0f};
    public float embossAmbient = 0.3f;
    public float embossSpecular = 1.0f;
    public float embossBlurRadius = 3.0f;

    public boolean glowEnabled = false;             // false:OFF true:ON
    public int glowColor = 0xFFFFFFFF;
    /**
     * The OUTER blur paints only the halo outside the glyphs; with a radius of 0 no filter is set
     * and the glow layer draws the plain text in glowColor.
     */
    public float glowBlurRadius = 10.0f;

    /**
     * When true, all rows are joined and drawn along path, and the text box takes its size and
     * offset from the path bounds instead of the measured text.
     */
    public boolean usePath = false;      // false:OFF true:ON
    /**
     * Rebuilt only by buildPath, which runs when a non-template item is loaded from JSON; setting
     * the path parameters alone leaves this path unchanged.
     */
    public Path path = new Path();
    public int pathType = 1;           // 0:Rectangle 1:Arc 2:Drew
    public int pathWidth = 200;
    public int pathHeight = 200;
    /**
     * Start angle and sweep in degrees passed to addArc for the arc path type; the default sweep
     * of 360 traces a full oval.
     */
    public int pathAngle1 = 0;
    public int pathAngle2 = 360;
    /**
     * Flat list of x, y pairs for the drawn path type, so even indexes are x values and odd
     * indexes are y values.
     */
    public ArrayList<Float> pathPoints = new ArrayList<Float>();

    /**
     * Top-left of the item's local box; nonzero only when text follows a path whose bounds do not
     * start at the origin, and reset to 0 at the start of every drawContent.
     */
    private int offsetX;
    private int offsetY;

    /**
     * The bitmap may be null, in which case width and height stay 0 and draw paints nothing for
     * this item.
     */
    public PicTextItem(Bitmap bitmap, ItemType type) {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.bitmap = bitmap;
        this.mMatrix = new Matrix();
        this.itemType = type;
        if(this.bitmap != null) {
            this.width = this.bitmap.getWidth();
            this.height = this.bitmap.getHeight();
        }
    }

    /**
     * resetTextDefaults primes the cached size and font so the first drawContent need not apply
     * them again; assets is not set here and must be assigned before an asset font or pattern is
     * used.
     */
    public PicTextItem(String text) {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.text = text;
        this.mMatrix = new Matrix();
        this.itemType = ItemType.TEXT;

        resetTextDefaults();
    }

    /**
     * Copies a text item's styling, or an image or sticker item's bitmap, into a new item whose
     * matrix is the source's with a 10-pixel local shift.
     */
    public PicTextItem(PicTextItem item) {
        this.itemType = ItemType.IMAGE;

        if (item.getItemType() == ItemType.TEXT) {
            this.itemType = item.getItemType();
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            this.mMatrix = new Matrix();
            this.setMatrix(item.getMatrix());
            // preTranslate shifts in item-local units before the copied transform, so on the
            // canvas the 10-pixel offset is scaled and rotated with the source; a source scaled by
            // 2 yields a copy 20 pixels away.
            this.mMatrix.preTranslate(10,10);
            this.itemType = ItemType.TEXT;

            // lastTextSize and lastFontName stay unset on the new paint, so the first drawContent
            // applies the copied size and font, which for an asset font needs the assets.
            assets = item.assets;
            alpha = item.alpha;

            text = item.text;
            textSize = item.textSize;
            letterSpacing = item.letterSpacing;
            lineSpacing = item.lineSpacing;
            fontName = item.fontName;
            typeface = item.typeface;

            horizontalArrangement = item.horizontalArrangement;

            backgroundMode = item.backgroundMode;
            backgroundShape = item.backgroundShape;
            backgroundWidth = item.backgroundWidth;
            backgroundHeight = item.backgroundHeight;
            backgroundAlign = item.backgroundAlign;
            backgroundColor = item.backgroundColor;
            // Gradient arrays and pattern bitmaps are shared with the source, not copied.
            // Changing an element in place affects both items.
            backgroundGradientColors = item.backgroundGradientColors;
            backgroundGradientDirection = item.backgroundGradientDirection;
            backgroundPatternBitmap = item.backgroundPatternBitmap;
            backgroundPatternFile = item.backgroundPatternFile;

            textMode = item.textMode;
            textColor = item.textColor;
            textGradientColors = item.textGradientColors;
            textGradientDirection = item.textGradientDirection;
            textPatternBitmap = item.textPatternBitmap;
            textPatternFile = item.textPatternFile;

            strokeMode = item.strokeMode;
            strokeWidth = item.strokeWidth;
            strokeColor = item.strokeColor;
            strokeGradientColors = item.strokeGradientColors;
            strokeGradientDirection = item.strokeGradientDirection;
            strokePatternBitmap = item.strokePatternBitmap;
            strokePatternFile = item.strokePatternFile;

            shadowEnabled = item.shadowEnabled;
            shadowColor = item.shadowColor;
            shadowDistance = item.shadowDistance;
            shadowAngle = item.shadowAngle;
            shadowBlurRadius = item.shadowBlurRadius;

            embossEnabled = item.embossEnabled;
            // Unlike the gradient arrays, the emboss vector and the path are duplicated, so
            // editing them on one item leaves the other unchanged.
            embossDirection = item.embossDirection.clone();
            embossAmbient = item.embossAmbient;
            embossSpecular = item.embossSpecular;
            embossBlurRadius = item.embossBlurRadius;

            glowEnabled = item.glowEnabled;
            glowColor = item.glowColor;
            glowBlurRadius = item.glowBlurRadius;

            usePath = item.usePath;
            path = new Path(item.path);
            pathType = item.pathType;
            pathWidth = item.pathWidth;
            pathHeight = item.pathHeight;
            pathAngle1 = item.pathAngle1;
            pathAngle2 = item.pathAngle2;
            // pathPoints is copied element by element, so the two items' drawn paths can be
            // edited independently.
            pathPoints.clear();
            for (int i=0; i < item.pathPoints.size(); i++) {
                pathPoints.add(item.pathPoints.get(i));
            }

        } else {    // 画像アイテム・ステッカーアイテム
            this.itemType = item.getItemType();
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            // The copy gets its own bitmap, so filtering or masking either item leaves the other.
            this.bitmap = item.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            // The unmasked picture is shared by reference, while the visible bitmap is an
            // independent copy.
            this.unmaskedBitmap = item.unmaskedBitmap;
            this.stickerFileName = item.stickerFileName;

            this.mMatrix = new Matrix();
            this.setMatrix(item.getMatrix());
            this.mMatrix.preTranslate(10,10);
            this.itemType = item.getItemType();
            this.width = this.bitmap.getWidth();
            this.height = this.bitmap.getHeight();

            alpha = item.alpha;
        }
    }

    /**
     * Only records the name for toJsonObject; it does not load or change the bitmap.
     */
    public void setStickerFileName(String fileName) {
        this.stickerFileName = fileName;
    }

    public ItemType getItemType() {
        return itemType;
    }

    /**
     * Sets the text to 48 pixels in the default typeface and writes the same values into the
     * last-applied cache, so updateTextSize and updateTypeface see no change on the first draw.
     */
    private void resetTextDefaults(){
        textSize = 48;
        lastTextSize = textSize;
        fontName = "DEFAULT";
        lastFontName = fontName;
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Recycles the current bitmap, so any other reference obtained earlier through getBitmap must
     * not be drawn after this call; the new bitmap must be non-null because its size is read right
     * away.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        // The unmasked picture no longer matches the new bitmap, so it is dropped.
        this.unmaskedBitmap = null;
        this.width = this.bitmap.getWidth();
        this.height = this.bitmap.getHeight();
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return height;
    }

    public Matrix getMatrix() {
        return this.mMatrix;
    }

    /**
     * Copies the values, so later changes to the argument do not move this item.
     */
    public void setMatrix(Matrix matrix) {
        this.mMatrix.set(matrix);
    }

    /**
     * Returns four canvas-space x, y pairs in the order top-left, top-right, bottom-left,
     * bottom-right, which is not a clockwise order.
     */
    public float[] getMappedCorners(){
        float[] mappedPts = new float[8];
        mMatrix.mapPoints(mappedPts, getCorners());
        return mappedPts;
    }

    /**
     * Builds path from the path settings only when usePath is on; otherwise the current path is
     * kept as it is.
     */
    private void buildPath() {
        if (usePath) {
            Path newPath = new Path();
            int w = pathWidth;
            int h = pathHeight;
            if (pathType == 0) { // Rectangle
                // Corner radii use integer division, so a 200 × 200 box gets radii of 66.
                newPath.addRoundRect(new RectF(0f, 0f, w, h), w / 3, h / 3, Path.Direction.CW);
            } else if (pathType == 1) { // Arc
                // addArc takes a start angle and a sweep, so pathAngle2 is a sweep length, not an
                // end angle.
                newPath.addArc(new RectF(0f, 0f, w, h), pathAngle1, pathAngle2);
            } else if (pathType == 2) { // Draw
                // Each point becomes a quadratic curve to the midpoint between it and the next
                // point, which smooths the stroke; for the points (0,0), (10,0), (10,10), the
                // curves end at (0,0), (5,0) and (10,5), and a straight line closes back to (0,0),
                // leaving the last point only as a control point.
                if (pathPoints.size() > 2) {
                    float x1 = pathPoints.get(0);
                    float y1 = pathPoints.get(1);
                    newPath.moveTo(x1, y1);
                    float prevX = x1;
                    float prevY = y1;
                    for (int i = 0; i < pathPoints.size(); i += 2) {
                        float x2 = pathPoints.get(i);
                        float y2 = pathPoints.get(i + 1);
                        newPath.quadTo(prevX, prevY, (prevX + x2) / 2f, (prevY + y2) / 2f);
                        prevX = x2;
                        prevY = y2;
                    }
                    newPath.lineTo(x1, y1);
                }
            }
            path = newPath;
        }
    }

    /**
     * Calls setTextSize only when the size differs from the value last applied.
     */
    private void updateTextSize() {
        if (textSize != lastTextSize) {
            lastTextSize = textSize;
            paint.setTextSize(textSize);
        }
    }

    /**
     * Resolves fontName into a typeface only when it differs from the last name applied; a missing
     * file or asset, or a failed load, falls back to the default typeface.
     */
    private void updateTypeface() {
        if (!fontName.equals(lastFontName)){
            if (fontName.equals("DEFAULT")) {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            } else if (fontName.equals("DEFAULT_BOLD")) {
                typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            } else if (fontName.equals("MONOSPACE")) {
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
            } else if (fontName.equals("SANS_SERIF")) {
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
            } else if (fontName.equals("SERIF")) {
                typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
            } else if (fontName.substring(0,1).equals("/")) {    // fontNameがフォントファイルの絶対パス
                if ((new File(fontName)).exists()) {
                    try {
                        typeface = Typeface.createFromFile(fontName);
                    } catch (Exception e) {
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    }
                } else {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                }
            } else {    // fontNameがassets内のフォントのファイル名
                boolean exists = true;
                try {
                    // Opening and closing the stream is only an existence test;
                    // Typeface.createFromAsset then loads the font by the same path.
                    InputStream stream = assets.open("fonts/" + fontName);
                    if (stream != null) {
                        stream.close();
                    } else {
                        exists = false;
                    }
                } catch (Exception e) {
                    exists = false;
                }
                if (exists) {
                    typeface = Typeface.createFromAsset(assets, "fonts/" + fontName);
                } else {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                }
            }
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
            // Recorded even when the font fell back to the default, so a name that fails is not
            // retried on every draw.
            lastFontName = fontName;
        }
    }

    /**
     * Uses item-local, unmapped coordinates, and integer division truncates odd sizes: a width of
     * 101 gives x = 50.
     */
    public PointF getCenter() {
        return new PointF(getWidth()/2,getHeight()/2);
    }

    /**
     * Maps the local center through the item matrix to get its position on the canvas.
     */
    public PointF getMappedCenter(){
        PointF ctr = getCenter();
        float[] pts = new float[]{ctr.x, ctr.y};
        pts = mapPoints(pts);
        return new PointF(pts[0],pts[1]);
    }

    /**
     * Despite its name, dst holds the source points; it is left unchanged and the mapped copy is
     * returned.
     */
    public float[] mapPoints(float[] dst){

        float[] dstCpy = new float[dst.length];
        mMatrix.mapPoints(dstCpy, dst);
        return dstCpy;
    }

    /**
     * Draws the first dlinesLen rows with the current paint, with offsetX and offsetY as the shift
     * for this layer; they shadow the fields of the same names.
     */
    private void drawLines(Canvas canvas, String[] dlines, int dlinesLen, int lineHeight, int baseline, int offsetX, int offsetY) {
        final int extraSpace = lineSpacing - 10;  // 行間
        paint.setAlpha(alpha);
        if (usePath) {
            // On a path, the rows are joined with no separator after a four-space lead, offsetX
            // becomes the distance along the path, and baseline plus offsetY becomes the distance
            // off the path.
            String s = "    ";
            for (int i=0; i < dlinesLen; i++) {
                s += dlines[i];
            }
            canvas.drawTextOnPath(s, path, offsetX, baseline + offsetY, paint);
        } else {
            if (letterSpacing == 0) {
                for (int i = 0; i < dlinesLen; ++i) {
                    // Row i sits at baseline + (lineHeight + lineSpacing - 10) × i; with
                    // lineHeight 62 and lineSpacing 20, the second row's baseline is 72 pixels
                    // below the first.
                    canvas.drawText(dlines[i], offsetX, baseline + (extraSpace + lineHeight) * i + offsetY, paint);
                }
            } else {
                for (int j = 0; j < dlinesLen; ++j) {
                    int y = baseline + (extraSpace + lineHeight) * j + offsetY;
                    String moji = dlines[j];
                    int x = offsetX;
                    // Each step draws one UTF-16 char and advances by its measured width plus
                    // letterSpacing; x is an int, so the fractional part of each advance is
                    // dropped.
                    for (int k = 0; k < moji.length(); k++) {
                        String mojimoji = moji.substring(k, k + 1);
                        canvas.drawText(mojimoji, x, y, paint);
                        x += paint.measureText(mojimoji) + letterSpacing;
                    }
                }
            }
        }
    }

    /**
     * Keeps the array's length; an element that cannot be read as an int stays 0.
     */
    private int[] jsonToIntArray(JSONArray array) {
        int[] exArray = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {
            try {
                exArray[i] = array.getInt(i);
            } catch (Exception e) {
            }
        }
        return(exArray);
    }

    private JSONArray intArrayToJson(int[] array) {
        JSONArray mArray = new JSONArray();
        for( int i=0 ; i<array.length ; i++ ){
            mArray.put(array[i]);
        }
        return(mArray);
    }

    /**
     * An element that cannot be read as a number stays 0 in the result.
     */
    private float[] jsonToFloatArray(JSONArray array) {
        float[] exArray = new float[array.length()];
        for (int i = 0; i < array.length(); i++) {
            try {
                exArray[i] = (float)array.getDouble(i);
            } catch (Exception e) {
            }
        }
        return(exArray);
    }

    /**
     * Unlike the array readers, this skips elements that cannot be read, so the result can be
     * shorter than the JSON array.
     */
    private ArrayList<Float> jsonToFloatList(JSONArray array) {
        ArrayList<Float> exlist = new ArrayList<Float>();
        for (int i = 0; i < array.length(); i++) {
            try {
                exlist.add((float)array.getDouble(i));
            } catch (Exception e) {
            }
        }
        return(exlist);
    }

    /**
     * Returns null for an empty name or for any open or decode failure; the first ".png" and
     * everything after it become ".webp", so "wood.png" loads pattern/wood.webp.
     */
    private Bitmap loadPatternBitmap(String name) {
        Bitmap bitmap = null;
        if (!name.equals("")) {
            String filename = name;
            int pngIndex = name.indexOf(".png");
            if (pngIndex != -1) {
                filename = name.substring(0,pngIndex) + ".webp";
            }
            try {
                InputStream stream = assets.open("pattern/" + filename);
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (Exception e) {
            }
        }
        return(bitmap);
    }

    /**
     * Same rules as loadPatternBitmap, but reads from the sticker/ asset folder.
     */
    private Bitmap loadStickerBitmap(String name) {
        Bitmap bitmap = null;
        if (!name.equals("")) {
            String filename = name;
            int pngIndex = name.indexOf(".png");
            if (pngIndex != -1) {
                filename = name.substring(0,pngIndex) + ".webp";
            }
            try {
                InputStream stream = assets.open("sticker/" + filename);
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (Exception e) {
            }
        }
        return(bitmap);
    }

    /**
     * JSONArray.put rejects NaN and infinite values; such an element is caught and left out of the
     * result.
     */
    private JSONArray floatArrayToJson(float[] array) {
        JSONArray mArray = new JSONArray();
        for( int i=0 ; i<array.length ; i++ ){
            try {
                mArray.put(array[i]);
            } catch (Exception e) {
            }
        }
        return(mArray);
    }

    private JSONArray floatListToJson(ArrayList<Float> list) {
        JSONArray mArray = new JSONArray();
        for( int i=0 ; i<list.size() ; i++ ){
            try {
                mArray.put(list.get(i).floatValue());
            } catch (Exception e) {
            }
        }
        return(mArray);
    }

    /**
     * In item-local coordinates, unmapped by the matrix; for text, offsets and size come from the
     * last drawContent.
     */
    public RectF getBounds(){
        return new RectF(offsetX, offsetY, offsetX + getWidth(), offsetY + getHeight());
    }

    public float[] getCorners(){

        float[] pts = new float[8];
        pts[0] = offsetX; pts[1] = offsetY;
        pts[2] = offsetX +getWidth(); pts[3] = offsetY;
        pts[4] = offsetX; pts[5] = offsetY + getHeight();
        pts[6] = offsetX + getWidth(); pts[7] = offsetY + getHeight();

        return pts;
    }

    /**
     * Text items store every style value plus pattern file names, but neither the typeface nor the
     * pattern bitmaps; stickers store only the asset name, and image items yield an empty object.
     */
    public JSONObject toJsonObject() {

        JSONObject jsonObj = new JSONObject();

        if (itemType == ItemType.TEXT) {
            try {
                // These key strings must stay identical to those read in loadFromJson, or saved
                // items will no longer load; an exception here leaves the object holding only the
                // keys put so far.
                jsonObj.put("pText", text);
                jsonObj.put("pTextSize", textSize);
                jsonObj.put("pLetterSpacing", letterSpacing);
                jsonObj.put("pLineSpacing", lineSpacing);
                jsonObj.put("pHorizonalArrangement", horizontalArrangement);
                jsonObj.put("pTextFontName", fontName);
                jsonObj.put("pBackgroundMode", backgroundMode);
                jsonObj.put("pBackgroundShape", backgroundShape);
                jsonObj.put("pBackgroundWidth", backgroundWidth);
                jsonObj.put("pBackgroundHeight", backgroundHeight);
                jsonObj.put("pBackgroundAlign", backgroundAlign);
                jsonObj.put("pBackgroundColor", backgroundColor);
                jsonObj.put("pBackgroundGrandientColors", intArrayToJson(backgroundGradientColors));
                jsonObj.put("pBackgroundGrandientDirection", backgroundGradientDirection);
                jsonObj.put("pBackgroundPatternFile", backgroundPatternFile);
                jsonObj.put("pTextMode", textMode);
                jsonObj.put("pTextColor", textColor);
                jsonObj.put("pTextGrandientColors", intArrayToJson(textGradientColors));
                jsonObj.put("pTextGrandientDirection", textGradientDirection);
                jsonObj.put("pTextPatternFile", textPatternFile);
                jsonObj.put("pStrokeMode", strokeMode);
                jsonObj.put("pStrokeWidth", strokeWidth);
                jsonObj.put("pStrokeColor", strokeColor);
                jsonObj.put("pStrokeGrandientColors", intArrayToJson(strokeGradientColors));
                jsonObj.put("pStrokeGrandientDirection", strokeGradientDirection);
                jsonObj.put("pStrokePatternFile", strokePatternFile);
                jsonObj.put("pShadowEnabled", shadowEnabled);
                jsonObj.put("pShadowColor", shadowColor);
                jsonObj.put("pShadowDistance", shadowDistance);
                jsonObj.put("pShadowAngle", shadowAngle);
                jsonObj.put("pShadowBlurRadius", shadowBlurRadius);
                jsonObj.put("pEmbossEnabled", embossEnabled);
                jsonObj.put("pEmbossDirection", floatArrayToJson(embossDirection));
                jsonObj.put("pEmbossAmbient", embossAmbient);
                jsonObj.put("pEmbossSpecular", embossSpecular);
                jsonObj.put("pEmbossBlurRadius", embossBlurRadius);
                jsonObj.put("pGlowEnabled", glowEnabled);
                jsonObj.put("pGlowColor", glowColor);
                jsonObj.put("pGlowBlurRadius", glowBlurRadius);
                jsonObj.put("pUsePath", usePath);
                jsonObj.put("pPathType", pathType);
                jsonObj.put("pPathWidth", pathWidth);
                jsonObj.put("pPathHeight", pathHeight);
                jsonObj.put("pPathAngle1", pathAngle1);
                jsonObj.put("pPathAngle2", pathAngle2);
                jsonObj.put("pPathPoints", floatListToJson(pathPoints));

            } catch (Exception e) {
            }
        } else if (itemType == ItemType.STICKER) {

            try {
                jsonObj.put("mBitmapFilename", stickerFileName);
            } catch (Exception e) {
            }

        }

        return jsonObj;
    }

    /**
     * Reads into an item whose type was already set by its constructor; one try covers every key,
     * so the first missing or mistyped key stops loading, keeping the values read so far and the
     * old values for the rest.
     */
    public void loadFromJson(JSONObject jsonObj, Boolean isTemplate) {

        if (itemType == ItemType.TEXT) {
            try {
                // A template keeps the item's own text, size, spacing and arrangement, and only
                // its styling is replaced.
                if (! isTemplate) {
                    text = jsonObj.getString("pText");
                    textSize = (float)jsonObj.getDouble("pTextSize");
                    letterSpacing = jsonObj.getInt("pLetterSpacing");
                    lineSpacing = jsonObj.getInt("pLineSpacing");
                    if (jsonObj.has("pHorizonalArrangement")) {
                        horizontalArrangement = jsonObj.getBoolean("pHorizonalArrangement");
                    } else {    // 横組み
                        horizontalArrangement = true;
                    }
                }

                fontName = jsonObj.getString("pTextFontName");
                backgroundMode = jsonObj.getInt("pBackgroundMode");
                backgroundShape = jsonObj.getInt("pBackgroundShape");
                backgroundWidth = jsonObj.getInt("pBackgroundWidth");
                backgroundHeight = jsonObj.getInt("pBackgroundHeight");
                backgroundAlign = jsonObj.getInt("pBackgroundAlign");
                backgroundColor = jsonObj.getInt("pBackgroundColor");
                backgroundGradientColors = jsonToIntArray(jsonObj.getJSONArray("pBackgroundGrandientColors"));
                backgroundGradientDirection = jsonObj.getInt("pBackgroundGrandientDirection");
                backgroundPatternFile = jsonObj.getString("pBackgroundPatternFile");
                // Pattern bitmaps are rebuilt from the saved file names, which requires assets to
                // be set.
                backgroundPatternBitmap = loadPatternBitmap(backgroundPatternFile);
                textMode = jsonObj.getInt("pTextMode");
                textColor = jsonObj.getInt("pTextColor");
                textGradientColors = jsonToIntArray(jsonObj.getJSONArray("pTextGrandientColors"));
                textGradientDirection = jsonObj.getInt("pTextGrandientDirection");
                textPatternFile = jsonObj.getString("pTextPatternFile");
                textPatternBitmap = loadPatternBitmap(textPatternFile);
                strokeMode = jsonObj.getInt("pStrokeMode");
                strokeWidth = jsonObj.getInt("pStrokeWidth");
                strokeColor = jsonObj.getInt("pStrokeColor");
                strokeGradientColors = jsonToIntArray(jsonObj.getJSONArray("pStrokeGrandientColors"));
                strokeGradientDirection = jsonObj.getInt("pStrokeGrandientDirection");
                strokePatternFile = jsonObj.getString("pStrokePatternFile");
                strokePatternBitmap = loadPatternBitmap(strokePatternFile);
                shadowEnabled = jsonObj.getBoolean("pShadowEnabled");
                shadowColor = jsonObj.getInt("pShadowColor");
                shadowDistance = jsonObj.getInt("pShadowDistance");
                shadowAngle = jsonObj.getInt("pShadowAngle");
                shadowBlurRadius = (float)jsonObj.getDouble("pShadowBlurRadius");
                embossEnabled = jsonObj.getBoolean("pEmbossEnabled");
                embossDirection = jsonToFloatArray(jsonObj.getJSONArray("pEmbossDirection"));
                embossAmbient = (float)jsonObj.getDouble("pEmbossAmbient");
                embossSpecular = (float)jsonObj.getDouble("pEmbossSpecular");
                embossBlurRadius = (float)jsonObj.getDouble("pEmbossBlurRadius");
                glowEnabled = jsonObj.getBoolean("pGlowEnabled");
                glowColor = jsonObj.getInt("pGlowColor");
                glowBlurRadius = (float)jsonObj.getDouble("pGlowBlurRadius");

                if (!isTemplate) {
                    usePath = jsonObj.getBoolean("pUsePath");
                    pathType = jsonObj.getInt("pPathType");
                    pathWidth = jsonObj.getInt("pPathWidth");
                    pathHeight = jsonObj.getInt("pPathHeight");
                    pathAngle1 = jsonObj.getInt("pPathAngle1");
                    pathAngle2 = jsonObj.getInt("pPathAngle2");
                    // The list is replaced outright, and buildPath must follow because the path
                    // shape itself is not saved.
                    pathPoints = jsonToFloatList(jsonObj.getJSONArray("pPathPoints"));
                    buildPath();
                } else {
                    // A template switches path drawing off but leaves the existing path settings
                    // in place.
                    usePath = false;
                }

            } catch (Exception e) {
            }
        } else if (itemType == ItemType.STICKER) {

            try {
                stickerFileName = jsonObj.getString("mBitmapFilename");
                // A sticker that cannot be loaded keeps the bitmap it had, if any.
                Bitmap sticker = loadStickerBitmap(stickerFileName);
                if (sticker != null)
                    setBitmap(sticker);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A string that does not parse as JSON is ignored silently and leaves the item unchanged.
     */
    public void loadFromJsonString(String jsonString, boolean isTemplate) {

        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            loadFromJson(jsonObj,isTemplate);
        } catch (Exception e) {
        }
    }

    /**
     * Produces JSON indented by four spaces, or an empty string if serialization fails.
     */
    public String toJsonString() {
        JSONObject jsonObj = toJsonObject();
        String jsonString = "";
        try {
            jsonString = jsonObj.toString(4);
        } catch (Exception e) {
        }
        return(jsonString);
    }

    /**
     * save and restore bracket the matrix so items drawn afterwards are not transformed by this
     * one.
     */
    public void draw(Canvas canvas) {
        // 変換行列は、ユーザの座標系を回転・移動・拡大縮小する
        // そのため、描画にこの変換行列を適用し、その後で描画を行うことにより、
        // 指定した直線・曲線が回転、拡大縮小、移動された状態の描画がなされる。
        canvas.save();
        canvas.concat(mMatrix);
        if ((itemType == ItemType.IMAGE) || (itemType == ItemType.STICKER)) {
            paint.setAlpha(alpha);
            // A sticker whose asset is missing has no bitmap and draws nothing.
            if (bitmap != null)
                canvas.drawBitmap(bitmap, 0f, 0f, paint);
        } else {
            drawContent(canvas);
        }
        canvas.restore();
    }

    /**
     * postScale applies after the item's own transform, scaling about the canvas origin, so
     * position and size both scale; with a ratio of 0.5, an item at (200,100) is drawn at (100,50)
     * at half size, and mMatrix itself is left unchanged.
     */
    public void drawScaled(Canvas canvas, float resizeRatio) {
        // 変換行列は、ユーザの座標系を回転・移動・拡大縮小する
        // そのため、描画にこの変換行列を適用し、その後で描画を行うことにより、
        // 指定した直線・曲線が回転、拡大縮小、移動された状態の描画がなされる。
        canvas.save();
        Matrix matrix = new Matrix(mMatrix);
        matrix.postScale(resizeRatio, resizeRatio);
        canvas.concat(matrix);
        if ((itemType == ItemType.IMAGE) || (itemType == ItemType.STICKER)) {
            paint.setAlpha(alpha);
            if (bitmap != null)
                canvas.drawBitmap(bitmap, 0f, 0f, paint);
        }else{
            drawContent(canvas);
        }
        canvas.restore();
    }

    /**
     * Lays out and paints a text item in local coordinates; width, height and offsetX/offsetY are
     * left describing the box just drawn.
     */
    public void drawContent(Canvas canvas) {
        offsetX = 0;
        offsetY = 0;
        final int extraSpace = lineSpacing - 10;  // 行間

        String[] dlines;
        int dlinesCount;
        if (horizontalArrangement) { // 横組み
            // String.split already drops trailing empty strings, so the backward count mainly
            // turns an empty text into zero rows; interior blank lines still count, so "\n\nb"
            // gives three rows.
            String[] slines = text.split("\n");
            dlinesCount = 0;
            for (int i=slines.length-1; i >= 0; i--) {
                if (! (slines[i].equals("") && (dlinesCount == 0))) {
                    dlinesCount++;
                }
            }
            dlines = slines;
        } else {    // 縦組み
            // Each character is its own row and a newline becomes an empty row, which leaves a
            // blank gap in the vertical stack.
            dlinesCount = text.length();
            dlines = new String[text.length()];
            for (int i = 0; i < text.length(); i++) {
                String c = text.substring(i,i+1);
                if (c.equals("\n")) {
                    c = "";
                }
                dlines[i] = c;
            }
        }

        // テキストサイズとフォントの更新
        updateTextSize();
        updateTypeface();

        // 幅を算出
        float textWidth = 0;
        for (int i=0; i < dlinesCount; i++) {
            // A row measured at 60 pixels with three characters and a letterSpacing of 4 counts as
            // 72 pixels wide.
            float lineWidth = paint.measureText(dlines[i]) + (letterSpacing * dlines[i].length());
            if (textWidth < lineWidth) {
                textWidth = lineWidth;
            }
        }

        // １行の高さを算出
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // top is negative, so the height spans the full font box and the baseline falls at -top:
        // with top -50 and bottom 12, lineHeight is 62 and baseline is 50.
        int lineHeight = fontMetrics.bottom - fontMetrics.top;
        int baseline = lineHeight - fontMetrics.bottom;

        // パスの描画領域を算出
        if (usePath) {
            RectF rect = new RectF();
            // With a path, the text is not measured; the path's bounds give both the item's size
            // and its local offset.
            path.computeBounds(rect, true);
            offsetX = (int) rect.left;
            offsetY = (int) rect.top;
            width = (int) rect.width();
            height = (int) rect.height();
        } else {
            // 項目の幅と高さを算出
            width = (int) textWidth;
            // n rows have n - 1 gaps: three rows of height 62 with a gap of 10 give 62 × 3 + 10 ×
            // 2 = 206.
            height = ((lineHeight + extraSpace) * dlinesCount) - extraSpace;
        }

        int translateX = 0;
        int translateY = 0;

        // 背景
        if (backgroundMode != 3) {
            width += backgroundWidth;
            height += backgroundHeight;
            if (backgroundMode == 0) {                  // Color
                paint.setColor(backgroundColor);
            } else if (backgroundMode == 1) {           // Gradient
                // Gradients run from the local origin to the box's right edge or bottom edge, with
                // MIRROR reflecting the colors beyond that span.
                float x1 = width, y1 = 0f;              // 左から右へのグラデーション
                if (backgroundGradientDirection == 1) { // 上から下へのグラデーション
                    x1 = 0f;
                    y1 = height;
                }
                paint.setShader(new LinearGradient(0f, 0f, x1, y1, backgroundGradientColors, null, Shader.TileMode.MIRROR));
            } else if (backgroundMode == 2) {           // Pattern
                if (backgroundPatternBitmap != null) {
                    paint.setShader(new BitmapShader(backgroundPatternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                }
            }
            paint.setStyle(Paint.Style.FILL);
            if (backgroundShape == 0) {                 // Rectangle
                canvas.drawRect(offsetX,offsetY,offsetX+width,offsetY+height, paint);
            } else if (backgroundShape == 1) {          // Rounded
                // The corner radius is a quarter of the shorter side, so a 100 × 40 box gets a
                // radius of 10.
                int radius = width < height ? width / 4 : height / 4;
                canvas.drawRoundRect(new RectF(offsetX,offsetY,offsetX+width,offsetY+height), radius, radius, paint);
            } else if (backgroundShape == 2) {          // Oval
                canvas.drawOval(new RectF(offsetX,offsetY,offsetX+width,offsetY+height), paint);
            }
            // Only the gradient and pattern modes set a shader; clearing it here keeps it from
            // tinting the later layers.
            if (backgroundMode != 0) {
                paint.setShader(null);
            }
            // With a backgroundWidth of 10, center alignment moves the text 5 pixels right, and
            // right alignment moves it 10.
            translateY = backgroundHeight / 2;
            if (backgroundAlign == 1) {
                translateX = backgroundWidth / 2;
            } else if (backgroundAlign == 2) {
                translateX = backgroundWidth;
            }
        }

        // 縁取り
        if (strokeMode != 3) {
            if (strokeMode == 0) {                      // Color
                paint.setColor(strokeColor);
            } else if (strokeMode == 1) {               // Gradient
                float x1 = width, y1 = 0f;              // 左から右へのグラデーション
                if (strokeGradientDirection == 1) {     // 上から下へのグラデーション
                    x1 = 0f;
                    y1 = height;
                }
                paint.setShader(new LinearGradient(0f, 0f, x1, y1, strokeGradientColors, null, Shader.TileMode.MIRROR));
            } else if (strokeMode == 2) {               // Pattern
                if (strokePatternBitmap != null) {
                    paint.setShader(new BitmapShader(strokePatternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                }
            }
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            drawLines(canvas, dlines, dlinesCount, lineHeight, baseline, translateX, translateY);
            if (strokeMode != 0) {
                paint.setShader(null);
            }
        }

        // 光彩
        if (glowEnabled) {
            paint.setColor(glowColor);
            if (glowBlurRadius > 0) {
                // The OUTER blur is created fresh on each draw and removed after the layer so it
                // does not leak into the shadow or fill.
                paint.setMaskFilter(new BlurMaskFilter(glowBlurRadius, BlurMaskFilter.Blur.OUTER));
            }
            drawLines(canvas, dlines, dlinesCount, lineHeight, baseline, translateX, translateY);
            paint.setMaskFilter(null);
        }

        // 影
        if (shadowEnabled) {
            paint.setColor(shadowColor);
            if (shadowBlurRadius > 0) {
                paint.setMaskFilter(new BlurMaskFilter(shadowBlurRadius, BlurMaskFilter.Blur.SOLID));
            }
            // Shadow is drawn after the stroke and glow and before the fill, so the text fill
            // always sits on top of it.
            drawLines(canvas, dlines, dlinesCount, lineHeight, baseline, translateX + (int) ((float)shadowDistance * Math.cos((float)shadowAngle / 180.0 * Math.PI)), translateY + (int) ((float)shadowDistance * Math.sin((float)shadowAngle / 180.0 * Math.PI)));
            paint.setMaskFilter(null);
        }

        // 文字
        if (textMode != 3) {
            if (textMode == 0) {                        // Color
                paint.setColor(textColor);
            } else if (textMode == 1) {                 // Gradient
                float x1 = width, y1 = 0f;              // 左から右へのグラデーション
                if (textGradientDirection == 1) {       // 上から下へのグラデーション
                    x1 = 0f;
                    y1 = height;
                }
                paint.setShader(new LinearGradient(0f, 0f, x1, y1, textGradientColors, null, Shader.TileMode.MIRROR));
            } else if (textMode == 2) { // Pattern
                if (textPatternBitmap != null) {
                    paint.setShader(new BitmapShader(textPatternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                }
            }
            // Resets the stroke width and style that the stroke layer left on the shared paint.
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            if (embossEnabled) {
                if (embossBlurRadius > 0) {
                    // The emboss filter is attached only for the fill layer and removed right
                    // after it, so no other layer is embossed.
                    paint.setMaskFilter(new EmbossMaskFilter(embossDirection, embossAmbient, embossSpecular, embossBlurRadius));
                }
            }
            drawLines(canvas, dlines, dlinesCount, lineHeight, baseline, translateX, translateY);
            if (textMode != 0) {
                paint.setShader(null);
            }
            if (embossEnabled) {
                paint.setMaskFilter(null);
            }
        }
    }

    public void release(){
    }
}

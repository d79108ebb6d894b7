/*
 * Runs a photo-compositing editor: it starts with one photo named by the launching intent's
 * "ImagePath" extra, stacks more gallery photos as touchable layers in imageContainer, and lets
 * the user set a background, an overlay, a blend level, opacity, image stickers and text stickers
 * over them. Photo layers live in the parallel arrays photoViews and photoPaths, filled in order
 * up to photoCount, and the static currentIndex, which only setCurrentIndex writes, picks the
 * layer the blend and opacity seek bars act on. Gallery picks go through pickImage and
 * onActivityResult, where pickPending decides whether the result becomes the background or a new
 * layer. Toolbar buttons toggle one panel at a time inside extraLayout, while the sticker and text
 * buttons open dialogs that add views to editFrame and record the selected sticker in static
 * fields. Saving writes editFrame's drawing cache to a JPEG, stores its path in savedImagePath,
 * then opens ShareActivity and may show an interstitial ad.
 */
package jsk.studio.photoblender.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jsk.studio.photoblender.BlendEffects;
import jsk.studio.photoblender.MultiTouch.TouchListener;
import jsk.studio.photoblender.R;
import jsk.studio.photoblender.TextSticker;
import jsk.studio.photoblender.adapter.ImageFrameAdapter;
import jsk.studio.photoblender.adapter.FontStyleAdapter;
import jsk.studio.photoblender.adapter.ImageResourceAdapter;
import jsk.studio.photoblender.adapter.ThumbnailAdapter;
import jsk.studio.photoblender.sticker.ImageSticker;
import jsk.studio.photoblender.model.ImageItem;
import jsk.studio.photoblender.model.OverlayItem;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the gallery pick; onActivityResult checks it in both of its branches before
     * using the result.
     */
    private static int REQUEST_PICK = 1;

    // 1 while the next picked image is meant as the background instead of a new photo layer
    public int pickPending = 0;

    /**
     * Thumb id of the last background chosen from the list; for the first entry it is recorded,
     * but the picked gallery image is what gets shown.
     */
    private int backgroundResId;
    /**
     * Thumb id of the last overlay chosen; setupOverlayList assigns it and applies it to
     * overlayImage in the same step.
     */
    private int overlayResId;
    /**
     * Colour for the next text sticker; starts white and changes only when a swatch in the text
     * dialog is tapped, so it carries over between dialogs.
     */
    private int textColor = Color.WHITE;

    /**
     * Side length in pixels of each colour swatch, since it is written straight into
     * GridView.LayoutParams width and height.
     */
    private static int gridItemSize = 80;
    /**
     * Fixed 50 slots; the layer added n-th sits at index n-1 and slots are never compacted or
     * freed, so photoPaths[i] always names the file shown by photoViews[i].
     */
    public ImageView[] photoViews = new ImageView[50];
    public String[] photoPaths = new String[50];
    /**
     * Count of filled slots and also the index the next layer is written to; it only ever grows.
     */
    public int photoCount = 0;
    /**
     * Copy of the most recently decoded source photo, replaced by each add and each blend change.
     */
    Bitmap currentBitmap;

    /**
     * Holds photo layers in the order they are added, so later layers are drawn above earlier
     * ones.
     */
    RelativeLayout imageContainer;
    /**
     * Sticker resource ids in grid order; the sticker dialog uses the tapped position as an index
     * into this list.
     */
    ArrayList<Integer> stickerIds = new ArrayList<>();
    LinearLayout extraLayout;

    ImageView galleryButton;
    ImageView backgroundButton;
    ImageView blendButton;
    SeekBar blendSeekBar;
    ImageView opacityButton;
    SeekBar opacitySeekBar;
    ImageView overlayButton;
    ImageView effectButton;
    ImageView stickerButton;
    ImageView textButton;

    public HorizontalListView backgroundList;
    public HorizontalListView overlayList;
    public HorizontalListView effectList;

    FrameLayout editFrame;

    /**
     * Image stickers currently in editFrame; the delete callback removes each one from here and
     * from the frame together.
     */
    ArrayList<View> imageStickerViews = new ArrayList<>();
    /**
     * Text stickers currently in editFrame, kept in step with the frame the same way as
     * imageStickerViews.
     */
    ArrayList<View> textStickerViews = new ArrayList<>();

    EditText textInput;
    GridView fontGrid;
    LinearLayout fontListLayout;
    /**
     * Asset font names; the font grid receives this same array, so a tapped position indexes it
     * directly when the typeface is loaded.
     */
    String[] fontFiles = {"font1.ttf", "font2.ttf", "font3.ttf", "font4.ttf", "font5.ttf", "font6.ttf",
            "font7.ttf", "font8.ttf", "font9.ttf", "font10.TTF", "font11.ttf", "font12.ttf",
            "font14.TTF", "font16.TTF", "font17.ttf", "font18.ttf", "font19.ttf", "font20.ttf",
            "font22.ttf", "font23.otf", "font24.ttf", "font25.ttf", "font26.OTF", "font27.ttf",
            "font28.ttf", "font29.TTF"};
    /**
     * Typeface from the last font tapped; stays null until a font is chosen and is reused by later
     * text dialogs.
     */
    Typeface selectedTypeface;
    /**
     * Palette for the colour grid; emptied and rebuilt each time the text dialog opens.
     */
    ArrayList<Integer> colorList = new ArrayList<>();
    GridView colorGrid;
    LinearLayout colorListLayout;
    InputMethodManager inputMethodManager;
    ImageView keyboardButton;
    ImageView fontStyleButton;
    ImageView colorButton;
    ImageView gravityButton;
    ImageView doneButton;

    /**
     * Static, so it is shared by all instances and keeps its value across activity restarts; it
     * starts at 0, which targets the first layer.
     */
    static int currentIndex;
    /**
     * Index of the newest layer, set each time a layer is added.
     */
    public int lastPhotoIndex;
    /**
     * Selected image sticker; static so it outlives a single activity instance, and
     * clearEditSelection deselects it without clearing the reference.
     */
    public static ImageSticker currentImageSticker;
    public static TextSticker currentTextSticker;

    /**
     * Bitmap and canvas from the last captureView call; each call replaces both.
     */
    public static Bitmap drawBitmap;
    public static Canvas drawCanvas;
    public static Bitmap textBitmap;

    /**
     * Full path of the last saved JPEG, set by saveImage before ShareActivity is started.
     */
    public static String savedImagePath;
    ImageView backgroundImage;
    ImageView overlayImage;
    ImageView saveButton;
    ImageView backButton;

    String imagePath;

    /**
     * Builds an opaque colour from hue in degrees and saturation and value between 0 and 1; for
     * example hsvColor(120, 1, 1) gives pure green and hsvColor(0, 0, 0.5f) a mid grey.
     */
    public static int hsvColor(float h, float s, float v) {
        return Color.HSVToColor(255, new float[]{h, s, v});
    }

    /**
     * Draws a view into a new ARGB_8888 bitmap. A view that has never been measured, such as the
     * freshly created ImageView in the text done handler, is measured and laid out at its own size
     * first; otherwise its current size and position are reused. A size of zero in either
     * direction makes Bitmap.createBitmap throw.
     */
    public static Bitmap captureView(View view) {
        if (view.getMeasuredHeight() <= 0) {
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            drawBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                    view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(drawBitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(drawCanvas);

        } else {
            drawBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                    Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(drawBitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(drawCanvas);
        }
        return drawBitmap;
    }

    /**
     * Selects the layer the seek bars act on; callers must pass an index below photoCount, because
     * the blend handler reads photoPaths[currentIndex] and the opacity handler
     * photoViews[currentIndex].
     */
    public static void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Background choices in list order; position 0 is special and starts a gallery pick instead of
     * applying a drawable.
     */
    private ArrayList<ImageItem> backgroundItems;
    ArrayList<OverlayItem> overlayItems;

    /**
     * Fills the background list with 17 entries: the gallery entry first, then b1 through b16,
     * each using the same id for thumb and image.
     */
    private void loadBackgroundItems() {
        backgroundItems = new ArrayList<ImageItem>();

        ImageItem cameraItem = new ImageItem(R.drawable.image, R.drawable.image);
        backgroundItems.add(cameraItem);

        ImageItem imageItem1 = new ImageItem(R.drawable.b1, R.drawable.b1);
        backgroundItems.add(imageItem1);

        ImageItem imageItem2 = new ImageItem(R.drawable.b2, R.drawable.b2);
        backgroundItems.add(imageItem2);

        ImageItem imageItem3 = new ImageItem(R.drawable.b3, R.drawable.b3);
        backgroundItems.add(imageItem3);

        ImageItem imageItem4 = new ImageItem(R.drawable.b4, R.drawable.b4);
        backgroundItems.add(imageItem4);

        ImageItem imageItem5 = new ImageItem(R.drawable.b5, R.drawable.b5);
        backgroundItems.add(imageItem5);

        ImageItem imageItem6 = new ImageItem(R.drawable.b6, R.drawable.b6);
        backgroundItems.add(imageItem6);

        ImageItem imageItem7 = new ImageItem(R.drawable.b7, R.drawable.b7);
        backgroundItems.add(imageItem7);

        ImageItem imageItem8 = new ImageItem(R.drawable.b8, R.drawable.b8);
        backgroundItems.add(imageItem8);

        ImageItem imageItem9 = new ImageItem(R.drawable.b9, R.drawable.b9);
        backgroundItems.add(imageItem9);

        ImageItem imageItem10 = new ImageItem(R.drawable.b10, R.drawable.b10);
        backgroundItems.add(imageItem10);

        ImageItem imageItem11 = new ImageItem(R.drawable.b11, R.drawable.b11);
        backgroundItems.add(imageItem11);

        ImageItem imageItem12 = new ImageItem(R.drawable.b12, R.drawable.b12);
        backgroundItems.add(imageItem12);

        ImageItem imageItem13 = new ImageItem(R.drawable.b13, R.drawable.b13);
        backgroundItems.add(imageItem13);

        ImageItem imageItem14 = new ImageItem(R.drawable.b14, R.drawable.b14);
        backgroundItems.add(imageItem14);

        ImageItem imageItem15 = new ImageItem(R.drawable.b15, R.drawable.b15);
        backgroundItems.add(imageItem15);

        ImageItem imageItem16 = new ImageItem(R.drawable.b16, R.drawable.b16);
        backgroundItems.add(imageItem16);
    }

    /**
     * Fills the overlay list with o1 through o10, ten entries, so list position p applies drawable
     * o(p+1).
     */
    private void loadOverlayItems() {
        overlayItems = new ArrayList<>();

        OverlayItem imageItem = new OverlayItem(R.drawable.o1, R.drawable.o1);
        overlayItems.add(imageItem);

        OverlayItem imageItem2 = new OverlayItem(R.drawable.o2, R.drawable.o2);
        overlayItems.add(imageItem2);

        OverlayItem imageItem3 = new OverlayItem(R.drawable.o3, R.drawable.o3);
        overlayItems.add(imageItem3);

        OverlayItem imageItem4 = new OverlayItem(R.drawable.o4, R.drawable.o4);
        overlayItems.add(imageItem4);

        OverlayItem imageItem5 = new OverlayItem(R.drawable.o5, R.drawable.o5);
        overlayItems.add(imageItem5);

        OverlayItem imageItem6 = new OverlayItem(R.drawable.o6, R.drawable.o6);
        overlayItems.add(imageItem6);

        OverlayItem imageItem7 = new OverlayItem(R.drawable.o7, R.drawable.o7);
        overlayItems.add(imageItem7);

        OverlayItem imageItem8 = new OverlayItem(R.drawable.o8, R.drawable.o8);
        overlayItems.add(imageItem8);

        OverlayItem imageItem9 = new OverlayItem(R.drawable.o9, R.drawable.o9);
        overlayItems.add(imageItem9);

        OverlayItem imageItem10 = new OverlayItem(R.drawable.o10, R.drawable.o10);
        overlayItems.add(imageItem10);

    }

    /**
     * bindViews must run before addPhotoView, since adding the first layer reads blendSeekBar and
     * adds to imageContainer; imagePath is read first so it is set when addPhotoView uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        imagePath = getIntent().getStringExtra("ImagePath");

        loadInterstitialAd();
        bindViews();

        addPhotoView();
    }

    /**
     * Turns edit mode off on whichever stickers are selected but keeps the references, so a later
     * select call still finds and deselects the previous one.
     */
    private void clearEditSelection() {
        if (currentImageSticker != null) {
            currentImageSticker.setInEdit(false);
        }
        if (currentTextSticker != null) {
            currentTextSticker.setInEdit(false);
        }
    }

    /**
     * Created once in onCreate and reused for every showing.
     */
    private InterstitialAd interstitialAd;

    /**
     * Builds the interstitial from a string-resource placement id and starts a load; after each
     * dismissal it loads again so a later showInterstitialAd has something to show. Load errors
     * are ignored, leaving the ad unloaded.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        interstitialAd.loadAd();
    }

    /**
     * Shows the ad only if one is already loaded; otherwise it does nothing and does not start a
     * new load.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Crops a bitmap to the smallest rectangle holding every pixel with nonzero alpha, by reading
     * every pixel once. Example: a 10x10 bitmap whose only visible pixels are at (2,3) and (5,7)
     * gives startX 2, endX 5, startY 3, endY 7, so a 4x5 crop taken from (2,3). A fully
     * transparent bitmap returns null.
     */
    Bitmap cropToAlpha(Bitmap SampleBitmap) {
        int width = SampleBitmap.getWidth();
        int height = SampleBitmap.getHeight();

        int startX = width;
        int endX = -1;
        int startY = height;
        int endY = -1;

        int alpha;

        for (int i = 0; i < SampleBitmap.getHeight(); i++) {
            for (int j = 0; j < SampleBitmap.getWidth(); j++) {
                // The top byte of the ARGB int is the alpha channel.
                alpha = (SampleBitmap.getPixel(j, i) >> 24) & 0xFF;
                if (alpha > 0) {
                    if (j < startX) {
                        startX = j;
                    }
                    if (j > endX) {
                        endX = j;
                    }
                    if (i < startY) {
                        startY = i;
                    }
                    if (i > endY) {
                        endY = i;
                    }
                }
            }
        }

        // With no visible pixel endX and endY stay at -1, below the start values, so this test
        // fails and null is returned.
        if (endX >= startX && endY >= startY) {
            return Bitmap.createBitmap(SampleBitmap, startX, startY, (endX - startX) + 1, (endY - startY) + 1);
        }

        return null;
    }

    /**
     * Adds an image sticker to editFrame, records it, selects it and wires its callbacks; delete
     * takes it out of both the list and the frame.
     */
    public void addSticker(int resId) {
        final ImageSticker sticker = new ImageSticker(this);
        sticker.setImageResource(resId);
        editFrame.addView(sticker);
        imageStickerViews.add(sticker);
        selectImageSticker(sticker);
        sticker.setOperationListener(new ImageSticker.OperationListener() {
            @Override
            public void onDeleteClick() {
                imageStickerViews.remove(sticker);
                editFrame.removeView(sticker);
            }

            @Override
            public void onEdit(ImageSticker sticker) {
                // clearEditSelection already deselects the current sticker, so the next line
                // repeats that before the tapped sticker becomes current.
                clearEditSelection();
                currentImageSticker.setInEdit(false);
                currentImageSticker = sticker;
                currentImageSticker.setInEdit(true);
            }

            @Override
            public void onTop(ImageSticker sticker) {

            }
        });
    }

    /**
     * Deselects the previously selected image sticker, then selects the given one; the argument
     * must not be null because setInEdit is called on it.
     */
    public void selectImageSticker(ImageSticker sticker) {
        if (currentImageSticker != null) {
            currentImageSticker.setInEdit(false);
        }
        currentImageSticker = sticker;
        currentImageSticker.setInEdit(true);
    }

    /**
     * Same as selectImageSticker but for the text sticker selection, which is tracked separately.
     */
    public void selectTextSticker(TextSticker sticker) {
        if (currentTextSticker != null) {
            currentTextSticker.setInEdit(false);
        }
        currentTextSticker = sticker;
        currentTextSticker.setInEdit(true);
    }

    /**
     * Adds the photo from the intent path as a new layer at slot photoCount, blended at the bar's
     * current value. If the file does not decode, createBitmap throws on the null result, the
     * exception is caught and photoCount is not advanced, so the next layer reuses that slot.
     */
    public void addPhotoView() {
        try {
            photoPaths[photoCount] = imagePath;
            photoViews[photoCount] = new ImageView(getApplicationContext());
            photoViews[photoCount].setImageDrawable(Drawable.createFromPath(imagePath));

            currentBitmap = Bitmap.createBitmap(BitmapFactory.decodeFile(imagePath));
            int prog = blendSeekBar.getProgress();
            photoViews[photoCount].setImageBitmap(BlendEffects.applyBlend(currentBitmap, prog));
            blendSeekBar.setProgress(prog);
            // The listener gets this slot's index; stickers are deselected on each touch before
            // the inherited handling runs.
            photoViews[photoCount].setOnTouchListener(new TouchListener(photoCount) {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    clearEditSelection();
                    return super.onTouch(v, event);
                }
            });
            // The layer is added to the container before the count advances, so lastPhotoIndex and
            // the slot index agree.
            imageContainer.addView(photoViews[photoCount]);
            lastPhotoIndex = photoCount;
            photoCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds every view in activity_main, fills the background, overlay and sticker lists and
     * attaches all handlers; it must run after setContentView or the lookups return null.
     */
    public void bindViews() {
        editFrame = findViewById(R.id.frameImgEdit);
        imageContainer = findViewById(R.id.rlImgs);
        galleryButton = findViewById(R.id.imgGallery);
        backgroundButton = findViewById(R.id.imgBackground);

        extraLayout = findViewById(R.id.llExtra);

        blendSeekBar = findViewById(R.id.seekbarBlend);
        opacitySeekBar = findViewById(R.id.seekbarOpacity);

        effectList = findViewById(R.id.effectList);
        backgroundList = findViewById(R.id.hlvbg);
        overlayList = findViewById(R.id.hlvol);
        blendButton = findViewById(R.id.blend);
        opacityButton = findViewById(R.id.opacity);
        overlayButton = findViewById(R.id.overlay);
        backgroundImage = findViewById(R.id.ImgBg);
        overlayImage = findViewById(R.id.ImgOverlay);
        effectButton = findViewById(R.id.effect);
        stickerButton = findViewById(R.id.sticker);
        textButton = findViewById(R.id.text);
        saveButton = findViewById(R.id.save);
        backButton = findViewById(R.id.back);

        loadBackgroundItems();
        setupBackgroundList();

        loadOverlayItems();
        setupOverlayList();

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        // Each panel button follows this pattern: clear the selection, show extraLayout, hide the
        // other panels, and toggle its own panel between visible and gone.
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditSelection();
                extraLayout.setVisibility(View.VISIBLE);
                blendSeekBar.setVisibility(View.GONE);
                opacitySeekBar.setVisibility(View.GONE);
                overlayList.setVisibility(View.GONE);
                effectList.setVisibility(View.GONE);
                if (backgroundList.getVisibility() == View.GONE) {
                    backgroundList.setVisibility(View.VISIBLE);
                } else {
                    backgroundList.setVisibility(View.GONE);
                }
            }
        });
        blendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditSelection();
                extraLayout.setVisibility(View.VISIBLE);
                backgroundList.setVisibility(View.GONE);
                opacitySeekBar.setVisibility(View.GONE);
                overlayList.setVisibility(View.GONE);
                effectList.setVisibility(View.GONE);
                if (blendSeekBar.getVisibility() == View.GONE) {
                    blendSeekBar.setVisibility(View.VISIBLE);
                } else {
                    blendSeekBar.setVisibility(View.GONE);
                }
            }
        });
        // A change to 0 is clamped to 1: setProgress(1) calls back here with progress 1, which
        // decodes again and applies blend level 1, so the layer never shows a blend of 0.
        blendSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Decodes the original file again on every change, so the blend is always applied
                // to the untouched photo rather than to the output of the previous blend.
                // A file that no longer decodes leaves currentBitmap null.
                Bitmap decoded = BitmapFactory.decodeFile(photoPaths[currentIndex]);
                currentBitmap = decoded == null ? null : Bitmap.createBitmap(decoded);
                if (progress == 0 && currentBitmap != null) {
                    photoViews[currentIndex].setImageBitmap(BlendEffects.applyBlend(currentBitmap, 1));
                    blendSeekBar.setProgress(1);
                } else {
                    if (currentBitmap != null) {
                        photoViews[currentIndex].setImageBitmap(BlendEffects.applyBlend(currentBitmap, progress));
                        // Setting the value the bar already holds triggers no further callback.
                        blendSeekBar.setProgress(progress);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please touch on image first.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        opacityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditSelection();
                extraLayout.setVisibility(View.VISIBLE);
                backgroundList.setVisibility(View.GONE);
                blendSeekBar.setVisibility(View.GONE);
                overlayList.setVisibility(View.GONE);
                effectList.setVisibility(View.GONE);
                if (opacitySeekBar.getVisibility() == View.GONE) {
                    opacitySeekBar.setVisibility(View.VISIBLE);
                } else {
                    opacitySeekBar.setVisibility(View.GONE);
                }
            }
        });
        // Progress goes straight into the alpha call; both setAlpha(int) on ImageView and
        // setImageAlpha take 0 to 255, so 128 gives roughly half opacity.
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // An empty slot at currentIndex shows a prompt instead of changing anything.
                if (photoViews[currentIndex] != null) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        photoViews[currentIndex].setAlpha(progress);
                    } else {
                        photoViews[currentIndex].setImageAlpha(progress);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please touch on image first.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditSelection();
                extraLayout.setVisibility(View.VISIBLE);
                backgroundList.setVisibility(View.GONE);
                blendSeekBar.setVisibility(View.GONE);
                opacitySeekBar.setVisibility(View.GONE);
                effectList.setVisibility(View.GONE);
                if (overlayList.getVisibility() == View.GONE) {
                    overlayList.setVisibility(View.VISIBLE);
                } else {
                    overlayList.setVisibility(View.GONE);
                }
            }
        });
        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditSelection();
                extraLayout.setVisibility(View.VISIBLE);
                backgroundList.setVisibility(View.GONE);
                blendSeekBar.setVisibility(View.GONE);
                opacitySeekBar.setVisibility(View.GONE);
                overlayList.setVisibility(View.GONE);
                if (effectList.getVisibility() == View.GONE) {
                    effectList.setVisibility(View.VISIBLE);
                } else {
                    effectList.setVisibility(View.GONE);
                }
            }
        });

        // Runs once while binding; each call appends 27 more ids, so calling it again would
        // duplicate the grid.
        loadStickerIds();
        // Opens a fresh dialog on each tap with a grid of stickerIds; tapping a thumbnail adds
        // that sticker and closes the dialog.
        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extraLayout.setVisibility(View.GONE);
                backgroundList.setVisibility(View.GONE);
                blendSeekBar.setVisibility(View.GONE);
                opacitySeekBar.setVisibility(View.GONE);
                overlayList.setVisibility(View.GONE);
                clearEditSelection();
                final Dialog stickerDialog = new Dialog(MainActivity.this);
                stickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                stickerDialog.setContentView(R.layout.sticker_dialog);
                stickerDialog.getWindow().setBackgroundDrawable(new
                        ColorDrawable(ContextCompat.getColor(MainActivity.this, R.color.colorGridSticker)));
                stickerDialog.setCanceledOnTouchOutside(true);
                ThumbnailAdapter adapter = new ThumbnailAdapter(getApplicationContext(), stickerIds);
                GridView gridView = stickerDialog.findViewById(R.id.stickerGridView);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        addSticker(stickerIds.get(position));
                        stickerDialog.dismiss();
                    }
                });
                stickerDialog.show();
            }
        });
        // Builds a full-screen text dialog on each tap with text entry, a font grid, a colour grid
        // and an alignment toggle; done turns the text into a cropped bitmap sticker.
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extraLayout.setVisibility(View.GONE);
                backgroundList.setVisibility(View.GONE);
                blendSeekBar.setVisibility(View.GONE);
                opacitySeekBar.setVisibility(View.GONE);
                overlayList.setVisibility(View.GONE);
                clearEditSelection();
                final Dialog textDialog = new Dialog(MainActivity.this);
                textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                textDialog.setContentView(R.layout.text_dialog);
                textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard up so typing can start right away in the focused field.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                final TextView previewText = new TextView(MainActivity.this);
                textInput = textDialog.findViewById(R.id.edittext);
                textInput.requestFocus();
                fontListLayout = textDialog.findViewById(R.id.lyfontlist);
                fontListLayout.setVisibility(View.GONE);
                fontGrid = textDialog.findViewById(R.id.gvfontlist);
                FontStyleAdapter styleAdapter = new FontStyleAdapter(MainActivity.this, fontFiles);
                fontGrid.setAdapter(styleAdapter);
                fontGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectedTypeface = Typeface.createFromAsset(getAssets(), fontFiles[position]);
                        textInput.setTypeface(selectedTypeface);
                        previewText.setTypeface(selectedTypeface);
                    }
                });
                colorListLayout = textDialog.findViewById(R.id.lycolorlist);
                colorGrid = textDialog.findViewById(R.id.gvcolorlist);
                // Clearing first keeps reopened dialogs from stacking a second copy of the
                // palette.
                colorList.clear();
                // Hues step by 20 from 0 to 360, 19 per loop: 19 full colours, then 57 pastels at
                // three saturations, then 38 darker shades at two values, and last a grey ramp
                // from black upward in steps of 0.1.
                for (int i = 0; i <= 360; ) {
                    colorList.add(hsvColor(i, 1, 1));
                    i = i + 20;
                }
                for (int i = 0; i <= 360; ) {
                    colorList.add(hsvColor(i, 0.25f, 1));
                    colorList.add(hsvColor(i, 0.5f, 1));
                    colorList.add(hsvColor(i, 0.75f, 1));
                    i = i + 20;
                }
                for (int i = 0; i <= 360; ) {
                    colorList.add(hsvColor(i, 1, 0.5f));
                    colorList.add(hsvColor(i, 1, 0.75f));
                    i = i + 20;
                }
                for (float i = 0; i <= 1; ) {
                    colorList.add(hsvColor(0, 0, i));
                    i = i + 0.1f;
                }
                // Each swatch is the default list-item TextView with its text blanked, its
                // background set to the colour and its size fixed to gridItemSize square.
                ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getApplicationContext(), R.layout.simple_list_item_1, colorList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView tv = (TextView) super.getView(position, convertView, parent);
                        tv.setBackgroundColor(colorList.get(position));
                        tv.setText("");
                        tv.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        GridView.LayoutParams lp = (GridView.LayoutParams) tv.getLayoutParams();
                        lp.width = gridItemSize;
                        lp.height = gridItemSize;
                        tv.setLayoutParams(lp);
                        tv.requestLayout();
                        return tv;
                    }
                };

                colorGrid.setAdapter(adapter);
                colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Grid items are Integer colours, so the cast unboxes the tapped item to
                        // an int.
                        textColor = (int) parent.getItemAtPosition(position);
                        textInput.setTextColor(textColor);
                        previewText.setTextColor(textColor);
                    }
                });
                // Brings the keyboard back and hides both pickers.
                keyboardButton = textDialog.findViewById(R.id.iv_keyboard);
                keyboardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager inputMethodManager =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(textInput, InputMethodManager.SHOW_FORCED);
                        colorListLayout.setVisibility(View.GONE);
                        fontListLayout.setVisibility(View.GONE);
                    }
                });
                // Shows the font grid and hides the colour grid and keyboard, so only one chooser
                // is open at a time.
                fontStyleButton = textDialog.findViewById(R.id.iv_fontstyle);
                fontStyleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fontListLayout.setVisibility(View.VISIBLE);
                        colorListLayout.setVisibility(View.GONE);
                        InputMethodManager inputMethodManager =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                    }
                });
                colorButton = textDialog.findViewById(R.id.iv_color);
                colorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        colorListLayout.setVisibility(View.VISIBLE);
                        fontListLayout.setVisibility(View.GONE);
                        InputMethodManager inputMethodManager =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                    }
                });
                gravityButton = textDialog.findViewById(R.id.iv_gravity);
                // Cycles alignment right, left, centre in that order; gravityState is a field, so
                // the cycle resumes where the last dialog left off.
                gravityButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (gravityState == 0) {
                            gravityState = 1;
                            gravityButton.setImageDrawable(getResources().getDrawable(R.drawable.alignright));
                            textInput.setGravity(Gravity.RIGHT);
                            previewText.setGravity(Gravity.RIGHT);
                        } else if (gravityState == 1) {
                            gravityState = 2;
                            gravityButton.setImageDrawable(getResources().getDrawable(R.drawable.alignleft));
                            textInput.setGravity(Gravity.LEFT);
                            previewText.setGravity(Gravity.LEFT);
                        } else if (gravityState == 2) {
                            gravityState = 0;
                            gravityButton.setImageDrawable(getResources().getDrawable(R.drawable.aligncenter));
                            textInput.setGravity(Gravity.CENTER);
                            previewText.setGravity(Gravity.CENTER);
                        }
                    }
                });

                // The dialog's text view renders the entered text; its drawing cache is what
                // becomes the sticker image.
                final TextView enteredText = textDialog.findViewById(R.id.txtEnteredText);
                enteredText.setDrawingCacheEnabled(true);
                doneButton = textDialog.findViewById(R.id.iv_done);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String text = textInput.getText().toString();
                        // Empty text keeps the dialog open and shows a message.
                        if (!text.isEmpty()) {
                            enteredText.setText(text);
                            enteredText.setTypeface(selectedTypeface);
                            enteredText.setTextColor(textColor);
                            // The rendered sticker text is always centred, whatever alignment was
                            // chosen for the input field.
                            enteredText.setGravity(Gravity.CENTER);
                            ImageView img = new ImageView(MainActivity.this);
                            // The cache bitmap is shown in a new ImageView, captured through
                            // captureView's unmeasured path, then cropped to its visible pixels;
                            // fully transparent output crops to null.
                            enteredText.buildDrawingCache();
                            img.setImageBitmap(enteredText.getDrawingCache());
                            textBitmap = captureView(img);
                            textBitmap = cropToAlpha(textBitmap);
                            enteredText.setDrawingCacheEnabled(false);
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                            final TextSticker textSticker = new TextSticker(MainActivity.this);
                            textSticker.setBitmap(textBitmap);
                            editFrame.addView(textSticker);
                            textStickerViews.add(textSticker);
                            textSticker.setInEdit(true);
                            selectTextSticker(textSticker);
                            textSticker.setOperationListener(new TextSticker.OperationListener() {
                                @Override
                                public void onDeleteClick() {
                                    editFrame.removeView(textSticker);
                                    textStickerViews.remove(textSticker);
                                }

                                @Override
                                public void onEdit(TextSticker sticker) {
                                    // clearEditSelection deselects the current text sticker, and
                                    // this sticker becomes the current one again.
                                    clearEditSelection();
                                    textSticker.setInEdit(false);
                                    currentTextSticker = textSticker;
                                    currentTextSticker.setInEdit(true);
                                }

                                @Override
                                public void onTop(TextSticker sticker) {

                                }
                            });
                            textDialog.dismiss();
                        } else {
                            Toast.makeText(MainActivity.this, "Text is empty", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Window size is set after show so the dialog fills the screen in both directions.
                textDialog.show();
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = textDialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
            }
        });
        // Tapping the frame or container outside any sticker deselects all stickers.
        editFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditSelection();
            }
        });
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditSelection();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is cleared and the panel hidden before saveImage takes its
                // snapshot of editFrame.
                clearEditSelection();
                extraLayout.setVisibility(View.GONE);
                // A save that fails stays in the editor.
                if (!saveImage()) {
                    return;
                }

                Intent myIntent = new Intent(MainActivity.this,
                        ShareActivity.class);
                MainActivity.this.startActivity(myIntent);
                // The ad is shown after ShareActivity is started.
                showInterstitialAd();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Copies editFrame's drawing cache and writes it as a quality-100 JPEG into the "Photo
     * Blender" folder on external storage, named by a 15-character timestamp plus ".jpg". Two
     * saves in the same second use the same name, and the second overwrites the first. Returns
     * false after a message if writing fails, true otherwise.
     */
    public boolean saveImage() {
        editFrame.setDrawingCacheEnabled(true);
        // The cache is copied so the bitmap remains usable after the cache is turned off on the
        // next line.
        Bitmap drawingBitmap = Bitmap.createBitmap(editFrame.getDrawingCache());
        editFrame.setDrawingCacheEnabled(false);
        File imagePath = Environment.getExternalStorageDirectory();
        File imageDir = new File(imagePath.getAbsolutePath() + "/Photo Blender");
        // If the folder cannot be created, opening the output stream fails below and the method
        // returns false.
        imageDir.mkdirs();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = df.format(new Date()) + ".jpg";
        File savedImage = new File(imageDir, fileName);
        File from = new File(imageDir, fileName);
        File to = new File(imageDir, fileName);
        from.renameTo(to);
        savedImagePath = imagePath.getAbsolutePath() + "/Photo Blender/" + fileName;
        // Asks the media scanner to index the saved path; the callback only logs the path and
        // resulting URI.
        MediaScannerConnection.scanFile(this, new String[]{savedImagePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
        // Any failure while opening, compressing or closing shows a message and returns false;
        // true is returned only after the stream has closed.
        try {
            FileOutputStream out = new FileOutputStream(savedImage);
            drawingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Image could not be saved.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Appends s1 through s27, 27 ids, in the order the sticker grid shows them.
     */
    public void loadStickerIds() {
        stickerIds.add(R.drawable.s1);
        stickerIds.add(R.drawable.s2);
        stickerIds.add(R.drawable.s3);
        stickerIds.add(R.drawable.s4);
        stickerIds.add(R.drawable.s5);
        stickerIds.add(R.drawable.s6);
        stickerIds.add(R.drawable.s7);
        stickerIds.add(R.drawable.s8);
        stickerIds.add(R.drawable.s9);
        stickerIds.add(R.drawable.s10);
        stickerIds.add(R.drawable.s11);
        stickerIds.add(R.drawable.s12);
        stickerIds.add(R.drawable.s13);
        stickerIds.add(R.drawable.s14);
        stickerIds.add(R.drawable.s15);
        stickerIds.add(R.drawable.s16);
        stickerIds.add(R.drawable.s17);
        stickerIds.add(R.drawable.s18);
        stickerIds.add(R.drawable.s19);
        stickerIds.add(R.drawable.s20);
        stickerIds.add(R.drawable.s21);
        stickerIds.add(R.drawable.s22);
        stickerIds.add(R.drawable.s23);
        stickerIds.add(R.drawable.s24);
        stickerIds.add(R.drawable.s25);
        stickerIds.add(R.drawable.s26);
        stickerIds.add(R.drawable.s27);
    }

    /**
     * Position 0 sets pickPending and opens the gallery, so onActivityResult uses the result as
     * the background; any other position shows that item's drawable behind the layers.
     */
    public void setupBackgroundList() {
        ImageFrameAdapter adapter = new ImageFrameAdapter(this, backgroundItems);
        backgroundList.setAdapter(adapter);
        backgroundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                backgroundResId = backgroundItems.get(position).getThumbId();
                if (position == 0) {
                    pickPending = 1;
                    pickImage();
                } else {
                    backgroundImage.setBackgroundResource(backgroundResId);

                }
            }
        });
    }

    /**
     * Tapping an item shows its drawable as the overlay above the layers.
     */
    public void setupOverlayList() {
        ImageResourceAdapter adapter = new ImageResourceAdapter(this, overlayItems);
        overlayList.setAdapter(adapter);
        overlayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                overlayResId = overlayItems.get(position).getThumbId();
                overlayImage.setBackgroundResource(overlayResId);
            }
        });
    }

    /**
     * Opens the gallery for an image; the result comes back to onActivityResult tagged with
     * REQUEST_PICK.
     */
    public void pickImage() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
    }

    /**
     * Resolves the picked content URI to a file path through the DATA column. With pickPending set
     * the path becomes the background, and pickPending is reset even when the pick was cancelled,
     * so the next pick adds a layer. Otherwise a successful pick adds a new blended layer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (pickPending == 1) {
            pickPending = 0;
            if (requestCode == REQUEST_PICK && resultCode == RESULT_OK
                    && null != returnedIntent && null != returnedIntent.getData()) {
                Uri selectedImage = returnedIntent.getData();
                String[] selectedData = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, selectedData,
                        null, null, null);
                // Only the first row is read; its DATA value is a file path that can be decoded
                // directly.
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(selectedData[0]);
                String picPath = cursor.getString(columnIndex);
                cursor.close();
                // setBackground needs API 16, so below it the picked background is not applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    backgroundImage.setBackground(Drawable.createFromPath(picPath));
                }
            }
        } else if (requestCode == REQUEST_PICK && resultCode == RESULT_OK
                && null != returnedIntent && null != returnedIntent.getData()) {
            // The ad is shown on each successful layer pick, before the layer is built.
            showInterstitialAd();
            Uri selectedImage = returnedIntent.getData();
            String[] selectedData = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, selectedData,
                    null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(selectedData[0]);
            String picPath = cursor.getString(columnIndex);
            cursor.close();
            // Below API 16, and once all 50 slots are taken, the picked photo is not added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && photoCount < photoPaths.length) {
                photoPaths[photoCount] = picPath;
                photoViews[photoCount] = new ImageView(getApplicationContext());
                photoViews[photoCount].setImageDrawable(Drawable.createFromPath(picPath));

                Bitmap decoded = BitmapFactory.decodeFile(photoPaths[photoCount]);
                // An undecodable file stops here after its path and view were written to the slot
                // but before photoCount advances, so the next layer overwrites that slot.
                if (decoded == null) {
                    Toast.makeText(getApplicationContext(), "Image could not be loaded.", Toast.LENGTH_SHORT).show();
                    return;
                }
                currentBitmap = Bitmap.createBitmap(decoded);

                int prog = blendSeekBar.getProgress();
                photoViews[photoCount].setImageBitmap(BlendEffects.applyBlend(currentBitmap, prog));
                blendSeekBar.setProgress(prog);

                photoViews[photoCount].setOnTouchListener(new TouchListener(photoCount) {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        clearEditSelection();
                        return super.onTouch(v, event);
                    }
                });
                imageContainer.addView(photoViews[photoCount]);
                lastPhotoIndex = photoCount;
                photoCount++;
            }
        }
    }

    /**
     * Alignment state for the text dialog: 0 after a centre step or at start, 1 after right, 2
     * after left.
     */
    private int gravityState = 0;

}
